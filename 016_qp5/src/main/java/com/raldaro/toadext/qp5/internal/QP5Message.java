/*
 * Builds a message from a native handle in one pass: the numeric fields come from the data array,
 * and the found token, the expected tokens and the description come from the token array. A
 * readable text is composed from these strings. The chunk size passed in only affects the ending
 * offset.
 */
package com.raldaro.toadext.qp5.internal;

import com.raldaro.toadext.qp5.Message;

class QP5Message
    extends QP5Object
    implements Message {

    private final int severity;
    private final int messageType;
    private final long line;
    private final long column;
    private final long offset;
    private final long endingLine;
    private final long endingColumn;
    private final long endingOffset;
    private final String token;
    private final String text;
    private final int chunkSize;
    private final String[] tokens;

    QP5Message(long handle, int chunkSize) {
        super(ObjectType.MESSAGE);
        // Index 0 is the message type and index 1 the severity, the reverse of the field order,
        // followed by start and end line, column and offset.
        final long[] messageData = QP5J.getMessageData(handle);
        this.messageType = (int) messageData[0];
        this.severity = (int) messageData[1];
        this.line = messageData[2];
        this.column = messageData[3];
        this.offset = messageData[4];
        this.endingLine = messageData[5];
        this.endingColumn = messageData[6];
        this.endingOffset = messageData[7];
        final String[] messageTokens = QP5J.getMessageTokens(handle);
        this.token = messageTokens[0];
        // Every "  -or-  " separator is removed from the second string, and the rest is split on
        // double spaces.
        this.tokens = messageTokens[1].replaceAll("  -or-  ", "").split("  ");
        final String[] shortMessage = messageTokens[2].split("\n");
        StringBuilder msg = new StringBuilder();
        // The header with the found token and its position is added only when that token is
        // non-empty.
        if ((this.token != null) && (!this.token.equals(""))) {
            msg.append("Syntax error, found: '").append(this.token).append("' at line ").append(line).append(", column ").append(column).append("\n");
        }
        if (shortMessage.length > 0) {
            // Description lines starting with ERROR or Found are dropped; on an Expecting: line
            // each double space becomes a newline plus tab, so every expected token gets its own
            // indented line.
            for (String s : shortMessage) {
                if ((s.startsWith("ERROR")) || (s.startsWith("Found")))
                    continue;
                if (s.startsWith("Expecting:")) {
                    s = s.replaceAll("  -or-  ", "").trim().replaceAll("  ", "\n\t").trim();
                }
                msg.append(s).append("\n");
            }
        }
        msg.append("\n");
        this.text = msg.toString();
        this.chunkSize = chunkSize;
    }

    public int getChunkSize() {
        return this.chunkSize;
    }
    
    public String getToken() {
        return this.token;
    }

    public String getText() {
        return this.text;
    }

    public int getSeverity() {
        return this.severity;
    }

    public int getMessageType() {
        return this.messageType;
    }

    public long getLine() {
        return this.line;
    }

    public long getColumn() {
        return this.column;
    }

    public long getOffset() {
        return this.offset;
    }

    public long getEndingLine() {
        return this.endingLine;
    }

    public long getEndingColumn() {
        return this.endingColumn;
    }

    @Override
    public long getEndingOffset() {
        // Adds one only while the stored end is below the chunk size. For example, with size 20 an
        // end of 7 gives 8 and an end of 20 stays 20, so an end that starts below the size never
        // comes out above it.
        if (this.endingOffset < this.chunkSize)
            return this.endingOffset + 1;
        else
            return this.endingOffset;
    }

    @Override
    public String[] getExpectedTokens() {
        return this.tokens;
    }

}
