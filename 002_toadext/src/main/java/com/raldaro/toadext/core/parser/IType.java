package com.raldaro.toadext.core.parser;

/**
 * This interface is for any unit type, including regions.
 *
 */
public interface IType {

    /**
     * Returns the name of the type. This may be used to display the name
     * of an elements type. Preferably, all names should be upper case
     * names, separated by underscores ('_').
     * 
     * @return the name of the type of an IPlSqlElement, never <code>
     *         null</code>
     */
    String getName();

}
