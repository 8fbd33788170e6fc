/*
 * Enumerates the outcomes of a comparison, each carrying a lowercase string form returned by
 * getString.
 */
package com.raldaro.toadext.project;

public enum CompareStatus {

    CURRENT("current"), MISSING("missing"), MODIFIED("modified"), UNKNOWN("unknown"), NOT_COMPARED("not_compared");

    private final String str;

    private CompareStatus(String str) {
        this.str = str;
    }

    public String getString() {
        return str;
    }
}
