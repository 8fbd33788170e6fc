package com.raldaro.toadext.editors.actions;

/**
 * Action constants for PL/SQL Editor
 *
 */
public interface ISqlEditorActionConstants {

    /**
     * The resource bundle name.
     */
    public static String BUNDLE_NAME = "com.raldaro.toadext.editors.actions.actions";

    /** Action definition id of the edit content assist action */
    public static final String CONTENT_ASSIST = "toadext.action.contentAssist";

    /**
     * Action id under which the editor registers this action. The matching command id is the
     * same-named constant in ISqlEditorActionDefinitionIds.
     */
    public static final String TOGGLE_COMMENT = "com.raldaro.toadext.actions.TOGGLE_COMMENT";

    public static final String OPEN_DECLARATION = "com.raldaro.toadext.actions.OPEN_DECLARATION";

    public static final String QUICK_OUTLINE = "com.raldaro.toadext.actions.QUICK_OUTLINE";
}
