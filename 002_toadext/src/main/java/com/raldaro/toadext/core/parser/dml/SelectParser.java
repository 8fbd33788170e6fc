package com.raldaro.toadext.core.parser.dml;

import com.raldaro.toadext.core.parser.IType;
import com.raldaro.toadext.core.parser.PlSqlParser;
import com.raldaro.toadext.core.parser.Region;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.util.Str;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelectParser extends DmlParser {

    private static final String JOIN_PATTERN = "\\s(((left|right|inner)\\s+)?(outer\\s+)?(join))\\s";
    private static final String ON_PATTERN = "\\s(on)\\s+[^\\x01]*(\\x01|\\z)";

    @Override
    protected String maskSource(String sql) {
        String maskedSql = getInitialMask(sql);
        maskedSql = maskTextInParenteses(maskedSql);
        // Borrar la cláusula select
        maskedSql = Str.mask(maskedSql, "^\\s*select\\s*.*?\\bfrom\\b\\s?", "", '\u0001');
        maskedSql = Str.mask(maskedSql, "^\\s*select\\s*.*\\z", "", '\u0001');
        // Borrar todas las posibles cláusulas que están antecedidas por espacios o saltos de
        // linea y seguidas por más texto.
        maskedSql = Str.mask(maskedSql, "\\s((where)|(group\\s*by)|(order\\s*by)|(start\\s*with)|(connect\\s*by))\\s*.*", " ",
                '\u0001');
        // Borrar el último ';'.
        maskedSql = Str.mask(maskedSql, "\\s*;", "", '\u0001');
        // Tratar las joins
        if (maskedSql.indexOf("join") != -1) {
            maskedSql = maskJoins(maskedSql);
        }
        return maskedSql;
    }

    @Override
    protected char getRegionSeparator() {
        return ',';
    }

    private String maskJoins(String maskedSql) {
        String result = maskedSql;
        Pattern pat = Pattern.compile(JOIN_PATTERN);
        Matcher mat = pat.matcher(result);
        while (mat.find()) {
            result = Str.mask(result, JOIN_PATTERN, "", '\u0001');
            mat.reset(result);
        }
        pat = Pattern.compile(ON_PATTERN);
        mat = pat.matcher(result);
        while (mat.find()) {
            result = Str.mask(result, ON_PATTERN, "", '\u0001');
            mat.reset(result);
        }
        return result;
    }

    @Override
    public int getTypeAtOffset(int position) {
        int type = super.getTypeAtOffset(position);
        if (type == KEYWORD_REGION) {
            String maskedSql = Str.mask(getSource(), PlSqlParser.PREPARE_FLAGS);
            for (String pattern : new String[] { "^(select)\\s", "\\s(into)\\s", "\\s(from)\\s", "\\s(where)\\s",
                    "\\s(group\\s+by)\\s", "\\s(having)\\s", "\\s(order\\s+by)\\s", JOIN_PATTERN, "\\s(on)\\s", "\\s(asc)(\\s|\\z)",
                    "\\s(desc)(\\s|\\z)" }) {
                if (isOffsetInPattern(pattern, position, maskedSql)) {
                    return IDmlParser.KEYWORD_REGION;
                }
            }
            if (isOffsetInPattern("\\sinto\\s+(.*?)\\s+from\\s", position, maskedSql)) {
                return IDmlParser.ASSIGNMENT_REGION;
            } else {
                return IDmlParser.COLUMN_NAME_REGION | IDmlParser.ASSIGNABLE_REGION;
            }
        }
        return type;
    }

    @Override
    protected IType getType() {
        return UnitType.SELECT;
    }

    @Override
    protected List<Region> getRegionsFromMask(String maskedSql) {
        List<Region> regions = super.getRegionsFromMask(maskedSql);

        int len = maskedSql.length();
        if (regions.isEmpty() && isOffsetInPattern("\\sfrom\\s(\\s*)", len, getSource())) {
            regions.add(new Region(UnitType.OTHER, len, 0));
        }
        return regions;
    }
}
