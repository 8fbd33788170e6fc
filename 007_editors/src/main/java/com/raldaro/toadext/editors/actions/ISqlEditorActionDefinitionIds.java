/*
 * Command identifiers for the PL/SQL editor's toggle-comment, open-declaration and quick-outline
 * commands.
 */
package com.raldaro.toadext.editors.actions;

/**
 * Action definition constants for PL/SQL Editor
 *
 */
public interface ISqlEditorActionDefinitionIds {

    public static final String TOGGLE_COMMENT = "toadext.command.plsql.TOGGLE_COMMENT";

    public static final String OPEN_DECLARATION = "toadext.command.plsql.OPEN_DECLARATION";

    public static final String QUICK_OUTLINE = "toadext.command.plsql.QUICK_OUTLINE";
}
