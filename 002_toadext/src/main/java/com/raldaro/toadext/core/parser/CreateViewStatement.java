package com.raldaro.toadext.core.parser;

import com.raldaro.toadext.util.Str;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a "create view" statement. <br>
 * This class is not thread safe.
 */
public class CreateViewStatement extends CreateStatement implements IDmlUnit {

    private static final Map<IType, Class<? extends Region>> classMap = new HashMap<IType, Class<? extends Region>>();

    private static final UnitFactory factory;

    static {
        // The view body is created as a UnitType.OTHER region, so the factory needs OTHER mapped
        // to PlSqlUnit, and the map must be filled before the factory is built from it.
        classMap.put(UnitType.OTHER, PlSqlUnit.class);
        factory = new UnitFactory(classMap);
    }

    private static final Pattern PATTERN_START = Pattern.compile("\\s+as\\s+", Pattern.CASE_INSENSITIVE);
    /**
     * The bare \z alternative lets find() always succeed, so a body with no trailing ";" or "/"
     * line still gets an end position.
     */
    private static final Pattern PATTERN_END = Pattern.compile("(\\s*;\\s*\\z)|(\\s*\n\\s*/\\s*\\z)|\\z",
            Pattern.CASE_INSENSITIVE);

    private List<IPlSqlUnit> units;
    private IPlSqlUnit dmlUnit;

    /**
     * Creates a new CreateViewStatement.
     * 
     * @param region
     *            the region to associate with this unit
     * @param source
     *            the source string
     */
    public CreateViewStatement(Region region, String source) {
        super(region, source);
    }

    @Override
    protected final String getRegEx() {
        return "create\\s+(or\\s+replace\\s+)?((no\\s+)?force\\s+)?view(\\s+|\\z)";
    }

    private Region getBody(String text) {
        Matcher startMatcher = PATTERN_START.matcher(text);
        if (startMatcher.find()) {
            Matcher endMatcher = PATTERN_END.matcher(text);
            // The result of find() is not checked because PATTERN_END always matches at least at
            // the end of the text.
            endMatcher.find();
            int offset = startMatcher.end();

            // The region offset is made script-relative, and its length leaves out the terminator.
            // For example, with "create view v as select 1 from dual;" the offset is 17 and the
            // length is 18.
            return new Region(UnitType.OTHER, offset + getOffset(), endMatcher.start() - offset);
        } else {
            // Without AS, the body is an empty region at the end of the text.
            return new Region(UnitType.OTHER, text.length(), 0);
        }
    }

    public List<IPlSqlUnit> getUnits() {
        if (units == null) {
            // Offsets found in the masked text are used directly as offsets into the source.
            Region bodyRegion = getBody(Str.mask(getSource(), PlSqlParser.PREPARE_FLAGS));
            units = Collections.singletonList((IPlSqlUnit) factory.createTypedUnit(this, bodyRegion));
        }
        return units;
    }

    @Override
    public IPlSqlUnit getDmlUnit() {
        if (dmlUnit == null) {
            // there is always exactly 1 unit contained in the view unit
            IPlSqlUnit body = getUnits().get(0);

            String text = Str.mask(body.getSource(), 451);

            // If the body starts with an opening bracket, the SELECT is
            // taken from inside it up to the matching closing bracket.
            // Otherwise the whole body is the SELECT unit.
            Matcher nameMatcher = Pattern.compile("^\\s*(\\(?)\\s*", Pattern.DOTALL)
                    .matcher(text);
            // The pattern can match the empty string at position 0, so find() always succeeds.
            nameMatcher.find();
            int startOffset = nameMatcher.end();
            int endOffset;
            if (nameMatcher.group().contains("(")) {
                // Group 1 starts at the opening bracket. If no closing bracket is found, the
                // SELECT runs to the end of the body.
                endOffset = Str.findClosingBracket(text, '(', ')', nameMatcher.start(1));
                if (endOffset == -1)
                    endOffset = text.length();
            } else {
                endOffset = text.length();
            }

            // The length stops before the closing bracket, so the bracket is not part of the
            // SELECT unit.
            Region selectRegion = new Region(UnitType.SELECT, startOffset + body.getOffset(), endOffset - startOffset);
            dmlUnit = new PlSqlUnit(this, selectRegion);
        }
        return dmlUnit;
    }
}
