package com.raldaro.toadext.core.parser;

import java.util.regex.Pattern;

/**
 * Represents an inline declaration (variable).
 */
public class ItemDeclaration extends PlSqlUnit implements INamedUnit {

    /**
     * Requiring whitespace on both sides keeps identifiers that merely contain "constant" from
     * matching, in any letter case.
     */
    private static final Pattern CONSTANT_PATTERN = Pattern.compile("\\sconstant\\s", Pattern.CASE_INSENSITIVE);

    private ObjectNameResolver resolver;

    /**
     * Creates a new ItemDeclaration.
     * 
     * @param parent
     *            the parent of this unit
     * @param region
     *            the region to associate with this unit
     */
    public ItemDeclaration(IPlSqlUnit parent, Region region) {
        super(parent, region);
    }

    public String getName() {
        return getResolver().getName();
    }

    public int getNameOffset() {
        return getResolver().getOffset();
    }

    private ObjectNameResolver getResolver() {
        if (resolver == null)
            resolver = new ObjectNameResolver("\\s*", getSource());
        return resolver;
    }

    /**
     * Returns true if this ItemDeclaration is a (PL-SQL) CONSTANT.
     * 
     * @return true if this is a constant
     */
    public boolean isConstant() {
        // The search is repeated on every call, over the unmasked source.
        return CONSTANT_PATTERN.matcher(getSource()).find();
    }
}
