/*
 * Wraps one native chunk as a Java object whose data is all read through QP5J in the constructor:
 * the XML parse info becomes tokens, the parameter array becomes position fields, and the message
 * handles become QP5Message objects. After construction the getters only read fields, and no
 * handle is kept.
 */
package com.raldaro.toadext.qp5.internal;

import com.raldaro.toadext.qp5.Chunk;
import com.raldaro.toadext.qp5.Message;
import com.raldaro.toadext.qp5.Token;
import com.raldaro.toadext.qp5.internal.xml.TokenHandler;
import com.raldaro.toadext.qp5.internal.xml.XMLParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class QP5Chunk
    extends QP5Object
    implements Chunk {

    private final int chunkType;
    private final int line;
    private final int column;
    private final int offset;
    private final int size;
    /**
     * Keeps the raw XML even when token parsing fails.
     */
    private String xmlData = null;
    private List<Message> messages = null;
    private List<Token> tokens = null;
    private final TokenHandler tokenHandler;

    QP5Chunk(long handle) {
        super(ObjectType.CHUNK);

        tokenHandler = new TokenHandler();
        this.xmlData = QP5J.getXmlParseInfo(handle);
        // Any exception from XML parsing is caught, leaving the chunk with an empty token list
        // instead of failing construction.
        try {
            XMLParser.parse(xmlData, tokenHandler);
            tokens = tokenHandler.getTokens();
        } catch (Exception e) {
            tokens = new ArrayList<Token>();
        }
        // The array holds type, line, column, offset and size at indices 0 to 4.
        final int[] chunkParameters = QP5J.getChunkParameters(handle);
        this.chunkType = chunkParameters[0];
        this.line = chunkParameters[1];
        this.column = chunkParameters[2];
        this.offset = chunkParameters[3];
        this.size = chunkParameters[4];
        // Messages need the chunk size, so they are loaded after the parameters.
        loadMessages(handle);
    }

    /**
     * The list is filled in the constructor, so it is never null; callers get a read-only view.
     */
    public List<Message> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    /**
     * Each message receives this chunk's size, which it uses to bound its ending offset.
     */
    private void loadMessages(long handle) {
        final long[] messageHandles = QP5J.getMessages(handle);
        this.messages = new ArrayList<Message>();
        for (final long messageHandle : messageHandles) {
            this.messages.add(new QP5Message(messageHandle, this.size));
        }
    }

    public List<Token> getTokens() {
        return Collections.unmodifiableList(tokens);
    }

    public int getChunkType() {
        return chunkType;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }

    public String getXmlData() {
        return this.xmlData;
    }

}
