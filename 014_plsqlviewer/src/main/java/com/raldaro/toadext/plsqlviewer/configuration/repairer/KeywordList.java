package com.raldaro.toadext.plsqlviewer.configuration.repairer;

import java.util.Set;

/**
 * <code>KeywordList</code> holds the information for highlighting specific keywords.
 */
class KeywordList {

	final String color;
	final int style;
	/**
	 * The set is kept as given, not copied here.
	 */
	private final Set<String> keywords;

	/**
	 * Constructor
	 *
	 * @param keywords Set
	 * @param color String
	 * @param style int
	 */
	KeywordList(final Set<String> keywords, final String color, final int style) {
		this.color = color;
		this.style = style;
		this.keywords = keywords;
	}

	/**
	 * The whole token must be in the set. There is no prefix or partial match.
	 */
	boolean hit(final String candidate) {
		return (keywords.contains(candidate));
	}
}
