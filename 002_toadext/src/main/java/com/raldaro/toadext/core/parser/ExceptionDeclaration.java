package com.raldaro.toadext.core.parser;

/**
 * Represents an exception declaration.
 */
public class ExceptionDeclaration extends PlSqlUnit implements INamedUnit {

    private final ObjectNameResolver resolver;

    /**
     * Creates a new ExceptionDeclaration.
     * 
     * @param parent
     *            the parent of this unit
     * @param region
     *            the region associated with this unit
     */
    public ExceptionDeclaration(IPlSqlUnit parent, Region region) {
        super(parent, region);
        // "\s*" always matches at the start of the source, so the name is read from the first
        // non-whitespace character. The resolver is built after super() so that getSource() is
        // available.
        resolver = new ObjectNameResolver("\\s*", getSource());
    }

    /**
     * Returns the name of this exception.
     * 
     * @return the name of this exception; if no name could be detected,
     *         an empty string will be returned
     * @see com.raldaro.toadext.core.parser.INamedUnit#getName()
     */
    @Override
    public String getName() {
        return resolver.getName();
    }

    /**
     * Returns the offset of the name of this exception.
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
