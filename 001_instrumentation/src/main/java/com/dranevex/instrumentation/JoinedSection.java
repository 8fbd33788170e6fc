/*
 * Renders an outer element carrying two fixed attribute pairs, version 2, a fresh random Uuid, the
 * caller's Uuid and a timestamp, with four caller-supplied strings appended as its body.
 * joinSections is a separate helper that renders a list of AbstractParamSection objects back to
 * back into one string. Unlike in AbstractParamSection, the timestamp here is created at each
 * render, while the random Uuid is fixed at construction.
 */
package com.dranevex.instrumentation;

import java.util.Vector;

public final class JoinedSection extends XmlElement
{

	private static final String tagName;
	private static final String firstFixedAttribute;
	private static final String firstFixedValue;
	private static final String secondFixedAttribute;
	private static final String secondFixedValue;
	private static final String versionAttribute;
	private static final String randomIdAttribute;
	private static final String uuidAttribute;
	private static final String timestampAttribute;
	private final Uuid randomUuid = new Uuid();
	private final Uuid uuid;
	private final String firstPart;
	private final String secondPart;
	private final String thirdPart;
	private final String fourthPart;

	static
	{
		tagName = Uuid.unscramble("");
		firstFixedAttribute = Uuid.unscramble("");
		firstFixedValue = Uuid.unscramble("");
		secondFixedAttribute = Uuid.unscramble("");
		secondFixedValue = Uuid.unscramble("");
		versionAttribute = Uuid.unscramble("");
		randomIdAttribute = Uuid.unscramble("");
		uuidAttribute = Uuid.unscramble("");
		timestampAttribute = Uuid.unscramble("");
	}

	public JoinedSection(Uuid uuid, String firstPart, String secondPart, String thirdPart, String fourthPart)
	{
		this.uuid = uuid;
		this.firstPart = firstPart;
		this.secondPart = secondPart;
		this.thirdPart = thirdPart;
		this.fourthPart = fourthPart;
	}

	/**
	 * Elements are rendered in vector order. An empty vector gives an empty string, and any
	 * element that is not an AbstractParamSection throws ClassCastException.
	 */
	public static String joinSections(Vector sections)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < sections.size(); ++i)
		{
			((AbstractParamSection)sections.elementAt(i)).render(sb);
		}

		return sb.toString();
	}

	public void render(StringBuffer sb)
	{
		writeElement(sb, tagName);
	}

	protected void writeAttributes(StringBuffer sb)
	{
		appendStringAttr(sb, firstFixedAttribute, firstFixedValue);
		appendStringAttr(sb, secondFixedAttribute, secondFixedValue);
		appendIntAttr(sb, versionAttribute, 2);
		appendStringAttr(sb, randomIdAttribute, randomUuid.toString());
		appendStringAttr(sb, uuidAttribute, uuid.toString());
		appendStringAttr(sb, timestampAttribute, new IsoTimestamp().toString());
	}

	/**
	 * Only fourthPart decides: when it is empty the section reports no children even if the other
	 * three parts hold text, and a null fourthPart throws NullPointerException.
	 */
	protected boolean hasChildren()
	{
		return fourthPart.length() > 0;
	}

	protected void writeChildren(StringBuffer sb)
	{
		super.writeChildren(sb);
		// The parts are appended as given, without escaping, after whatever the superclass writes;
		// a null part appends the text null.
		sb.append(firstPart).append(secondPart).append(thirdPart).append(fourthPart);
	}
}
