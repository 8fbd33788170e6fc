package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.sql.SqlScript;

/**
 * Builds the script that renames an object, shown by the {@link RenameDialog}
 */
public interface IRenameAction
{
    SqlScript rename(String newName);
}
