package com.raldaro.toadext.core.parser.dml;

import com.raldaro.toadext.core.parser.IType;
import com.raldaro.toadext.core.parser.PlSqlParser;
import com.raldaro.toadext.core.parser.Region;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class DmlParser implements IDmlParser {

    private static final Pattern SUB_SELECT_PATTERN = Pattern.compile("^\\s*(select\\s)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern UNION_PATTERN = Pattern.compile("\\s((union(\\s+all)?)|(intersect)|(minus))\\s*\\(?\\s*select\\s",
            Pattern.DOTALL);

    private String names;
    private Region[] regions;
    private String source;

    @Override
    public final void analyze(String sql) {
        source = sql;
        String maskedSql = maskSource(sql);
        StringBuilder result = new StringBuilder();

		/* El resto son los nombres... */
        List<Region> regionList = getRegionsFromMask(maskedSql);
        regions = regionList.toArray(new Region[regionList.size()]);
        for (Region reg : regions) {
            result.append(sql.substring(reg.getOffset(), reg.getOffset() + reg.getLength()));
            result.append(getRegionSeparator());
        }

        names = result.toString().trim().replaceAll("\\s{2,}", " ").replaceAll("\\s*,\\s*", ",");
        names = Str.rtrim(names, new StringBuilder(")").append(getRegionSeparator()).toString());
    }

    protected char getRegionSeparator() {
        return ' ';
    }

    protected abstract String maskSource(String sql);

    protected String getSource() {
        return source;
    }

    public String getTableNames() {
        return names;
    }

    Region[] getNameRegions() {
        return regions;
    }

    protected List<Region> getRegionsFromMask(String maskedSql) {
        List<Region> regions = new ArrayList<Region>();

        int len = maskedSql.length();
        for (int i = 0; i < len; i++) {
            if (maskedSql.charAt(i) != '\u0001') {
                String subs = null;
                int max = maskedSql.indexOf('\u0001', i);
                if (max == -1) {
                    subs = maskedSql.substring(i, len);
                    regions.add(new Region(UnitType.OTHER, i, subs.length()));
                    i = len;
                } else {
                    subs = maskedSql.substring(i, max).replaceFirst("[ \t]$", "");
                    regions.add(new Region(UnitType.OTHER, i, subs.length()));
                    i = max - 1;
                }
            }
        }

        return regions;
    }

    protected String getInitialMask(String sql) {
        return Str.mask(sql, 467);
    }

    protected final String maskTextInParenteses(String maskedSql) {
        int offset = 0;
        String result = maskedSql;
        while ((offset = result.indexOf('(')) != -1) {
            int closeIndex = Str.findClosingBracket(result, '(', ')', offset);
            if (closeIndex == -1) {
                closeIndex = result.length() - 1;
            }
            char[] mask = new char[closeIndex - offset + 1];
            StringBuilder sb = new StringBuilder(result);
            Arrays.fill(mask, '\u0001');
            sb.replace(offset, closeIndex + 1, new String(mask));
            result = sb.toString();
        }
        return result;
    }

    @Override
    public int getTypeAtOffset(int offset) {
        for (Region reg : getNameRegions()) {
            if (offset >= reg.getOffset() && offset <= reg.getOffset() + reg.getLength()) {
                return TABLE_NAME_REGION;
            }
        }
        return KEYWORD_REGION;
    }

    boolean isOffsetInPattern(String pattern, int position, String maskedSql) {
        Pattern pat = Pattern.compile(pattern, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher mat = pat.matcher(maskedSql);
        int prevIndex = 0;
        while (mat.find(prevIndex)) {
            int min = mat.start(1);
            int max = mat.end(1);
            if (position >= min && position <= max) {
                return true;
            }
            prevIndex = max;
        }
        return false;
    }

    @Override
    public List<Region> getDmlRegionsAtOffset(int offset) {
        List<Region> regions = new ArrayList<>(getAllDmlRegions());
        for (Iterator<Region> it = regions.iterator(); it.hasNext();) {
            Region reg = it.next();
            if (offset < reg.getOffset() || offset > reg.getOffset() + reg.getLength()) {
                it.remove();
            }
        }
        return regions;
    }

    @Override
    public final List<Region> getAllDmlRegions() {
        List<Region> regions = new ArrayList<Region>();
        int srcLength = getSource().length();
        regions.add(new Region(getType(), 0, srcLength));
        regions.addAll(getSubSelectRegions(0, srcLength));
        regions.addAll(getDmlSubRegions());

        // Remove and reinsert the unions.
        for (Region reg : new ArrayList<Region>(regions)) {
            List<Region> unions = splitUnions(reg);
            if (!unions.isEmpty()) {
                regions.remove(reg);
                regions.addAll(unions);
            }
        }

        Collections.sort(regions, new Comparator<Region>() {

            @Override
            public int compare(Region r1, Region r2) {
                int result = r1.getOffset() - r2.getOffset();
                return result == 0 ? r1.getLength() - r2.getLength() : result;
            }
        });
        return regions;
    }

    protected List<Region> getDmlSubRegions() {
        return Collections.emptyList();
    }

    private List<Region> splitUnions(Region reg) {
        List<Region> result = new ArrayList<Region>();
        int offset = reg.getOffset();
        String chunk = Str.mask(getSource().substring(offset, offset + reg.getLength()), PlSqlParser.PREPARE_FLAGS);
        Matcher matcher = UNION_PATTERN.matcher(chunk);
        int prevIndex = 0;
        if (matcher.find()) {
            do {
                result.add(new Region(UnitType.SELECT, prevIndex + offset, matcher.start() - prevIndex));
                // Next part starts at the "select " that closes the union match.
                prevIndex = matcher.end() - 7;
            } while (matcher.find(prevIndex));
            result.add(new Region(UnitType.SELECT, prevIndex + offset, chunk.length() - prevIndex));
        }
        return result;
    }

    protected abstract IType getType();

    protected final List<Region> getSubSelectRegions(int offset, int length) {
        List<Region> regions = new ArrayList<Region>();
        String chunk = Str.mask(getSource().substring(offset, offset + length), 451);
        int openIndex = 0;
        while ((openIndex = chunk.indexOf('(', openIndex)) != -1) {
            int closeIndex = Str.findClosingBracket(chunk, '(', ')', openIndex);
            if (closeIndex == -1) {
                closeIndex = chunk.length();
            }
            String subSelect = chunk.substring(openIndex + 1, closeIndex);
            Matcher matcher = SUB_SELECT_PATTERN.matcher(subSelect);
            if (matcher.find()) {
                regions.add(new Region(UnitType.SELECT, matcher.start(1) + openIndex + offset + 1, subSelect.length()
                        - matcher.start(1)));
                regions.addAll(getSubSelectRegions(openIndex + offset + 1, subSelect.length()));
            }
            openIndex = closeIndex + 1;
        }
        return regions;
    }
}
