package com.raldaro.toadext.qp5.internal;

final class QP5J {
    private QP5J() {
    }

    /**
     * False until init(true). createShell refuses to run while this is false.
     */
    private static boolean ready = false;
    private static boolean initialized = false;

    /**
     * Returns if the native libraries has been bound.
     * @return <code>true</code> if native libraries are ready.
     */
    static boolean isReady() {
        return ready;
    }

    /*
     * NATIVE QP5 FUNCTION CALL METHODS 
     */
    static
    final
    void init(boolean ready) {
        // The first call wins. Any later call is ignored, so the ready state cannot change once it
        // is set.
        if (!initialized) {
            initialized = true;
            QP5J.ready = ready;
        }
    }
        
    private native static String _print(String text);
    static final String print(String text) {
    	return _print(text);
    }
    /** Returns a handle to a newly created shell instance.
     *
     *  @param languageId An integer representing a language.
     *
     *  @return A shell instance.
     */
    private native static long _createShell(int languageId);
    static final long createShell(int languageId) {
        // This is the only readiness check in the class. The other methods call the native side
        // directly.
        if (!ready) {
            throw new IllegalStateException("QP5 is not ready to use");
        }
        return _createShell(languageId);
    }

    /** Creates a ChunkList and returns a handle.
     *
     *  @param shellHandle A handle to a shell instance.
     *  @param text The text to be parsed.
     *
     *  @return A newly created ChunkList pointer.
     */
    private native static long _createChunkList(long shellHandle, String text);
    /**
     * QP5Shell.createChunkList rejects null or blank text before reaching this.
     * QP5Shell.getErrorMessages passes its text as given.
     */
    static final long createChunkList(long shellHandle, String text) {
        return _createChunkList(shellHandle, text);
    }

    /** Returns a handle to the first chunk in an ChunkList.
     *
     *  @param handle A handle to a ChunkList instance.
     *
     *  @return A handle to the first Chunk in a ChunkList or 0 if no chunk.
     */
    private native static long _getFirstChunk(long handle);
    /**
     * Returns 0 when the list holds no chunk.
     */
    static final long getFirstChunk(long handle) {
        return _getFirstChunk(handle);
    }

    /** Returns a handle to the next Chunk in ChunkList given 'chunkHandle' as reference.
     *
     *  @param chunkHandle A handle to a Chunk instance.
     *
     *  @return A handle to the next Chunk in ChunkList or 0 if no more chunks (end of list).
     */
    private native static long _getNextChunk(long chunkHandle);
    /**
     * Returns 0 at the end of the list.
     */
    static final long getNextChunk(long chunkHandle) {
        return _getNextChunk(chunkHandle);
    }

    /** Returns an array of handles to the Chunks of a ChunkList.
     *
     *  @param handle A handle to a ChunkList instance.
     *
     *  @return An array of handles to Chunks.
     */
    private native static long[] _getChunks(long handle);
    /**
     * QP5ChunkList and QP5Shell.getErrorMessages both use this array rather than the first/next
     * walk.
     */
    static final long[] getChunks(long handle) {
        return _getChunks(handle);
    }

    /** Tells whether the given handle refers to no native object.
     *
     *  @param handle A handle to a native objects such as Tokens, Chunks, ChunkList and Messages
     *  @param typeId The type of the previous object.
     *  @return true if the handle is null for the given type.
     */
    private native static boolean _isNull(long handle, int typeId);
    /**
     * typeId takes an ObjectType id, for example 2 for a chunk.
     */
    static final boolean isNull(long handle, int typeId) {
        return _isNull(handle, typeId);
    }

    /** Returns a string of xml format associated to a Chunk
     *
     *  @param handle A handle to a Chunk.
     *
     *  @return A string of xml format associated to a Chunk. 
     */
    private native static String _getXmlParseInfo(long handle);
    static final String getXmlParseInfo(long handle) {
        return _getXmlParseInfo(handle);
    }

    /** Frees memory used by a native object
     *
     *  @param handle A handle to a native object.
     *  @param typeId The type of the object.
     */
    private native static void _dispose(long handle, int typeId);
    /**
     * typeId must be the ObjectType id of the object behind the handle, for example 1 for a chunk
     * list.
     */
    static final void dispose(long handle, int typeId) {
        _dispose(handle, typeId);
    }

    /** Returns an array of handles to Messages given a Chunk.
     * 
     *  @param handle A handle to a Chunk.
     *
     *  @return An array of handles to Messages.
     */
    private native static long[] _getMessages(long handle);
    /**
     * Each returned handle is read once by QP5Message, which keeps no reference to it.
     */
    static final long[] getMessages(long handle) {
        return _getMessages(handle);
    }

    /** Returns an array of handles to error Messages given a Chunk.
     * 
     *  @param handle A handle to a Chunk.
     *
     *  @return An array of handles to Messages.
     */
    private native static long[] _getErrorMessages(long handle);
    static final long[] getErrorMessages(long handle) {
        return _getErrorMessages(handle);
    }

    /** Returns the data associated to a message
     * 
     *  @param handle A handle to a Message.
     *
     *  @return An array with message values
     *  MessageType 0
     *  Severity    1
     *  line        2
     *  column      3
     *  offset      4
     *  ending line 5
     *  ending col  6
     *  ending off  7
     */
    private native static long[] _getMessageData(long handle);
    /**
     * QP5Message reads all eight entries, so the array must have at least eight.
     */
    static final long[] getMessageData(long handle) {
        return _getMessageData(handle);
    }

    /** Returns the tokens associated to a message
     * 
     *  @param handle A handle to a Message.
     *
     *  @return An array with message tokens
     *  Found             0
     *  Expecting        1
     *  shortDescription 2
     */
    private native static String[] _getMessageTokens(long handle);
    /**
     * QP5Message reads index 0 as the found token, 1 as the expected list and 2 as a multi-line
     * description.
     */
    static final String[] getMessageTokens(long handle){
        return _getMessageTokens(handle);
    }

    /** Returns the data associated to a chunk
     * 
     *  @param handle A handle to a Chunk.
     *
     *  @return An array with chunk values
     *  ChunkType  0
     *  Line       1
     *  Column     2
     *  Offset     3
     *  Size       4
     */
    private native static int[] _getChunkParameters(long handle);
    /**
     * QP5Chunk reads all five entries in this order.
     */
    static final int[] getChunkParameters(long handle) {
        return _getChunkParameters(handle);
    }

    /** Deletes a chunk after being used.
     * 
     *  @param handle To a Chunk
     *
     */
    private native static void _deleteChunk(long handle);
    /**
     * QP5Shell.getErrorMessages deletes each chunk after copying its messages.
     */
    static final void deleteChunk(long handle) {
        _deleteChunk(handle);
    }

    /** Returns if both strings are the same
     * 
     *  @param handle  To a Shell
     *  @param text1   One string.
     *  @param text2   Another string.
     *
     *  @return true if text1 and text2 are the same
     */
    private native static boolean _equals(long handle, String text1, String text2);
    static final boolean equal(long handle, String text1, String text2) {
        // Null on either side gives false, even when both are null.
        if (text1 == null || text2 == null) {
            return false;
        }
        return _equals(handle, text1, text2);
    }

    /** Gets current chunk size
     *
     * @param handle Pointer to a chunk
     *
     * @return Size of current chunk
     */
    private native static int _getChunkSize(long handle);
    /**
     * Lets getErrorMessages pass the size to each message without building a QP5Chunk.
     */
    static final int getChunkSize(long handle) {
        return _getChunkSize(handle);
    }
}
