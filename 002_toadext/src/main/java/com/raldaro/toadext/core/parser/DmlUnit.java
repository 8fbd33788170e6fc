package com.raldaro.toadext.core.parser;

/**
 * A generic DML unit. This unit implements IDmlUnit, so you can directly
 * use it as a DML unit.
 *
 */
public class DmlUnit extends PlSqlUnit implements IDmlUnit {

    /**
     * Creates a new <code>DmlUnit</code>.
     * 
     * @param parent
     *            the parent of this unit
     * @param region
     *            the region associated with this new unit
     */
    public DmlUnit(IPlSqlUnit parent, Region region) {
        super(parent, region);
    }

    /**
     * Returns the unit itself, since this is a pure DML unit.
     * 
     * @return the DML unit of this statement
     * @see com.raldaro.toadext.core.parser.IDmlUnit#getDmlUnit()
     */
    @Override
    public IPlSqlUnit getDmlUnit() {
        // This unit already is the DML part, so callers asking any IDmlUnit for its DML get this
        // same object back.
        return this;
    }
}
