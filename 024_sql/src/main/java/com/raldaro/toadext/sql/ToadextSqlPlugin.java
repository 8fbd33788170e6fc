/*
 * A bundle activator that does no work on start or stop. Its ID is the symbolic name other code
 * uses to look up this bundle.
 */
package com.raldaro.toadext.sql;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class ToadextSqlPlugin implements BundleActivator {

    public static final String ID = "com.raldaro.toadext.sql";

    public void start(BundleContext context) throws Exception {
    }

    public void stop(BundleContext context) throws Exception {
    }
}
