/*
 * Finds Oracle homes recorded in the Windows registry under subkeys whose names begin with KEY_.
 * The public method runs the scan against the real registry under two roots, SOFTWARE\ORACLE and
 * its Wow6432Node counterpart. The overload lists each root's subkeys, queries each matching one
 * and builds an OracleHome from its values.
 */
package com.raldaro.toadext.oracle.detectors;

import com.raldaro.toadext.oracle.reg.IWinRegistry;
import com.raldaro.toadext.oracle.reg.WinRegistry;
import com.raldaro.toadext.oracle.reg.WinRegistryKey;
import com.raldaro.toadext.oracle.tns.IOracleHome;
import com.raldaro.toadext.oracle.tns.OracleHome;

import java.util.ArrayList;
import java.util.List;

public class OracleV10 implements IOracleInstallationDetector {

    @Override
    public List<IOracleHome> getOracleHomes() {

        // Results from both roots are appended in this order, without any merging.
        return this.getOracleHomes(new WinRegistry(), "SOFTWARE\\ORACLE", "SOFTWARE\\Wow6432Node\\ORACLE");
    }

    /**
     * Package-visible so any IWinRegistry can be supplied; a root for which getKey returns null
     * adds nothing.
     */
    List<IOracleHome> getOracleHomes(IWinRegistry winRegistry, String... argRegSoftwarePaths) {
        List<IOracleHome> list = new ArrayList<IOracleHome>();

        for (String regSoftwarePath : argRegSoftwarePaths) {

            WinRegistryKey softwareKey = winRegistry.getKey(WinRegistry.RootKeys.HKEY_LOCAL_MACHINE, regSoftwarePath);
            if (softwareKey != null) {

                for (String keyName : softwareKey.getKeyNames()) {
                    if (keyName.startsWith("KEY_")) {

                        // A second query per subkey is needed because the parent listing yields
                        // only subkey names, not their values.
                        WinRegistryKey homeKey = winRegistry.getKey(WinRegistry.RootKeys.HKEY_LOCAL_MACHINE, regSoftwarePath + "\\" + keyName);
                        if (homeKey != null) {
                            OracleHome oracleHome = createOracleHome(homeKey);
                            // Homes without ORACLE_HOME_NAME or ORACLE_HOME are dropped; TNS_ADMIN
                            // may still be null.
                            if (oracleHome.getName() != null && oracleHome.getHomePath() != null) {
                                list.add(oracleHome);
                            }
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
