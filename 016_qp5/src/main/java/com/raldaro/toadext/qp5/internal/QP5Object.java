package com.raldaro.toadext.qp5.internal;

/**
 * QP5 Object wrapper. This class is intended only for internal uses,
 * though its methods <b><u>are callable</u></b>.
 *
 */
class QP5Object {

    /**
     * QP5ObjectNative.dispose skips the native call when this is null.
     */
    protected final ObjectType type;

    public ObjectType getType() {
        return type;
    }

    QP5Object(ObjectType type) {
        this.type = type;
    }

    /**
     * ObjectType are an id and text association containing the 
     * different type of objects supported by QP5 library.
     */
    protected static enum ObjectType {
        /**
         * These ids are passed as typeId to QP5J.dispose and isNull, so they must match the native
         * numbering.
         */
        SHELL("shell", 0), //$NON-NLS-1$
        CHUNKLIST("chunklist", 1), //$NON-NLS-1$
        CHUNK("chunk", 2), //$NON-NLS-1$
        MESSAGE("message", 3), //$NON-NLS-1$
        TOKEN("token", 4); //$NON-NLS-1$

        private final String text;
        private final int id;

        public int getId() {
            return id;
        }

        private ObjectType(String text, int id) {
            this.text = text;
            this.id = id;
        }

        public String getText() {
            return text;
        }

    }

}
