package com.raldaro.toadext.core.parser;

/**
 * Represents a function declaration. <br>
 * This class is not thread safe.
 */
public class FunctionDeclaration extends ProcedureDeclaration {

    /**
     * Creates a new FunctionDeclaration.
     * 
     * @param parent
     *            the parent of this unit
     * @param region
     *            the region to associate with this unit
     */
    public FunctionDeclaration(IPlSqlUnit parent, Region region) {
        super(parent, region);
    }

    /**
     * Creates an object name resolver for this unit.
     * 
     * @return an object name resolver using the pattern "function\\s+"
     */
    @Override
    protected ObjectNameResolver createObjectNameResolver() {
        // The name is read after "function", so the name offset points past that keyword rather
        // than the procedure header.
        return new ObjectNameResolver("function\\s+", getSource());
    }
}
