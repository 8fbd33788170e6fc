package com.raldaro.toadext.core.parser;

/**
 * This interface is for RegionDetector(s). Implement and set into your
 * state-machine to create custom units.
 *
 */
public interface IRegionDetector {

    /**
     * Returns the type of this RegionDetector.<br>
     * <br>
     * This method is called during construction of the parser, its
     * result must not depend on input.<br>
     * <br>
     * If you set the region detector to UNKNOWN, the SqlParser class
     * will be notified for each OPEN or CLOSE event. You may return
     * UNKNOWN all over if you do not use OPEN or CLOSE for
     * optimization. To distinguish between various events of the same
     * region detector, the method matches() returns an integer qualifier
     * to the offset found for the region.
     * 
     * @return the type or UNKNOWN
     */
    IType getType();

    /**
     * Tells whether the pattern specified by the region detector matches
     * the current text at the current position. Do not return the
     * matcher.region() since it is for internal use only.
     * 
     * @param text
     *            the text to be identified (beginning at position
     *            specified)
     * @param position
     *            the position to start the search at
     * @return the region found if the RegionDetector matches
     */
    Region matches(String text, int position);

}
