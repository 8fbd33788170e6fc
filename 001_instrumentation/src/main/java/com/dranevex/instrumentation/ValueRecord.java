/*
 * Result of ConfigSource.load, holding a code, attributes and text. Null attributes become an
 * empty Hashtable and null text an empty string, so neither field is ever null.
 */
package com.dranevex.instrumentation;

import java.util.Hashtable;

public class ValueRecord {
    
    public final int code;
    public final Hashtable attributes;
    public final String text;

    public ValueRecord(int codeParam, Hashtable attrParam, String textParam) {
        code = codeParam;
        attributes = attrParam == null ? new Hashtable() : attrParam;
        text = textParam == null ? "" : textParam;
    }
    
}
