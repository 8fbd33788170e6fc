package com.raldaro.toadext.core.parser;

import com.raldaro.toadext.util.IFilter;

import java.util.List;

/**
 * Defines what a SQL/PL-SQL/T-SQL parser must be able to do.
 * 
 * 
 */
public interface IPlSqlParser {

    /**
     * Wholly parses the script specified by script parameter and mark
     * all recognized units. If one unit has been found, it is guaranteed
     * to have a valid type other than UNKNOWN. If it is known, but the
     * inclusion has not finished yet, it must have finished==false.
     * 
     * @param script
     *            the Unicode script to parse
     */
    void parse(String script);

    /**
     * Returns an array containing all identified SQL statements.
     * 
     * @return the array of identified SQL/PL-SQL/T-SQL statements as a
     *         list. If no statements were identified yet (e.g. because
     *         the parse method has not been called yet),
     *         <code>null</code> is returned.<br>
     *         Note that parser does not guarantee, that all statements
     *         (represented by SqlStatement), are already finished
     *         (getType() != UNDETERMINED). Only the one pointed to by
     *         the caret position is guaranteed to be there. If you are
     *         unsure, just try the code-completion feature and wait ;-)
     */
    List<SqlStatement> getStatements();

    /**
     * Returns the statement the offset is positioned on. If there was no
     * parsing yet, this method must return <code>null</code>, the same
     * way it does if no statement can be found the offset is on.
     * 
     * @param offset
     *            the offset to find the SQL statement for
     * @return the SQL statement or <code>null</code> if no statement
     *         could have been found
     */
    SqlStatement findStatementAtOffset(int offset);

    /**
     * Tries to find a unit such that a user gets suggestions for e.g.
     * coding assistant.
     * 
     * @param filter
     *            an additional filter for the units to find
     * @return a unit relevant for the filter specified; if no unit can
     *         be found, typically the statement is returned which
     *         encloses the offset; if this is not possible,
     *         <code>null</code> is returned
     */
    <T extends IPlSqlUnit> T findUnit(IFilter<IPlSqlUnit> filter);

    /**
     * Finds the set of declarations around the specified offset. E.g. If
     * the offset is inside of a function, the method returns all inline
     * declarations in the function as well as all matching procedure
     * arguments. If the filter argument is given, only those
     * declarations passing the filter are included in result.
     * 
     * @param carretPosition
     *            the caret position to find a declaration for
     * @param filter
     *            a filter to test validity of specific units. May be
     *            <code>null</code> to include all declarations
     * @param requestPackageDecls
     *            whether or not package declarations (those declared
     *            outside of any procedure or function) should be part of
     *            the found declarations
     * @return a list of declarations for the specified offset; the list
     *         is ordered, so that the most specific declaration is the
     *         first entry. It is never <code>null</code>, but can be
     *         empty if no declarations are there
     */
    List<IPlSqlUnit> findDeclarations(int carretPosition, IFilter<IPlSqlUnit> filter, boolean requestPackageDecls);

    /**
     * Returns a list of labels for the unit containing the offset <code>
     * caretPosition </code> . The labels are sorted with their position,
     * such that specific labels (labels of more specific flow ranges
     * (e.g. "loop") have a higher priority and are thus listed in front
     * of the more general ones (e.g. function).
     * 
     * @param caretPosition
     *            the caret position to get labels for
     * @return a list of labels sorted in order of priority beginning
     *         with the label which has the highest priority. If there
     *         are no labels, an empty (but not <code>null</code>) list
     *         is returned.
     */
    List<Label> findLabels(int caretPosition);

    /**
     * Returns the PlDoc comment for the unit which includes the <code>
     * caretPosition</code>, if any. If this unit is not commented, or
     * the caretPosition is not in a unit, the method will return <code>
     * null</code>. If one or more errors occurred, it returns an empty string.
     *
     * @param caretPosition the position to find the comment for
     * @return the PlDoc string stripped off all comment symbols
     */
    String findPlDoc(int caretPosition);

    /**
     * Returns all language types there are in the source. This is the
     * case e.g. for T-SQL, which may contain PL-SQL and SQL. If there
     * are no other regions of a language which is not the default one of
     * the parser and there is no region in Java, then the method returns
     * a list with 1 entry, telling this source is of a mono-language. If
     * there is e.g. Java code detected, but no other languages, the
     * method returns a list with 2 entries. Use these entries to
     * distinguish the regions. If getLanguageRegions returns null
     * (instead of a single-entry-list), the language is not well
     * formatted and must be treated as mono-language. If the
     * languages returned from getLanguageRegions are not sorted by
     * offset, the behavior is undefined. Regions must not intersect, the
     * behavior is undefined if they do.
     * 
     * @return the list of language types available or null if only a
     *         single (the default) language is detected
     */
    List<Region> getLanguageRegions();

    /**
     * Asynchronously reconfigures this parser with the options to be
     * used.
     * 
     * @param options
     *            the options to use, can be <code>null</code>
     */
    void reconfigure(String options);

    /**
     * Removes a listener from parser's event notification list
     * 
     * @param listener
     *            the listener to notify once findInvalidUnits has
     *            finished
     */
    void removeSyntaxCheckListener(ISyntaxCheckListener listener);

    /**
     * Adds a listener to parser's event notification list
     * 
     * @param listener
     *            the listener to notify once findInvalidUnits has
     *            finished
     */
    void addSyntaxCheckListener(ISyntaxCheckListener listener);
}
