package com.raldaro.toadext.core.parser;

import com.raldaro.toadext.util.OraUtil;
import com.raldaro.toadext.util.Str;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper to identify the name part of an object.
 */
class ObjectNameResolver {

    private final int offset;
    private final String name;

    /**
     * Creates a new ObjectNameResolver initializing it with the pattern
     * that identifies the object and the source of it. The offset of the
     * name (after the pattern) can be retrieved using getOffset; the
     * name using getName.
     * 
     * @param pattern
     *            pattern (regular expression) of the header before name
     *            starts. If you want to detect the header of a procedure,
     *            specify something like: "procedure\\s+", so that the
     *            offset of the name begins with the first nonwhitespace
     *            character after the occurrence of that pattern
     * @param source
     *            the source to resolve declaration name for
     */
    ObjectNameResolver(String pattern, String source) {
        // The header is searched in the masked copy, but the name is read from the unmasked source
        // at the same offset, so both texts must line up.
        String tmp = Str.mask(source, 503);
        // The pattern is compiled without CASE_INSENSITIVE.
        Pattern pat = Pattern.compile(pattern);
        Matcher matcher = pat.matcher(tmp);
        if (matcher.find()) {
            // The offset is the end of the first header match, relative to the source.
            offset = matcher.end();
            OraUtil.OraName oraName = null;
            try {
                // If readName rejects the text, the name becomes empty while the offset still
                // points after the header.
                oraName = new OraUtil.OraName(OraUtil.readName(source.substring(offset)));
            } catch (IllegalArgumentException e) {
                // this error condition is accepted here, so we can
                // continue
            }
            name = oraName == null ? "" : oraName.toString();
        } else {
            // With no header match, the offset is the source length and the name is empty, as
            // INamedUnit expects.
            offset = source.length();
            name = "";
        }
    }

    /**
     * Returns the name of the element.
     * 
     * @return the element's name; if not found, returns empty string
     */
    String getName() {
        return name;
    }

    /**
     * Returns the offset of the name of this element.
     * 
     * @return the name's offset; if no name could be identified, the
     *         length of source is returned
     */
    int getOffset() {
        return offset;
    }
}
