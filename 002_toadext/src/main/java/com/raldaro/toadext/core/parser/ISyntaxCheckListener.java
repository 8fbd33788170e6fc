package com.raldaro.toadext.core.parser;

import com.raldaro.toadext.qp5.Message;

import java.util.List;

/**
 * Registered through IPlSqlParser.addSyntaxCheckListener and called once findInvalidUnits has
 * finished.
 */
public interface ISyntaxCheckListener {

    /**
     * Called when the parser finished findInvalidUnits
     *
     * @param messages
     *            the messages detected during findInvalidUnits
     */
    void syntaxCheckFinished(List<Message> messages);
}
