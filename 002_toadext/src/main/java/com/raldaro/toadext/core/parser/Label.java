package com.raldaro.toadext.core.parser;

/**
 * This class represents an anonymous jump label.
 */
public class Label extends PlSqlUnit implements INamedUnit {

    private final ObjectNameResolver resolver;

    /**
     * Creates a new Label.
     * 
     * @param parent
     *            the parent of this unit
     * @param region
     *            the region to associate with this unit
     */
    public Label(IPlSqlUnit parent, Region region) {
        super(parent, region);
        // The name follows "<<" and any whitespace. A source without "<<" gives an empty name and
        // an offset equal to the source length.
        resolver = new ObjectNameResolver("<<\\s*", getSource());
    }

    /**
     * Returns the name of this label.
     * 
     * @return the name of this label; if no name could be detected, an
     *         empty string will be returned
     * @see com.raldaro.toadext.core.parser.INamedUnit#getName()
     */
    @Override
    public String getName() {
        return resolver.getName();
    }

    /**
     * Returns the offset of the name of this label.
     * 
     * @return the name offset; if no name could be detected, the offset
     *         immediately after the name declaration will be returned
     * @see com.raldaro.toadext.core.parser.INamedUnit#getNameOffset()
     */
    @Override
    public int getNameOffset() {
        return resolver.getOffset();
    }

}
