package com.raldaro.toadext.core.parser;

import com.raldaro.toadext.util.Str;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a FOR loop. <br>
 * This class is not thread safe.
 */
public class For extends PlSqlUnit implements IDmlUnit {

    /**
     * Creates a new For.
     * 
     * @param parent
     *            the parent of this unit
     * @param region
     *            the region to associate with this unit
     */
    public For(IPlSqlUnit parent, Region region) {
        super(parent, region);
    }

    /**
     * Returns a DML unit of type SELECT if this FOR uses an implicit
     * SELECT statement.
     * 
     * @return DML unit of <code>UnitType.SELECT</code> if this FOR
     *         statement contains an implicit cursor loop
     * @see com.raldaro.toadext.core.parser.IDmlUnit#getDmlUnit()
     */
    @Override
    public IPlSqlUnit getDmlUnit() {
        String text = Str.mask(getSource(), 467);
        // The SELECT must sit in brackets after IN and be followed by LOOP. The greedy ".*" runs
        // up to the last ") loop".
        Pattern pattern = Pattern.compile("\\sin\\s+\\(\\s*(select\\s.*)\\s*\\)\\s+loop",
                Pattern.DOTALL);
        Matcher matcher = pattern.matcher(text);
        Region selectRegion;
        if (matcher.find())
            selectRegion = new Region(UnitType.SELECT, getOffset() + matcher.start(1), matcher.end(1) - matcher.start(1));
        else
            selectRegion = new Region(UnitType.OTHER, getOffset() + getLength(), 0);
        return new PlSqlUnit(this, selectRegion);
    }
}
