/*
 * Finds Oracle homes listed under an ALL_HOMES key, which holds a HOME_COUNTER count, with
 * numbered keys HOME0, HOME1 and so on beside it. For each of two registry roots it reads the
 * counter, queries each numbered key and keeps homes that have both a name and a path. A counter
 * that fails to parse is logged rather than thrown.
 */
package com.raldaro.toadext.oracle.detectors;

import com.raldaro.toadext.oracle.reg.IWinRegistry;
import com.raldaro.toadext.oracle.reg.WinRegistry;
import com.raldaro.toadext.oracle.reg.WinRegistryKey;
import com.raldaro.toadext.oracle.tns.IOracleHome;
import com.raldaro.toadext.oracle.tns.OracleHome;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class OracleV9 implements IOracleInstallationDetector {

    private static final Logger logger = Logger.getLogger(OracleV9.class);
    
    @Override
    public List<IOracleHome> getOracleHomes() {

        return this.getOracleHomes(new WinRegistry(), "SOFTWARE\\ORACLE", "SOFTWARE\\Wow6432Node\\ORACLE");
    }

    List<IOracleHome> getOracleHomes(IWinRegistry winRegistry, String... argRegSoftwarePaths) {

        List<IOracleHome> list = new ArrayList<IOracleHome>();
        for (String argRegSoftwarePath : argRegSoftwarePaths) {

            final WinRegistryKey allHomesKey = winRegistry.getKey(WinRegistry.RootKeys.HKEY_LOCAL_MACHINE, argRegSoftwarePath + "\\ALL_HOMES");

            if (allHomesKey != null) {
                // Stays 0 when HOME_COUNTER is missing or not a number, since Integer.parseInt
                // throws NumberFormatException for null as well; that root then contributes
                // nothing.
                int homeCount = 0;

                try {
                    homeCount = Integer.parseInt(allHomesKey.getValue("HOME_COUNTER"));
                } catch (NumberFormatException e) {
                    logger.error("There is a problem parsing HOME_COUNTER", e);
                }

                // Example: HOME_COUNTER 2 under SOFTWARE\ORACLE queries SOFTWARE\ORACLE\HOME0 and
                // SOFTWARE\ORACLE\HOME1, which sit beside ALL_HOMES, not inside it.
                for (int i = 0; i < homeCount; i++) {

                    WinRegistryKey homeKey = winRegistry.getKey(WinRegistry.RootKeys.HKEY_LOCAL_MACHINE, argRegSoftwarePath + "\\HOME" + String.valueOf(i));

                    // A missing numbered key is skipped and the loop goes on to the next index.
                    if (homeKey != null) {
                        OracleHome oracleHome = createOracleHome(homeKey);
                        if (oracleHome.getName() != null && oracleHome.getHomePath() != null) {
                            list.add(oracleHome);
                        }
                    }

                }
            }
        }
        return list;

    }

    private OracleHome createOracleHome(WinRegistryKey homeKey) {

        String name = homeKey.getValue("ORACLE_HOME_NAME");
        String homePath = homeKey.getValue("ORACLE_HOME");
        String tnsPath = homeKey.getValue("TNS_ADMIN");
        return new OracleHome(name, homePath, tnsPath);
    }

}
