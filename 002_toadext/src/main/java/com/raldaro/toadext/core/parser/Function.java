package com.raldaro.toadext.core.parser;

/**
 * This class represents a function.
 */
public class Function extends Procedure {

    /**
     * Creates a new Function.
     * 
     * @param parent
     *            the parent of this unit
     * @param region
     *            the region to associate with this unit
     */
    public Function(IPlSqlUnit parent, Region region) {
        super(parent, region);
    }

    /**
     * Creates an object name resolver for this unit.
     * 
     * @return an object name resolver using the pattern "function\\s+"
     */
    @Override
    protected ObjectNameResolver createObjectNameResolver() {
        // The name is read after the "function" keyword instead of with the resolver Procedure
        // creates.
        return new ObjectNameResolver("function\\s+", getSource());
    }
}
