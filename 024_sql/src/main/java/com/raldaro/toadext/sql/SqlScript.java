/*
 * An ordered list of SQL commands plus a set of named options, which can be rendered back into a
 * single script text. Commands are joined in insertion order, and options only answer whether they
 * are selected.
 */
package com.raldaro.toadext.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlScript implements ISqlScript {

    private final List<ISqlCommand> commands = new ArrayList<ISqlCommand>();

    private final Map<String, SqlScriptOption> options = new HashMap<String, SqlScriptOption>();

    public String getSource() {
        if (commands.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (ISqlCommand command : commands) {
            sb.append(command.getSource());
            sb.append(command.getTerminator());
            sb.append("\n\n");
        }
        // This drops the final blank-line separator. For example, two commands A and B, each with
        // the terminator ;, give "A;\n\nB;". The method returns early on an empty list because
        // there would be nothing to trim.
        sb.setLength(sb.length() - 2);
        return sb.toString();
    }

    public void append(String text) {
        commands.add(new SqlCommand(text));
    }

    public void append(SqlCommand command) {
        commands.add(command);
    }

    public void append(SqlScript script) {
        // Only the other script's commands are added; its options are not copied.
        commands.addAll(script.getCommands());
    }

    public List<ISqlCommand> getCommands() {
        return Collections.unmodifiableList(commands);
    }

    public int size() {
        return commands.size();
    }

    public void clear() {
        commands.clear();
    }

    public void addOption(SqlScriptOption option) {
        // Options are keyed by name, so a second option with the same name replaces the first.
        options.put(option.getName(), option);
    }

    public boolean isOptionSelected(String name) {
        SqlScriptOption option = options.get(name);
        // An option name that was never added reads as not selected.
        return option == null ? false : option.isSelected();
    }
}
