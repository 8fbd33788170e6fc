package com.raldaro.toadext.core.parser;

/**
 * This is a contract for all units found at a specific position in a SQL
 * statement or script.
 */
public interface IPlSqlUnit extends ITypeProvider {

    /**
     * Returns the source representation of this unit.
     * 
     * @return the source. Never <code>null</code>, but can have a zero
     *         length, for example if the unit is an empty block
     */
    String getSource();

    /**
     * Returns the offset of this unit, relative to the beginning of the
     * script.
     * 
     * @return a number greater -1. If the offset cannot be determined
     *         yet (i.e. because we are in the middle of parsing the
     *         unit), the method returns -1
     */
    int getOffset();

    /**
     * Returns the length of this unit, i.e. the size of getSource().
     * 
     * @return size of getSource()
     */
    int getLength();

    /**
     * Returns the parent of this unit.
     * 
     * @return the parent of this unit. Can only be <code>null</code> if
     *         this unit is a script element
     */
    IPlSqlUnit getParent();

    /**
     * Returns whether the passed offset is inside of this unit.
     * 
     * @param offset
     *            the offset to check
     * @return <code>true</code> if the offset is inside of this unit,
     *         <code>false</code> if not. If this unit is not finished
     *         and the offset is &lt;= length (i.e. is behind of this
     *         unit's end), this method will also return <code>true</code>
     */
    boolean includes(int offset);

    /**
     * Returns true if this unit is touched by the offset specified by <code>
     * offset </code> . This means that the offset is between getOffset()
     * and getOffset()+getLength(). If this unit is not finished and the
     * offset is greater than offset+length, this method returns <code>
     * false </code>
     * 
     * @param offset
     *            the offset to check
     * @return <code>true</code> if the <code>offset</code> touches this
     *         unit, <code>false</code> if not
     */
    boolean touched(int offset);

    /**
     * Returns the PlDoc comment associated with this unit. If none is
     * found, the method will return <code>null</code>. Only IPlSqlUnit
     * units of appropriate types will be able to actually return PlDoc
     * comments.
     * 
     * @return the PlDoc string stripped off all comment symbols
     */
    String getPlDoc();

}
