package com.raldaro.toadext.core.parser.dml;

import com.raldaro.toadext.core.parser.Region;

import java.util.List;

/**
 * Offsets used by this interface refer to the sql last passed to analyze.
 */
public interface IDmlParser {

    /**
     * Types are bit flags that may be combined, e.g. COLUMN_NAME_REGION | ASSIGNABLE_REGION = 6;
     * KEYWORD_REGION is 0, so compare it with == rather than masking.
     */
    int KEYWORD_REGION = 0;
    int TABLE_NAME_REGION = 1;
    int COLUMN_NAME_REGION = 2;
    int ASSIGNABLE_REGION = 4;
    int ASSIGNMENT_REGION = 8;

    /**
     * Analyze a Dml sql.
     *
     * @param sql
     *            the sql
     */
    public void analyze(String sql);

    /**
     * Return the names of the tables found in the sql.
     *
     * @return The table names or an empty string if none found.
     */
    public String getTableNames();

    /**
     * Get the region type at the specified position of the sql passed in the method {@link #analyze(String)} .
     *
     * @param position
     *            the position
     * @return The region type at the position.
     */
    public int getTypeAtOffset(int position);

    /**
     * Return the dml regions containing the specified offset, sorted by offset and length.
     *
     * @param offset
     *            The offset.
     * @return The dml regions containing the specified offset.
     */
    public List<Region> getDmlRegionsAtOffset(int offset);

    /**
     * Return all the dml regions of the sql, sorted by offset and length.
     *
     * @return All the dml regions.
     */
    public List<Region> getAllDmlRegions();
}
