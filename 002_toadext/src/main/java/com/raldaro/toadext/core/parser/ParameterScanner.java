package com.raldaro.toadext.core.parser;

import com.raldaro.toadext.models.Parameter;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class can extract parameter lists from procedures, functions and
 * cursors.
 */
public class ParameterScanner {

    private final IParameterizedUnit unit;
    private List<Parameter> parameters;

    /**
     * Creates a new ParameterScanner for the passed <code>unit</code>.
     * 
     * @param unit
     *            the unit to scan for parameters
     */
    public ParameterScanner(IParameterizedUnit unit) {
        this.unit = unit;
    }

    /**
     * Returns the list of parameters for this unit. Never <code>null
     * </code>, since an empty list is returned if there are no
     * parameters.
     * 
     * @return the list of parameters for this unit
     */
    public List<Parameter> getParameters() {
        // The list is built once and cached; this class is not synchronized.
        if (parameters == null)
            parameters = createParameterList();
        return parameters;
    }

    private static IPlSqlUnit getParameterUnit(IParameterizedUnit unit) {
        String source = unit.getSource();
        // mask the source to avoid syntax errors when determining nesting
        String tmp = Str.mask(source, 468);
        // Both the name offset and the name are relative to the unit's source.
        int afterName = unit.getNameOffset() + unit.getName().length();
        int openBracket = Str.findNextNonWhitespace(tmp, afterName);
        // Parameters exist only when the first non-whitespace character after the name is "(". The
        // length check also covers a name at the very end of the text.
        if (openBracket >= tmp.length() || tmp.charAt(openBracket) != '(')
            return null;

        // find the end of the parameter list
        int closeBracket = Str.findClosingBracket(tmp, '(', ')', openBracket);
        // An unclosed list runs to the end of the text.
        if (closeBracket == -1)
            closeBracket = tmp.length();
        if (closeBracket < 1)
            return null;
        // The region covers the text between the brackets. For example, in "procedure p(a number)"
        // the bracket is at 11, the closing one at 20, and the length is 8.
        Region r = new Region(UnitType.PARAMETER, openBracket + 1 + unit.getOffset(), closeBracket - openBracket - 1);
        return new PlSqlUnit(unit, r);
    }

    private List<Parameter> createParameterList() {
        List<Parameter> res = new ArrayList<Parameter>();
        IPlSqlUnit unit = getParameterUnit(this.unit);
        if (unit != null) {
            // split the masked parameter text into single arguments
            String text = unit.getSource();
            String tmp = Str.mask(text, 468);
            // Splitting runs on masked text, so each Parameter is built from masked text.
            List<String> parts = Str.splitArgumentList(tmp);
            for (String part : parts) {
                // Blank parts are dropped, so "()" yields no parameters.
                if (!"".equals(part.trim()))
                    res.add(new Parameter(part));
            }
        }

        // ensure argument list is never null
        return res.isEmpty() ? Collections.<Parameter> emptyList() : res;
    }
}
