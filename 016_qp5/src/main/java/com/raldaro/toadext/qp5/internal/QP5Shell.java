package com.raldaro.toadext.qp5.internal;

import com.raldaro.toadext.qp5.ChunkList;
import com.raldaro.toadext.qp5.Language;
import com.raldaro.toadext.qp5.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * A shell instance is a component that does the work of parsing a code snippet. 
 */
public class QP5Shell
    extends QP5ObjectNative {

    private final Language language;

    public Language getLanguage() {
        return this.language;
    }

    protected QP5Shell(Language language) {
        // Throws IllegalStateException when QP5 is not ready, before any field is set.
        super(QP5J.createShell(language.getId()), ObjectType.SHELL);
        this.language = language;
    }

    /**
     * Wraps an existing handle, so there is no readiness check.
     */
    QP5Shell(Language language, long handle) {
        super(handle, ObjectType.SHELL);
        this.language = language;
    }

    /**
     * Creates a chunk list from the given text to parse.
     * @param text the code snippet to parse.
     * @return a chunk list containing parsing information for the given source.
     */
    public ChunkList createChunkList(String text) {
        // Blank text is rejected too, not only null.
        if ((text == null) || (text.trim().equals(""))) { //$NON-NLS-1$
            throw new IllegalArgumentException("Input text cannot be null"); //$NON-NLS-1$
        } else {
            return new QP5ChunkList(text, this);
        }
    }

    /**
     * Parses the given text and returns the error messages only.
     * @param text the code snippet to parse.
     * @return a list of error messages.
     */
    public List<Message> getErrorMessages(String text) {
        final List<Message> errorMessages = new ArrayList<Message>();

        // Unlike createChunkList, the text is passed on unchecked. All native objects are freed
        // here rather than left to a wrapper.
        final long chunkList = QP5J.createChunkList(getCheckedHandle(), text);
         final long[] chunkHandles = QP5J.getChunks(chunkList);
         for (final long handle : chunkHandles) {
             final int chunkSize = QP5J.getChunkSize(handle);
             final long[] messageHandles = QP5J.getErrorMessages(handle);
             for (final long messageHandle : messageHandles) {
                 errorMessages.add(new QP5Message(messageHandle, chunkSize));
             }
	     // Deleted only after its messages are copied, since QP5Message keeps no handle.
	     QP5J.deleteChunk(handle);
         }
         // Freed after all of its chunks have been deleted.
         QP5J.dispose(chunkList, ObjectType.CHUNKLIST.getId());

        return errorMessages;
    }

    /**
     * Gets if two strings are the same comparing both as PL/SQL names. Note schemas, functions and any identifier name must follows
     * Oracles rules when compare.
     * @param text1 one string to compare.
     * @param text2 another string to compare.
     * @return <code>true</code> if both are the same.
     */
    public boolean equal(String text1, String text2) {
        return QP5J.equal(getCheckedHandle(), text1, text2);
    }
}
