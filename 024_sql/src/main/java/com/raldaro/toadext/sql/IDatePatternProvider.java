package com.raldaro.toadext.sql;

/**
 * Provides the date format patterns used to display and parse dates.
 */
public interface IDatePatternProvider {

	/**
	 * @return the date format to display to the user as a default
	 */
	public String getOutputPattern();
	
	/**
	 * @return an array of date format string to parse user input
	 */
	public String[] getInputPatterns();
}
