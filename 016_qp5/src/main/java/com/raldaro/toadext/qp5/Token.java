package com.raldaro.toadext.qp5;

/**
 * 
 * Represents a token from QP5 library.
 * <div><pre>
 * <b>Token</b>
 *   A token represents a lexical item.
 *  For example a reserved word like <code>FUNCTION</code> 
 * is a lexical item and then a token
 * </pre></div>
 */
public interface Token {
    
    /**
     * Gets the value of this token.
     * @return associated value.
     */
    public String getValue();
    
    
    /**
     * Gets current line associated to this token.
     * @return this token's line.
     */
    public int getLine();
    
    
    /**
     * Gets current column associated to this token.
     * @return this token's column.
     */
    public int getColumn();
    
    
    /**
     * Gets the size of this token.
     * @return this token's size.
     */
    public int getSize();
    
    
    /**
     * Gets the offset associated to this token.
     * @return this token's offset.
     */
    public int getOffset();
    
    
    /**
     * Gets the category of this token.
     * @return this token's category.
     */
    public String getCategory();
    
    
    /**
     * Gets if current token is valid.
     * @return <code>true</code> if line, column, size and offset are all set.
     */
    public boolean isValid();
}
