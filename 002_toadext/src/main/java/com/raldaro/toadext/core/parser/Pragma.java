package com.raldaro.toadext.core.parser;

import java.util.Locale;

/**
 * A PRAGMA statement.
 */
public class Pragma extends PlSqlUnit
{
	/**
	 * @param parent 	parent unit to which this unit belongs	
	 * @param region 	region
	 */
	public Pragma(IPlSqlUnit parent, Region region) 
	{
		super(parent, region);
	}

	/**
	 * Get the PRAGMA name in lower case (e.g. autonomous_transaction or exception_init).
	 * @return pragma name, or an empty string if there is none
	 */
	public String getPragma()
	{
		String result 	= "";
		String source 	= getSource();
		String[] parts 	= source.split("\\(|;")[0].split("\\s+");
		
		if (parts.length > 1)
			result = parts[1].toLowerCase(Locale.US);
		
		return result;
	}
}
