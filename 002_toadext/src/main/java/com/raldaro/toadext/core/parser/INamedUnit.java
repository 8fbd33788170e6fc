package com.raldaro.toadext.core.parser;

/**
 * This interface is for units which have a name, such as packages or
 * procedures.
 *
 */
public interface INamedUnit extends IPlSqlUnit {

    /**
     * Returns the name.
     * 
     * @return the name. Never <code>null</code>. If no name can be
     *         detected the empty string is returned.
     */
    public abstract String getName();

    /**
     * Returns the name offset.
     * 
     * @return the name offset. Always greater than or equal 0. If no
     *         name can be detected (as a result of getName() returns the
     *         empty string) the offset immediately after the name
     *         declaration is returned.
     */
    public abstract int getNameOffset();

}
