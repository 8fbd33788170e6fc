/*
 * Renders an XML element whose attributes are a timestamp, a newly generated Uuid and the caller's
 * Uuid, and whose children are the config content followed by one entry per parameter. The
 * constructor walks the params table once and writes each usable pair into the extra buffer
 * through appendParam, so the parameter markup is fixed at construction and later changes to the
 * table are not seen. The timestamp and random Uuid are also taken when the object is built, not
 * when it is rendered.
 */
package com.dranevex.instrumentation;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class AbstractParamSection extends XmlElement
{

	private static final String timestampAttribute;
	private static final String randomIdAttribute;
	private static final String uuidAttribute;
	private static final String paramStart;
	private static final String paramValueStart;
	private static final String numericMarker;
	private static final String paramEnd;

	static
	{
		timestampAttribute = Uuid.unscramble("");
		randomIdAttribute = Uuid.unscramble("");
		uuidAttribute = Uuid.unscramble("");
		paramStart = Uuid.unscramble("");
		paramValueStart = Uuid.unscramble("");
		numericMarker = Uuid.unscramble("");
		paramEnd = Uuid.unscramble("");
	}

	private final Uuid randomUuid = new Uuid();
	private final Uuid uuid;
	private final IsoTimestamp timestamp = new IsoTimestamp();
	private final SectionContent config;
	private final StringBuffer extra = new StringBuffer();

	/**
	 * A null or empty params table leaves extra empty, and entries whose key or value is the table
	 * itself are skipped.
	 */
	protected AbstractParamSection(Uuid uuid, SectionContent config, Hashtable params)
	{
		this.uuid = uuid;
		this.config = config;
		if (params != null && params.size() > 0)
		{
			Enumeration keys = params.keys();
			do
			{
				if (!keys.hasMoreElements())
				{
					break;
				}
	
				Object key = keys.nextElement();
				if (key != params)
				{
					Object value = params.get(key);
					if (value != params)
					{
						appendParam(key, value);
					}
				}
			} while (true);
		}
	}

	protected void writeAttributes(StringBuffer sb)
	{
		appendStringAttr(sb, timestampAttribute, timestamp.toString());
		appendStringAttr(sb, randomIdAttribute, randomUuid.toString());
		appendStringAttr(sb, uuidAttribute, uuid.toString());
	}

	protected boolean hasChildren()
	{
		return
			config != null && config.hasContent() ||
			extra.length() > 0;
	}

	protected void writeChildren(StringBuffer sb)
	{
		if (config != null && config.hasContent())
		{
			config.render(sb);
		}

		if (extra.length() > 0)
		{
			sb.append(extra);
		}
	}

	/**
	 * The key is cut to 2000 characters and the value to 4000, and both are XML-escaped. An empty
	 * key writes nothing, and a null value leaves the value empty before the closing quote. Boxed
	 * Byte, Short, Integer, Long, Float and Double values get numericMarker after the quote, so
	 * Integer 42 is written with the marker while the String "42" is not.
	 */
	private void appendParam(Object obj, Object obj1)
	{
		String s = truncate(obj.toString(), 2000);
		StringBuffer sb;
		if (s.length() > 0)
		{
			sb = extra;
			sb.append(paramStart);
			escapeXml(sb, s).append(paramValueStart);
			if (obj1 != null)
			{
				s = truncate(obj1.toString(), 4000);
				escapeXml(sb, s);
			}
			sb.append('"');
			if (obj1 instanceof Byte ||
					obj1 instanceof Double ||
					obj1 instanceof Float ||
					obj1 instanceof Integer ||
					obj1 instanceof Long ||
					obj1 instanceof Short)
			{
				sb.append(numericMarker);
			}
			sb.append(paramEnd);
		}
	}
}
