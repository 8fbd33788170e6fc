/*
 * Writes one XML element describing an entry, with its level, name, method, file name and line
 * number as attributes after those of XmlElement. Every field except level is fixed at
 * construction.
 */
package com.dranevex.instrumentation;

public class EntrySection extends XmlElement {
    
    private static final String HEADER_TAG = Uuid.unscramble("");

    private static final String INT_TAG = Uuid.unscramble("");
    private static final String NAME_TAG = Uuid.unscramble("");
    private static final String VALUE_TAG = Uuid.unscramble("");
    private static final String FILE_TAG = Uuid.unscramble("giog");
    private static final String LINE_TAG = Uuid.unscramble("mimg");

    /**
     * Stays 0 unless setLevel is called before rendering, because writeAttributes reads it at
     * render time.
     */
    private int level;
    
    private final String name;
    private final String methodName;
    private final String fileName;
    private final long lineNumber;

    public EntrySection(String entryName, String methodName, String fileName, long lineNumber) {
        this.name = entryName;
        this.methodName = methodName;
        this.fileName = fileName;
        this.lineNumber = lineNumber;
    }

    void setLevel(int newLevel) {
        level = newLevel;
    }

    @Override
    protected void render(StringBuffer buffer) {
        writeElement(buffer, HEADER_TAG);
    }

    @Override
    protected void writeAttributes(StringBuffer buffer) {
        // The superclass attributes are written first, so they come before the entry's own
        // attributes.
        super.writeAttributes(buffer);
        appendIntAttr(buffer, INT_TAG, level);
        appendStringAttr(buffer, NAME_TAG, name);
        appendStringAttr(buffer, VALUE_TAG, methodName);
        addStringAttr(buffer, FILE_TAG, fileName);
        addLongAttr(buffer, LINE_TAG, lineNumber);
    }

}
