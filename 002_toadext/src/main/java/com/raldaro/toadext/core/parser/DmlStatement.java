package com.raldaro.toadext.core.parser;

/**
 * A DML statement (select, insert, update, delete). <br>
 * This class is not thread safe.
 */
public class DmlStatement extends SqlStatement implements IDmlUnit {

    /**
     * Creates a new DmlStatement.
     * 
     * @param region
     *            the region to associate with this unit
     * @param source
     *            the source string
     */
    public DmlStatement(Region region, String source) {
        super(region, source);
    }

    /**
     * Returns the unit itself.
     * 
     * @return this unit
     * @see com.raldaro.toadext.core.parser.IDmlUnit#getDmlUnit()
     */
    @Override
    public IPlSqlUnit getDmlUnit() {
        // A DML statement is its own DML part, so it returns itself as IDmlUnit requires.
        return this;
    }
}
