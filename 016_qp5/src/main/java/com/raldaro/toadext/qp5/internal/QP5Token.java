/*
 * Holds one token's value, position and category as final fields set through the public
 * constructor; the only logic is the validity check.
 */
package com.raldaro.toadext.qp5.internal;

import com.raldaro.toadext.qp5.Token;

/**
 * Token default implementation.
 *
 */
public class QP5Token
    extends QP5Object
    implements Token {

    private final String value;
    private final int line;
    private final int column;
    private final int size;
    private final int offset;
    private final String category;

    public QP5Token(String value, int line, int column, int size, int offset, String category) {
        super(ObjectType.TOKEN);
        this.value = value;
        this.line = line;
        this.column = column;
        this.size = size;
        this.offset = offset;
        this.category = category;
    }

    public String getValue() {
        return this.value;
    }

    public int getLine() {
        return this.line;
    }

    public int getColumn() {
        return this.column;
    }

    public int getSize() {
        return this.size;
    }

    public int getOffset() {
        return this.offset;
    }

    public String getCategory() {
        return this.category;
    }

    public boolean isValid() {
        if ( (this.line != -1) && (this.column != -1) && (this.size != -1) && (this.offset != -1))
            return true;
        return false;
    }

}
