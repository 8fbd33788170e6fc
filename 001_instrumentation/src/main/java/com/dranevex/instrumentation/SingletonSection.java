/*
 * Provides one shared element carrying the first and second strings of the context's StringPair as
 * attributes. The pair is read when the single instance is built, so later renders repeat those
 * values.
 */
package com.dranevex.instrumentation;

public final class SingletonSection extends XmlElement
{
	private static final String tagName;
	private static final String firstAttribute;
	private static final String secondAttribute;

	static
	{
		tagName = Uuid.unscramble("mamerebc");
		firstAttribute = Uuid.unscramble("");
		secondAttribute = Uuid.unscramble("");
	}

	/**
	 * Synchronized so that concurrent first calls cannot each build an instance.
	 */
	public synchronized static SingletonSection getInstance()
	{
		if (instance == null)
		{
			instance = new SingletonSection();
		}
		return instance;
	}

	private static SingletonSection instance;
	private final StringPair stringPair = context.getStringPair();

	public void render(StringBuffer sb)
	{
		writeElement(sb, tagName);
	}

	protected void writeAttributes(StringBuffer sb)
	{
		appendStringAttr(sb, firstAttribute, stringPair.first);
		appendStringAttr(sb, secondAttribute, stringPair.second);
	}

	private SingletonSection()
	{
	}
}
