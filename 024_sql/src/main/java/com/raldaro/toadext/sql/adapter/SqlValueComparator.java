/*
 * Base ordering for SQL values. Nulls sort first, Comparable values use their natural order, and
 * anything else is compared by the parser's text forms. Subclasses supply the parser.
 */
package com.raldaro.toadext.sql.adapter;

public abstract class SqlValueComparator implements ISqlValueComparator {

    private final ISqlValueParser parser;

    protected SqlValueComparator(ISqlValueParser parser) {
        this.parser = parser;
    }

    public int compare(final Object obj1, final Object obj2) {
        int result;
        if (obj1 == null) {
            result = obj2 == null ? 0 : -1;
        } else if (obj2 == null) {
            result = 1;
        } else if (obj1 instanceof Comparable<?>) {
            // The first value's compareTo decides the order, so both values must be of types it
            // accepts.
            result = ((Comparable<Object>) obj1).compareTo(obj2);
        } else {
            // Fall back to comparing the values' string forms
            result = parser.toString(obj1).compareTo(parser.toString(obj2));
        }
        return result;
    }

    protected final ISqlValueParser getSqlValueParser() {
        return parser;
    }
}
