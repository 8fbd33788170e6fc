package com.raldaro.toadext.core.parser;

import com.raldaro.toadext.util.Str;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A declared cursor
 * 
 */
public class CursorDeclaration extends PlSqlUnit implements INamedUnit, IDmlUnit {

    /**
     * Creates a new <code>CursorDeclaration</code>.
     * 
     * @param parent
     *            the parent of this unit
     * @param region
     *            the region of this unit
     */
    public CursorDeclaration(IPlSqlUnit parent, Region region) {
        super(parent, region);
    }

    /**
     * Returns a unit of <code>UnitType.SELECT</code> representing the select
     * statement declared in this cursor.
     * 
     * @return DML unit of type SELECT representing this statement's DML
     *         part
     * @see com.raldaro.toadext.core.parser.IDmlUnit#getDmlUnit()
     */
    public IPlSqlUnit getDmlUnit() {
        String text = Str.mask(getSource(), PlSqlParser.PREPARE_FLAGS);
        // The greedy ".*" with DOTALL stretches the SELECT to the last semicolon in the text, and
        // "is" must be preceded by whitespace.
        Pattern pattern = Pattern.compile("\\sis\\s*(select\\s.*)\\s*;", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(text);
        Region selectRegion;
        if (matcher.find())
            selectRegion = new Region(UnitType.SELECT, getOffset() + matcher.start(1), matcher.end(1) - matcher.start(1));
        else
            selectRegion = new Region(UnitType.OTHER, getOffset() + getLength(), 0);
        // A new unit is built on every call; nothing is cached here.
        return new PlSqlUnit(this, selectRegion);
    }

    /**
     * Returns the name of this cursor.
     * 
     * @return the name of this cursor; if no name could be detected, an
     *         empty string will be returned
     * @see com.raldaro.toadext.core.parser.INamedUnit#getName()
     */
    @Override
    public final String getName() {
        return getObjectNameResolver().getName();
    }

    /**
     * Returns the name offset.
     * 
     * @return the name offset; if no name could be detected, the one
     *         behind the name declaration is returned
     * @see com.raldaro.toadext.core.parser.INamedUnit#getNameOffset()
     */
    @Override
    public final int getNameOffset() {
        return getObjectNameResolver().getOffset();
    }

    private ObjectNameResolver nameResolver;

    /**
     * The resolver is built on the first name request and then reused for both the name and its
     * offset.
     */
    private ObjectNameResolver getObjectNameResolver() {
        if (nameResolver == null)
            nameResolver = new ObjectNameResolver("cursor\\s+", getSource());
        return nameResolver;
    }
}
