package com.raldaro.toadext.oracle;

import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.models.Origin;
import com.raldaro.toadext.oracle.sql.OracleAdapter;
import com.raldaro.toadext.services.IConnectionStore;
import com.raldaro.toadext.services.impl.ConnectionService;
import com.raldaro.toadext.sql.IDatePatternProvider;
import com.raldaro.toadext.sql.ToadextSqlPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * A connection to the Oracle stand-in, made the way the workbench makes one, in a bare OSGi framework that holds
 * the sql bundle (by name only) with the date pattern service the IDE registers.
 */
public final class Standin {

    private static boolean started;

    private Standin() {
    }

    public static MConnection connection() throws Exception {
        start();
        return new MConnection(new OracleAdapter(), null, null, Origin.DEFAULT);
    }

    public static MConnection logon(String sid) throws Exception {
        MConnection cn = connection();
        cn.getProperties().setProperty("host", "localhost");
        cn.getProperties().setProperty("port", "1521");
        cn.getProperties().setProperty("sid", sid);
        cn.setUserName("scott");
        cn.setPassword("tiger");
        cn.setDisplayName("scott@" + sid);
        new ConnectionService(Collections.<IConnectionStore>emptyList()).addConnection(cn);
        cn.logon();
        return cn;
    }

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
            Constants.FRAMEWORK_STORAGE, new File("target/osgi").getAbsolutePath(),
            Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        InternalPlatform.getDefault().start(framework.getBundleContext());
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, ToadextSqlPlugin.ID);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, manifest).close();
        Bundle sql = framework.getBundleContext().installBundle(ToadextSqlPlugin.ID, new ByteArrayInputStream(jar.toByteArray()));
        sql.start();
        sql.getBundleContext().registerService(IDatePatternProvider.class.getName(), new IDatePatternProvider() {
            public String getOutputPattern() {
                return "";
            }

            public String[] getInputPatterns() {
                return null;
            }
        }, null);
    }
}
