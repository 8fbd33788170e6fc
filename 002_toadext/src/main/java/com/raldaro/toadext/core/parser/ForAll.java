package com.raldaro.toadext.core.parser;

import com.raldaro.toadext.util.Str;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a FOR ALL DML. <br>
 * This class is not thread safe.
 */
public class ForAll extends PlSqlUnit implements IDmlUnit {

    /**
     * Creates a new ForAll.
     * 
     * @param parent
     *            the parent of this unit
     * @param region
     *            the region to associate with this unit
     */
    public ForAll(IPlSqlUnit parent, Region region) {
        super(parent, region);
    }

    /**
     * Returns the DML unit of this FOR ALL statement.
     * 
     * @return DML unit
     * @see com.raldaro.toadext.core.parser.IDmlUnit#getDmlUnit()
     */
    @Override
    public IPlSqlUnit getDmlUnit() {
        String text = Str.mask(getSource(), 467);
        // This finds the first whitespace-preceded update, insert or delete and runs it to the
        // last semicolon in the text.
        Pattern pattern = Pattern.compile("\\s(((update)|(insert)|(delete))\\s.*)\\s*;",
                Pattern.DOTALL);
        Matcher matcher = pattern.matcher(text);
        Region region;
        if (matcher.find()) {
            UnitType type;
            // The pattern is case sensitive, so group 2 is exactly one of the three lowercase
            // words and the last branch only sees "delete".
            if ("insert".equals(matcher.group(2)))
                type = UnitType.INSERT;
            else if ("update".equals(matcher.group(2)))
                type = UnitType.UPDATE;
            else
                type = UnitType.DELETE;
            region = new Region(type, getOffset() + matcher.start(1), matcher.end(1) - matcher.start(1));
        } else {
            // Without a DML keyword, an empty OTHER region at the end is returned so the result is
            // never null.
            region = new Region(UnitType.OTHER, getOffset() + getLength(), 0);
        }
        return new PlSqlUnit(this, region);
    }
}
