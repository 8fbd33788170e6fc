package com.raldaro.toadext.core.parser;

public enum LanguageType implements IType {

    /** PL/SQL */
    PLSQL,
    /** Java */
    JAVA;

    /**
     * Returns the name of this type. The <code>_</code> character is
     * replaced by spaces.
     * 
     * @return the name of the type, e.g. <code>PLSQL</code>, <code>
     *         JAVA</code>
     * @see com.raldaro.toadext.core.parser.IType#getName()
     */
    public String getName() {
        // No constant contains "_", so today the result equals name(); the replace only affects
        // constants named with underscores.
        return name().replace('_', ' ');
    }
}
