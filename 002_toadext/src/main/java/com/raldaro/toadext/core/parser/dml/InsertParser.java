package com.raldaro.toadext.core.parser.dml;

import com.raldaro.toadext.core.parser.IType;
import com.raldaro.toadext.core.parser.PlSqlParser;
import com.raldaro.toadext.core.parser.Region;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InsertParser extends DmlParser {

    @Override
    protected String maskSource(String sql) {
        String maskedSql = getInitialMask(sql);
        // Insert [into] table[@dblink] [subpartition | partition
        // [ (partition[:subpartition] [,partition[:subpartition])... | (:offset | :partition_number | :partition_name ])].
        maskedSql = Str.mask(maskedSql, "^\\s*insert\\s*(into)?\\s{0,1}", "", '\u0001');
        maskedSql = Str.mask(maskedSql, "\\s*\\b((values)|(table))\\s*\\(.*", " ", '\u0001');
        maskedSql = Str.mask(maskedSql, "\\sselect\\s+.*", " ", '\u0001');
        maskedSql = maskTextInParenteses(maskedSql);
        maskedSql = Str.mask(maskedSql, "\\x01+\\s*((all)|(first)|(when))\\s*.*", "", '\u0001');

        return maskedSql;
    }

    @Override
    public int getTypeAtOffset(int position) {
        int type = super.getTypeAtOffset(position);
        String maskedSql = Str.mask(getSource(), PlSqlParser.PREPARE_FLAGS);

        for (String pattern : "\\s(values\\s*)\\(".split("#")) {
            if (isOffsetInPattern(pattern, position, maskedSql)) {
                return IDmlParser.KEYWORD_REGION;
            }
        }

        if (type == KEYWORD_REGION) {
            if (isOffsetInPattern("\\svalues\\s*\\((.*)\\)", position, maskedSql)
                    || isOffsetInPattern("\\svalues\\s*\\((\\s*)", position, maskedSql)) {
                return IDmlParser.ASSIGNABLE_REGION;
            } else {
                Region[] names = getNameRegions();
                if (names.length > 0) {
                    if (isOffsetInPattern("\\s\\((\\s*)\\)", position, maskedSql)) {
                        return IDmlParser.COLUMN_NAME_REGION;
                    } else if (isOffsetInPattern("\\sreturning\\s([^;]*)\\sinto\\s", position, maskedSql)) {
                        return IDmlParser.COLUMN_NAME_REGION;
                    } else if (position > names[0].getOffset()) {
                        if (isOffsetInPattern("\\sinto\\s.*\\sinto\\s([^;]*)\\s*(;|\\z)", position, maskedSql)) {
                            return IDmlParser.ASSIGNMENT_REGION;
                        }
                    }
                }
            }
        }
        return type;
    }

    @Override
    protected List<Region> getDmlSubRegions() {
        List<Region> result = new ArrayList<>();
        String maskedSql = Str.mask(getSource(), PlSqlParser.PREPARE_FLAGS);
        Pattern pat = Pattern.compile("\\s(select\\s[^;]*);?", Pattern.DOTALL);
        Matcher mat = pat.matcher(maskedSql);
        if (mat.find()) {
            result.add(new Region(UnitType.SELECT, mat.start(1), mat.group(1).length()));
        }
        return result;
    }

    @Override
    protected IType getType() {
        return UnitType.INSERT;
    }

    @Override
    protected List<Region> getRegionsFromMask(String maskedSql) {
        List<Region> regions = super.getRegionsFromMask(maskedSql);

        int len = maskedSql.length();
        if (regions.isEmpty() && isOffsetInPattern("\\s*insert\\s+into\\s(\\s*)", len, getSource())) {
            regions.add(new Region(UnitType.OTHER, len, 0));
        }
        return regions;
    }
}
