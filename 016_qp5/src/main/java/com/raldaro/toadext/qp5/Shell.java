package com.raldaro.toadext.qp5;

import com.raldaro.toadext.qp5.internal.QP5Shell;

import java.util.List;

/**
 * 
 * A shell instance is a component that does the work of 
 * parsing a code snippet. 
 */
public final class Shell
    extends QP5Shell {

    /**
     * Creates a new shell instance for the given language.
     * @param language the language to associate this shell.
     */
    public Shell(Language language) {
        // Throws IllegalStateException when the native library has not been marked ready.
        super(language);
    }

    /**
     * Creates a chunk list from the given text to parse.
     * @param text the code snippet to parse.
     * @return a chunk list containing parsing information
     * for the given source.
     */
    @Override
    public ChunkList createChunkList(String text) {
        // Null or blank text throws IllegalArgumentException. The returned list keeps a native
        // handle until it is finalized.
        return super.createChunkList(text);
    }

    /**
     * Parses the given text and returns the error messages 
     * only.
     * @param text the code snippet to parse.
     * @return a list of error messages.
     */
    @Override
    public List<Message> getErrorMessages(String text) {
        // Every native object made here is freed before returning, so the messages carry no
        // handles.
        return super.getErrorMessages(text);
    }

    /**
     * Gets if two strings are the same comparing both 
     * as PL/SQL names. Note schemas, functions and any 
     * identifier name must follows
     * Oracles rules when compare.
     * @param str1 one string to compare.
     * @param str2 another string to compare.
     * @return <code>true</code> if both are the same.
     */
    @Override
    public boolean equal(String str1, String str2) {
        // Returns false when either string is null, without calling the native side.
        return super.equal(str1, str2);
    }

}
