package com.raldaro.toadext.core.parser.dml;

import com.raldaro.toadext.core.parser.IType;
import com.raldaro.toadext.core.parser.PlSqlParser;
import com.raldaro.toadext.core.parser.Region;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.util.Str;

import java.util.List;

public class UpdateParser extends DmlParser {

    @Override
    protected String maskSource(String sql) {
        String maskedSql = getInitialMask(sql);
        // update table|alias [after referencing clause] [[,table] join_condition]]... set ...
        // update table|[table_alias] [@dblink] set ( column[,column] ) = ( select_statement )
        maskedSql = Str.mask(maskedSql, "^\\s*update\\s{0,1}", "", '\u0001');

        // Enmascaramos los caracteres entre parentesis de los elementos posibles tras
        // "table".
        maskedSql = Str.mask(maskedSql, "\\x01*\\s*((table)|(subpartition)|(partition)|(only))\\s*\\(", "(", '\u0001');

        // Eliminamos los subqueries.
        maskedSql = Str.mask(maskedSql, "\\x01*\\s*\\(\\s*select\\s*.*", "", '\u0001');

        // Borrar la cláusula set.
        maskedSql = Str.mask(maskedSql, "\\s*\\bset((\\s{1,}.*)|$)", " ", '\u0001');

        maskedSql = maskTextInParenteses(maskedSql);
        return maskedSql;
    }

    @Override
    protected IType getType() {
        return UnitType.UPDATE;
    }

    @Override
    public int getTypeAtOffset(int position) {
        int type = super.getTypeAtOffset(position);
        String maskedSql = Str.mask(getSource(), PlSqlParser.PREPARE_FLAGS);

        for (String pattern : "\\s(returning)\\s#\\s(into)\\s#\\s(set)\\s#\\s(where)\\s".split("#")) {
            if (isOffsetInPattern(pattern, position, maskedSql)) {
                return IDmlParser.KEYWORD_REGION;
            }
        }
        if (type == KEYWORD_REGION) {
            if (isOffsetInPattern("\\sset\\s(\\s*[^;]*)\\s((where)|\\z)", position, maskedSql)) {
                return IDmlParser.COLUMN_NAME_REGION;
            } else if (isOffsetInPattern("\\sreturning\\s([^;]*)\\sinto\\s", position, maskedSql)) {
                return IDmlParser.COLUMN_NAME_REGION;
            } else if (isOffsetInPattern("\\sinto\\s([^;]*)\\s*(;|\\z)", position, maskedSql)) {
                return IDmlParser.ASSIGNMENT_REGION;
            } else if (isOffsetInPattern("\\swhere\\s(\\s*[^;]*)", position, maskedSql)) {
                return IDmlParser.COLUMN_NAME_REGION | IDmlParser.ASSIGNABLE_REGION;
            } else if (isOffsetInPattern("\\sset\\s(\\s*[^;]*)", position, maskedSql)) {
                return IDmlParser.COLUMN_NAME_REGION;
            }
        }
        return type;
    }

    @Override
    protected List<Region> getRegionsFromMask(String maskedSql) {
        List<Region> regions = super.getRegionsFromMask(maskedSql);

        int len = maskedSql.length();
        if (regions.isEmpty() && isOffsetInPattern("\\s*update\\s(\\s*)", len, getSource())) {
            regions.add(new Region(UnitType.OTHER, len, 0));
        }
        return regions;
    }
}
