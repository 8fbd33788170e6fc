package com.raldaro.toadext.history.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.history.SqlHistoryItem;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.models.Origin;
import com.raldaro.toadext.oracle.sql.OracleAdapter;
import com.raldaro.toadext.services.IConnectionStore;
import com.raldaro.toadext.services.impl.ConnectionService;
import com.raldaro.toadext.sql.IDatePatternProvider;
import com.raldaro.toadext.sql.ISqlCommand;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.ToadextSqlPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.internal.runtime.DataArea;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.internal.runtime.MetaDataKeeper;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

class SqlHistoryServiceTest {

    private static final File STATE = new File("target/state");

    private static Bundle historyBundle;
    private static ConnectionService connections;
    private static MConnection cn;

    private static Bundle install(BundleContext context, String name) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, name);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, manifest).close();
        Bundle bundle = context.installBundle(name, new ByteArrayInputStream(jar.toByteArray()));
        bundle.start();
        return bundle;
    }

    @BeforeAll
    static void logon() throws Exception {
        File target = new File("target").getAbsoluteFile();
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
            Constants.FRAMEWORK_STORAGE, new File(target, "osgi").getPath(),
            Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        InternalPlatform.getDefault().start(framework.getBundleContext());
        Field metaArea = MetaDataKeeper.class.getDeclaredField("metaArea");
        metaArea.setAccessible(true);
        metaArea.set(null, new DataArea() {
            @Override
            public IPath getStateLocation(Bundle bundle) {
                return new Path(STATE.getAbsolutePath()).append(bundle.getSymbolicName());
            }
        });
        Bundle sql = install(framework.getBundleContext(), ToadextSqlPlugin.ID);
        sql.getBundleContext().registerService(IDatePatternProvider.class.getName(), new IDatePatternProvider() {
            public String getOutputPattern() {
                return "";
            }

            public String[] getInputPatterns() {
                return null;
            }
        }, null);
        historyBundle = install(framework.getBundleContext(), "com.raldaro.toadext.history");

        cn = new MConnection(new OracleAdapter(), null, null, Origin.DEFAULT);
        cn.getProperties().setProperty("host", "localhost");
        cn.getProperties().setProperty("port", "1521");
        cn.getProperties().setProperty("sid", "HISTORY");
        cn.setUserName("scott");
        cn.setPassword("tiger");
        cn.setDisplayName("scott@HISTORY");
        connections = new ConnectionService(Collections.<IConnectionStore>emptyList());
        connections.addConnection(cn);
        cn.logon();
        cn.getUserSqlExecutor().setRunner((executor, runnable) -> {
            try {
                runnable.run(executor);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterAll
    static void logoff() {
        cn.logoff();
    }

    private static SqlHistoryService startService() {
        SqlHistoryService service = new SqlHistoryService();
        service.setConnectionService(connections);
        service.setPersistenceManager(new SqlHistoryPersistenceManager(historyBundle));
        service.schedule();
        return service;
    }

    private static void runAsUser(String source) {
        SqlCommand command = new SqlCommand(source);
        command.setLogLevel(ISqlCommand.LogLevel.USER);
        SqlRunnable.run(cn.getUserSqlExecutor(), command);
        command.close();
    }

    private static SqlHistoryItem find(List<SqlHistoryItem> items, String source) {
        for (SqlHistoryItem item : items) {
            if (item.getSqlSource().equals(source)) {
                return item;
            }
        }
        return null;
    }

    @Test
    void executedStatementsSurviveARestart() throws Exception {
        File file = new File(new File(STATE, "com.raldaro.toadext.history"), "sqlHistory.dat");
        file.delete();
        SqlHistoryService service = startService();
        runAsUser("SELECT 1 FROM DUAL");
        runAsUser("SELECT 1   FROM DUAL");
        runAsUser("SELECT * FROM NO_SUCH_TABLE");
        for (int i = 0; i < 100 && !(file.exists() && find(service.getItems(), "SELECT * FROM NO_SUCH_TABLE") != null); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        service.cancel();
        service.join();

        SqlHistoryService restarted = startService();
        List<SqlHistoryItem> items = restarted.getItems();
        for (int i = 0; i < 100 && items.isEmpty(); i++) {
            Thread.sleep(100);
            items = restarted.getItems();
        }
        restarted.cancel();

        assertEquals(2, items.size(), items.toString());
        SqlHistoryItem query = find(items, "SELECT 1   FROM DUAL");
        assertEquals(SqlHistoryItem.SUCCEEDS, query.getStatus());
        assertEquals(2, query.getExecutions());
        assertEquals(SqlHistoryItem.FAILED, find(items, "SELECT * FROM NO_SUCH_TABLE").getStatus());
        assertTrue(query.getUUID().equals(cn.getUUID()));
    }
}
