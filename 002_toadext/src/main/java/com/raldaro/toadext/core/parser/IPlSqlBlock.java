package com.raldaro.toadext.core.parser;

import java.util.List;

/**
 * An anonymous block such as BEGIN ... END; <br>
 * <br>
 * It never is null, empty list is there are no functions, inside one of
 * the lists. <br>
 * The methods can always return the full list, regardless of parser
 * state.
 *
 */
public interface IPlSqlBlock extends IParentUnit, IPlDocUnit {

    /**
     * Returns a list of all variables immediately contained in this
     * block.
     * 
     * @return an unmodifiable list of IPlSqlUnit(s)
     */
    List<IPlSqlUnit> getDeclarationUnits();

    /**
     * Returns the body of this block.
     * 
     * @return an unmodifiable list of IPlSqlUnit(s)
     */
    List<IPlSqlUnit> getBodyUnits();

    /**
     * Returns the exception-units list of this block.
     * 
     * @return an unmodifiable list of IPlSqlUnit(s)
     */
    List<IPlSqlUnit> getExceptionUnits();

    /**
     * Returns the offset where the BEGIN keyword starts. If the body
     * does not end with an exception block, the offset exclusive of the
     * END exclusive of the block is returned.
     * 
     * @return the offset
     */
    int getBeginOffset();

    /**
     * Returns the offset where EXCEPTION block starts (e.g. the EXCEPTION
     * keyword is detected). If the body does not end with an exception
     * block, this offset will be -1. <br>
     * You may want to use this offset if you try to detect certain unit
     * in the body; e.g. statements without assignments in them, such as
     * <code>&lt;Identifier&gt; ;</code>.
     * 
     * @return the offset | -1 if no EXCEPTION block is used
     */
    int getExceptionOffset();
}
