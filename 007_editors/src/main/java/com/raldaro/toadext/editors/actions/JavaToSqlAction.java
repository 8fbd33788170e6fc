/*
 * Turns SQL written as Java string literals back into plain SQL for the convert-code handler,
 * under the stripCodeToClipboard preference.
 */
package com.raldaro.toadext.editors.actions;

import com.raldaro.toadext.util.Str;

/**
 * Strips sql code from java file into clipboard.
 *
 */
public class JavaToSqlAction extends ConvertCodeAction {

    public JavaToSqlAction() {
        super("stripCodeToClipboard");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String convert(String text) {
        // With no quote in the text everything is kept. Otherwise only characters between quotes
        // are kept, plus every newline, and a backslash before a quote yields a literal quote. For
        // example, "select *" + then a newline then "from t" gives select *, a newline, from t.
        boolean append = !text.contains("\"");
        char[] chars = text.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (ch == '"') {
                append = !append;
            } else if (ch == '\n') {
                sb.append(ch);
            } else if (append) {
                if (ch == '\\' && i < chars.length - 1 && chars[i + 1] == '"') {
                    sb.append('"');
                    i++;
                } else {
                    sb.append(ch);
                }
            }
        }
        // Afterwards carriage returns are dropped, literal \n and \t escapes become real
        // characters, runs of newlines collapse to one, and newlines are trimmed at both ends.
        return Str.ltrim(Str.rtrim(sb.toString().replace("\r", "").replace("\\n", "\n").replaceAll("\\n{2,}", "\n").replace("\\t", "\t"), '\n'), '\n');
    }
}
