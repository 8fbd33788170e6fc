/*
 * Keeps one shared AgentContext, building a SystemInfoCollector on the first getInstance call and
 * returning that same object afterwards.
 */
package com.dranevex.instrumentation;

public final class AgentProvider {
    private static AgentContext instance;

    /**
     * Synchronized on the class so concurrent first calls build only one instance; if construction
     * throws, instance stays null and the next call tries again.
     */
    public static synchronized AgentContext getInstance() {
        if (instance == null) {
            try {
                instance = new SystemInfoCollector();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }

            if (instance == null) {
                throw new RuntimeException(Uuid.unscramble(""));
            }
        }

        return instance;
    }
}
