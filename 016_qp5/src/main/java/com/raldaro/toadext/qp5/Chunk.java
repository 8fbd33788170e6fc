package com.raldaro.toadext.qp5;

import java.util.List;

/**
 * Interface to represent a PL/SQL chunk from QP5 library.
 * <div><pre>
 * <b>Chunk</b>
 * A chunk represents a block from PLSQL code that is SQL or PL/SQL. 
 * For example a DECLARE block like in the following example is a 
 * chunk:
 * 
 * DECLARE
 *   j  number;
 * BEGIN
 *   j := 2;
 * END;
 * </pre></div>
 */
public interface Chunk {

	/**
	 * Gets the list of messages contained at this chunk.
	 * @return this chunk messages.
	 * @see Message
	 */
	public List<Message> getMessages();
    
    
    /**
     * Gets the list of tokens contained at this chunk.
     * @return this chunk tokens.
     * @see Token
     */
    public List<Token> getTokens();
    
    
    /**
     * Gets the type of this chunk.
     * @return this chunk type.
     */
    public int getChunkType();
    
    
    /**
     * Gets current line associated to this chunk.
     * @return this chunk's line.
     */
    public int getLine();
    
    
    /**
     * Gets current column associated to this chunk.
     * @return this chunk's column.
     */
    public int getColumn();
    
    
    /**
     * Gets the offset associated to this chunk.
     * @return this chunk's offset.
     */
    public int getOffset();
    
    
    /**
     * Gets current size related to this chunk.
     * @return this chunk's size.
     */
    public int getSize();
    
    /**
     * Gets the XML document associated to this chunk 
     * (internal)
     * @return the XML for this chunk
     */
    public String getXmlData();
}
