/*
 * Parses reg query text into the subkey names and value entries of a single key.
 */
package com.raldaro.toadext.oracle.reg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WinRegistryKey {

    private final List<String> keys = new ArrayList<String>();
    private final Map<String, String> values = new HashMap<String, String>();
    private final String data;

    public WinRegistryKey(String data) {
        this.data = data;
        parse();
    }

    private void parse() {
        // The first plain line names the queried key itself and is skipped; later plain lines are
        // subkeys.
        boolean ignoreLine = true;
        // Splitting on either \r or \n turns CRLF endings into blank lines, which are skipped
        // below.
        for (String line : data.split("\\n|\\r")) {
            // A line of word characters followed by a colon, such as an error message, ends
            // parsing and keeps whatever was already collected.
            if (line.matches("\\w{1,}:.*")) {
                return; // we probably got Error: ...
            }
            else if (line.startsWith(" ") && !ignoreLine) {
                addValue(line);
            }
            else if (line.startsWith("!") || line.length() == 0) {
                continue;
            }
            else if (ignoreLine) {
                ignoreLine = false;
            }
            else {
                addKey(line);
            }
        }
    }

    private void addKey(String line) {
        String[] keySplit = line.split("\\\\");
        // Keeps only the last path segment, so HKEY_LOCAL_MACHINE\SOFTWARE\ORACLE\KEY_X gives
        // KEY_X.
        keys.add(keySplit[keySplit.length - 1]);
    }

    private void addValue(String line) {
        // Example: ORACLE_HOME, REG_SZ and C:\oracle separated by four spaces split into three
        // parts, mapping ORACLE_HOME to C:\oracle; with only name and type the value is null.
        String[] valueSplit = line.trim().split("\\t| {4}");
        if (valueSplit.length > 2) {
            values.put(valueSplit[0], valueSplit[valueSplit.length - 1]);
        }
        else {
            values.put(valueSplit[0], null);
        }
    }

    String getData() {
        return data;
    }

    public List<String> getKeyNames() {
        return Collections.unmodifiableList(keys);
    }

    public Map<String, String> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public String getValue(String name) {
        return values.get(name);
    }

}
