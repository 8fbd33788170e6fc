/*
 * Read-only view of one installed application's version and paths.
 */
package com.raldaro.toadext.integration;

public interface IApplication {
    /**
     * Shared placeholder whose getters all return "". ApplicationRegistry returns it when nothing
     * matches, so callers need no null check.
     */
    IApplication NOT_FOUND = new IApplication() {
        public String getVersion() {
            return "";
        }

        public String getUserFilePath() {
            return "";
        }

        public String getDataPath() {
            return "";
        }

        public String getApplicationPath() {
            return "";
        }
    };

    String getVersion();

    String getApplicationPath();

    String getDataPath();

    String getUserFilePath();

}
