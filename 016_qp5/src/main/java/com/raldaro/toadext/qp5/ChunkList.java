package com.raldaro.toadext.qp5;

import java.util.List;

/**
 * Interface to represent a list of chunks.
 */
public interface ChunkList {

	/**
	 * Gets the list of chunk associated to current
	 * snippet.
	 * @return chunk list.
	 * @see Chunk
	 */
	public List<Chunk> getChunks();
	
	
	/**
	 * Gets the text associated to this chunk list.
	 * @return this chunk list's text.
	 */
	public String getText();

}
