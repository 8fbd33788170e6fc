package com.raldaro.toadext.core.parser;

/**
 * This interface is for DML units, such as DELETE, INSERT, UPDATE,
 * SELECT.
 *
 */
public interface IDmlUnit extends IPlSqlUnit {

    /**
     * Returns the DML unit of this unit.
     * 
     * @return the DML unit of this unit. Never <code>null</code>. If it
     *         is a DML unit itself, the unit itself should be returned.
     *         If it is no DML unit at all, a dummy DML unit should be
     *         returned.
     */
    IPlSqlUnit getDmlUnit();

}
