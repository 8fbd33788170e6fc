/*
 * Finds Oracle homes by reading an oratab file, taking a name and path from each non-blank,
 * non-comment line, then adding the ORACLE_HOME environment value if its path is not already
 * listed. Results collect in one list field that is never cleared, so each call on the same
 * instance appends to the list it returned before.
 */
package com.raldaro.toadext.oracle.detector;

import com.raldaro.toadext.oracle.detectors.IOracleInstallationDetector;
import com.raldaro.toadext.oracle.tns.IOracleHome;
import com.raldaro.toadext.oracle.tns.OracleHome;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.util.SafeRunnable;

@SuppressWarnings({
        "restriction", "unused"
})
public class OracleV10 implements IOracleInstallationDetector {

    private final List<IOracleHome> homes = new ArrayList<IOracleHome>();
    File file = null;

    public List<IOracleHome> getOracleHomes() {

        // The second location is read only when /etc/oratab does not exist.
        file = new File("/etc/oratab");
        if (!file.exists())
            file = new File("/var/opt/oracle/oratab");
        return this.getOracleHomes(file);

    }

    public List<IOracleHome> getOracleHomes(final File file) {

        if (file.exists()) {

            // SafeRunnable catches exceptions thrown inside run, so a read error does not
            // propagate and homes added before it stay in the list.
            SafeRunnable.run(new SafeRunnable() {

                @Override
                public void run() throws Exception {

                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    String line = null;
                    while ((line = reader.readLine()) != null) {

                        if ((line.length() == 0) || line.startsWith("#")) {

                            continue;

                        }
                        // Build Oracle Home, regardless if directory is valid or not
                        OracleHome home = createOracleHome(line);
                        // Only add Oracle homes with a defined path and name
                        if ((home.getHomePath() != null) && (home.getName() != null))
                            homes.add(home);
                    }

                    reader.close();

                }

            });

        }

        addOracleHomeEnv();

        return homes;

    }

    // Adds the home from the ORACLE_HOME environment variable unless it is already listed
    private void addOracleHomeEnv() {

        if (System.getenv("ORACLE_HOME") != null) {
            String envHome = System.getenv("ORACLE_HOME");
            boolean found = false;
            for (IOracleHome home : homes) {
                // Paths are compared as exact strings, so a trailing slash makes them differ.
                found |= home.getHomePath().equals(envHome);
            }

            if (!found) {

                // The name is the text after the last slash, so "/u01/app/db1" gives "db1".
                homes.add(new OracleHome(envHome.substring(envHome.lastIndexOf("/") + 1), envHome, null));

            }

        }

    }

    private OracleHome createOracleHome(String line) {

        return new OracleHome(getHomeName(line), getOracleHome(line), null);

    }

    String getHomeName(String line) {

        // For "ORCL:/u01/app/db1:N" this takes the text between the last slash and the last colon,
        // giving "db1". A line without a slash or a colon gives null.
        int start = line.lastIndexOf("/") + 1;
        int stop = line.lastIndexOf(":");

        if ((start > 0) && (stop > 0)) return line.substring(start, stop);

        return null;

    }

    String getOracleHome(String line) {

        // For the same line this takes the text from just after the first colon up to the last
        // colon, giving "/u01/app/db1".
        int start = line.indexOf(":") + 1;
        int stop = line.lastIndexOf(":");

        if ((start > 0) && (stop > 0)) return line.substring(start, stop);

        return null;

    }

}
