/*
 * Reads a registry key by running the Windows reg query command and passing its captured text
 * output to WinRegistryKey for parsing. A background thread drains the process output while the
 * caller waits for the process to finish.
 */
package com.raldaro.toadext.oracle.reg;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.MessageFormat;

public class WinRegistry implements IWinRegistry{
    /**
     * Example: HKEY_LOCAL_MACHINE with SOFTWARE\ORACLE gives reg query
     * "HKEY_LOCAL_MACHINE\SOFTWARE\ORACLE", using the enum constant's name.
     */
    private static final String REGQUERY_CMD = "reg query \"{0}\\{1}\"";

    public enum RootKeys { HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE }

    /**
     * Synchronized, so concurrent callers run one query at a time; empty output returns null, and
     * I/O or interrupt failures become an unchecked WinRegistryException.
     */
    public synchronized WinRegistryKey getKey(RootKeys rootKey, String path) {
        String command = MessageFormat.format(REGQUERY_CMD, rootKey, path);

        try {
            Process process = Runtime.getRuntime().exec(command);
            StreamReader reader = new StreamReader(process.getInputStream());
            // Reading starts before waitFor so that large output cannot fill the pipe and stall
            // the process.
            reader.start();
            process.waitFor();
            // Joining ensures all output has been copied before getData is read.
            reader.join();

            String data = reader.getData();
            return data.length() == 0 ? null : new WinRegistryKey(data);
        }
        catch (IOException e) {
            throw new WinRegistryException("error while executing command: " + command, e);
        }
        catch (InterruptedException e) {
            throw new WinRegistryException("error while executing command: " + command, e);
        }

    }

    private static class StreamReader extends Thread {
        private final InputStream stream;
        private final StringWriter writer = new StringWriter();

        public StreamReader(InputStream stream) {
            this.stream = stream;
        }

        @Override
        public void run() {
            try {
                int c = -1;
                InputStreamReader in = new InputStreamReader(stream);

                // Copies character by character until end of stream, which arrives once the
                // process closes its output.
                while ((c = in.read()) != -1) {
                    writer.write(c);
                }
            }
            catch (IOException e) {
                // ignore
            }
        }

        public String getData() {
            return writer.toString();
        }
    }

}
