package com.raldaro.toadext.core.parser;

/**
 * This is a common contract for all elements which have a type
 * ({@link IType}), such as regions, statements or units.
 *
 */
public interface ITypeProvider {

    /**
     * Regions, statements and units all report their kind through this single method.
     */
    public IType getType();
}
