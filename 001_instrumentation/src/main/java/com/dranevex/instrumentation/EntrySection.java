package com.dranevex.instrumentation;

public class EntrySection extends XmlElement {
    
    private static final String HEADER_TAG = Uuid.unscramble("");

    private static final String INT_TAG = Uuid.unscramble("");
    private static final String NAME_TAG = Uuid.unscramble("");
    private static final String VALUE_TAG = Uuid.unscramble("");
    private static final String PATH_TAG = Uuid.unscramble("giog");
    private static final String TIME_TAG = Uuid.unscramble("mimg");

    private int level;
    
    private final String name;
    private final String value;
    private final String path;
    private final long timestamp;

    public EntrySection(String entryName, String entryValue, String entryPath, long entryTime) {
        this.name = entryName;
        this.value = entryValue;
        this.path = entryPath;
        this.timestamp = entryTime;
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
        super.writeAttributes(buffer);
        appendIntAttr(buffer, INT_TAG, level);
        appendStringAttr(buffer, NAME_TAG, name);
        appendStringAttr(buffer, VALUE_TAG, value);
        addStringAttr(buffer, PATH_TAG, path);
        addLongAttr(buffer, TIME_TAG, timestamp);
    }

}
