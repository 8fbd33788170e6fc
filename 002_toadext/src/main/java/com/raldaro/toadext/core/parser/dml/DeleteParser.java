package com.raldaro.toadext.core.parser.dml;

import com.raldaro.toadext.core.parser.IType;
import com.raldaro.toadext.core.parser.PlSqlParser;
import com.raldaro.toadext.core.parser.Region;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.util.Str;

import java.util.List;

public class DeleteParser extends DmlParser {

    @Override
    protected String maskSource(String sql) {
        String maskedSql = getInitialMask(sql);
        // delete [from] table [[[alias] [table_alias | column_list | subquery]] [with [read only | check option]]]
        maskedSql = Str.mask(maskedSql, "^\\s*delete(\\s+from)?\\s?", "", '\u0001');

        // Enmascaramos los caracteres entre parentesis de los elementos posibles tras
        // "table".
        maskedSql = Str.mask(maskedSql, "\\x01*\\s*((table)|(subpartition)|(partition)|(only))\\s*\\(", "(", '\u0001');
        // Eliminamos los subqueries.
        maskedSql = Str.mask(maskedSql, "\\x01*\\s*\\(\\s*select\\s*.*", "", '\u0001');
        maskedSql = maskTextInParenteses(maskedSql);
        // Borrar la cláusula where
        maskedSql = Str.mask(maskedSql, "\\swhere\\s*.*", " ", '\u0001');

        return maskedSql;
    }

    @Override
    protected IType getType() {
        return UnitType.DELETE;
    }

    @Override
    public int getTypeAtOffset(int position) {
        int type = super.getTypeAtOffset(position);
        String maskedSql = Str.mask(getSource(), PlSqlParser.PREPARE_FLAGS);

        for (String pattern : "\\s(returning)\\s#\\s(into)\\s#\\s(where)\\s".split("#")) {
            if (isOffsetInPattern(pattern, position, maskedSql)) {
                return IDmlParser.KEYWORD_REGION;
            }
        }

        if (type == KEYWORD_REGION) {
            if (isOffsetInPattern("\\sreturning\\s([^;]*)\\sinto\\s", position, maskedSql)) {
                return COLUMN_NAME_REGION;
            } else if (isOffsetInPattern("\\sinto\\s([^;]*)\\s*(;|\\z)", position, maskedSql)) {
                return ASSIGNMENT_REGION;
            } else if (isOffsetInPattern("\\swhere\\s([^;]*)", position, maskedSql)) {
                return COLUMN_NAME_REGION | ASSIGNABLE_REGION;
            }
        }
        return type;
    }

    @Override
    protected List<Region> getRegionsFromMask(String maskedSql) {
        List<Region> regions = super.getRegionsFromMask(maskedSql);

        int len = maskedSql.length();
        if (regions.isEmpty()) {
            // Todavía no hay tabla: se añade una región vacía al final si ya se ha escrito la keyword,
            // i.e. "delete from |" o "delete |"
            if (isOffsetInPattern("\\s*delete\\s+from\\s(\\s*)", len, getSource())) {
                regions.add(new Region(UnitType.OTHER, len, 0));
            } else if (isOffsetInPattern("\\s*delete\\s(\\s*)", len, getSource())) {
                regions.add(new Region(UnitType.OTHER, len, 0));
            }
        }
        return regions;
    }
}
