package com.raldaro.toadext.qp5;

/**
 * Messages contain information about warnings, errors
 * and general information associated to a 
 * code snippet.
 * Note that messages don't have references to the 
 * source. You need to calculate position
 * using line, column and offset.
 *
 */
public interface Message {
	
	/**
	 * An error
	 */
	static public final int SEVERITY_ERROR = 1;
	/**
	 * A warning
	 */
	static public final int SEVERITY_WARNING = 2;
	/**
	 * A info
	 */
	static public final int SEVERITY_INFO = 3;
	
	/**
	 * A syntax error.
	 */
	static public final int TYPE_SYNTAX = 1;
	/**
	 * Version dependency error.
	 */
	static public final int TYPE_VERSION_DEPENDENCY = 2;
	/**
	 * Formatter error.
	 */
	static public final int TYPE_FORMATTER = 3;
	
	/**
	 * Cannot be parsed error
	 */
	static public final int TYPE_CANNOT_BE_PARSED = 4;
	
	/**
	 * Gets the error severity.
	 * @return severity.
	 */
	public int getSeverity();
	
	
	/**
	 * Gets the error type. It can be one of the following:
	 * <p>{@link #TYPE_CANNOT_BE_PARSED}<br> 
	 * {@link #TYPE_FORMATTER}<br>
	 * {@link #TYPE_SYNTAX}<br>
	 * {@link #TYPE_VERSION_DEPENDENCY}<br>
	 * @return the error type.
	 */
	public int getMessageType();
	
	
	/**
	 * Gets the line number.
	 *
	 * @return line number.
	 */
	public long getLine();
	
	
	/**
	 * Gets current column in the line returned by {@link #getLine()}.
	 * @return this message column.
	 */
	public long getColumn();
	
	
	/**
	 * Gets the position in the current source of the
	 * token that creates the message.
	 * @return offset
	 */
	public long getOffset();
	
	
	/**
	 * Gets the ending line of this message.
	 * @return ending line.
	 */
	public long getEndingLine();
	
	
	/**
	 * Gets the ending column for this message.
	 * @return ending column.
	 */
	public long getEndingColumn();
	
	
	/**
	 * Gets the position in the current source of the
	 * token that finishes the code that creates a message.
	 * @return ending offset.
	 */
	public long getEndingOffset();
	
	
	/**
	 * Gets the list of tokens expected for the parser.
	 * @return expected tokens.
	 */
	public String[] getExpectedTokens();
	
	
	/**
	 * Gets the token that generates the error.
	 * @return the offending token.
	 */
	public String getToken();
	
	
	/**
	 * Gets the text message
	 * @return this message text.
	 */
	public String getText();

}
