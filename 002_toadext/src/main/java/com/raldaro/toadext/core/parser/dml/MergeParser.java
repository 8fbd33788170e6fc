package com.raldaro.toadext.core.parser.dml;

import com.raldaro.toadext.core.parser.IType;
import com.raldaro.toadext.core.parser.Region;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.util.Str;

import java.util.List;

public class MergeParser extends DmlParser {

    @Override
    protected String maskSource(String sql) {
        String maskedSql = getInitialMask(sql);
        maskedSql = Str.mask(maskedSql, "^\\s*merge(\\s+into)?\\s?", "", '\u0001');
        maskedSql = Str.mask(maskedSql, "\\susing.*", "", '\u0001');
        return maskedSql;
    }

    @Override
    protected IType getType() {
        return UnitType.MERGE;
    }

    @Override
    protected List<Region> getRegionsFromMask(String maskedSql) {
        List<Region> regions = super.getRegionsFromMask(maskedSql);

        int len = maskedSql.length();
        if (regions.isEmpty() && isOffsetInPattern("\\s*merge\\s+into\\s(\\s*)", len, getSource())) {
            regions.add(new Region(UnitType.OTHER, len, 0));
        }

        return regions;
    }
}
