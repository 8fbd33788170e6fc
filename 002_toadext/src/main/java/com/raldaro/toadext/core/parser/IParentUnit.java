package com.raldaro.toadext.core.parser;

/**
 * A parent unit, which is able to return IPlSqlUnit(s) as child units.
 *
 */
public interface IParentUnit {

    /**
     * Returns an array of all units which are direct children of this
     * unit. The order is not guaranteed, but probably the one in which
     * the statements appear in the script.
     * 
     * @return the list of direct children of this parent unit, <code>
     *         null </code> if there are no (unfinished) unit inclusions
     */
    public abstract IPlSqlUnit[] getChildUnits();

}
