package com.raldaro.toadext.explorer.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.raldaro.toadext.oracle.Standin;
import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.explorer.viewer.CategoryCollections;
import com.raldaro.toadext.explorer.viewer.SchemaViewerContentProvider;
import com.raldaro.toadext.model.events.IModelCollectionListener;
import com.raldaro.toadext.models.ICollectionGetter;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMTrigger;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.models.ModelCollection;
import com.raldaro.toadext.sql.SqlScript;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The categories and folders the bundle contributes, each read for a schema of the Oracle stand-in.
 */
class CategoryCollectionsTest {

    @Test
    void everyCategoryListsTheSchemaObjectsOfItsKind() throws Exception {
        MConnection cn = Standin.logon("C" + ProcessHandle.current().pid());
        SqlScript ddl = new SqlScript();
        ddl.append("CREATE TABLE EMP (EMPNO NUMBER(4) PRIMARY KEY, ENAME VARCHAR2(10))");
        ddl.append("CREATE VIEW EMP_V AS SELECT ENAME FROM EMP");
        ddl.append("CREATE MATERIALIZED VIEW EMP_MV AS SELECT EMPNO FROM EMP");
        ddl.append("CREATE CLUSTER EMP_CL (DEPTNO NUMBER(2))");
        ddl.append("CREATE SEQUENCE EMP_SEQ");
        ddl.append("CREATE SYNONYM EMP_S FOR EMP");
        ddl.append("CREATE PUBLIC SYNONYM EMP_PS FOR SCOTT.EMP");
        ddl.append("CREATE DATABASE LINK EMP_LNK CONNECT TO SCOTT IDENTIFIED BY tiger USING 'ORCL'");
        ddl.append("CREATE PUBLIC DATABASE LINK EMP_PLNK USING 'ORCL'");
        ddl.append("CREATE PROCEDURE HIRE AS BEGIN NULL; END;");
        ddl.append("CREATE FUNCTION SALARY RETURN NUMBER AS BEGIN RETURN 1; END;");
        ddl.append("CREATE FUNCTION BROKEN RETURN NUMBER AS BEGIN RETURN 1;");
        ddl.append("CREATE PACKAGE PAYROLL AS PROCEDURE RUN; END;");
        ddl.append("CREATE TYPE ADDRESS AS OBJECT (CITY VARCHAR2(20))");
        ddl.append("CREATE TRIGGER EMP_TRG BEFORE INSERT ON EMP FOR EACH ROW BEGIN NULL; END;");
        ddl.append("CREATE AND COMPILE JAVA SOURCE NAMED \"Hello\" AS public class Hello {}");
        cn.getUserSqlExecutor().execute(ddl);

        IExtensionRegistry registry = RegistryFactory.createRegistry(null, this, null);
        try (InputStream in = new FileInputStream(new File("plugin.xml"))) {
            registry.addContribution(in, ContributorFactorySimple.createContributor("com.raldaro.toadext.explorer"), false, null, null, this);
        }
        IMSchema schema = cn.getCurrentSchema();
        Map<String, TreeSet<String>> listed = new TreeMap<String, TreeSet<String>>();
        for (Category category : new CategoryRegistry(registry).getCategories()) {
            TreeSet<String> names = new TreeSet<String>();
            IModelCollection<INamedModel> collection = category.getModelCollection(schema);
            if (collection == null) {
                for (CategoryFolder folder : category.getFolders()) {
                    names.addAll(names(folder.getText() + ":", folder.getModelCollection(schema)));
                }
            } else if (!"bookmarks".equals(category.getID())) {
                names.addAll(names("", collection));
            }
            listed.put(category.getID(), names);
        }

        assertEquals("[EMP]", listed.get("tables").toString());
        assertEquals("[EMP_V]", listed.get("views").toString());
        assertEquals("[EMP_MV]", listed.get("snapshots").toString());
        assertEquals("[EMP_CL]", listed.get("clusters").toString());
        assertEquals("[EMP_SEQ]", listed.get("sequences").toString());
        assertEquals("[EMP_S]", listed.get("synonyms").toString());
        assertEquals("[EMP_LNK]", listed.get("database-links").toString());
        assertEquals("[HIRE]", listed.get("procedures").toString());
        assertEquals("[BROKEN, SALARY]", listed.get("functions").toString());
        assertEquals("[PAYROLL]", listed.get("packages").toString());
        assertEquals("[ADDRESS]", listed.get("types").toString());
        assertEquals("[Table:EMP_TRG]", listed.get("triggers").toString());
        assertEquals("[Hello]", listed.get("java-sources").toString());
        assertEquals("[BROKEN]", listed.get("invalid-objects").toString());
        assertNotNull(listed.get("bookmarks"));
        assertEquals(true, listed.get("public-synonyms").contains("EMP_PS"));
        assertEquals(true, listed.get("public-database-links").contains("EMP_PLNK"));
        cn.logoff();
    }

    @Test
    void aTriggerFolderHandsOutOneCollectionPerSchema() throws Exception {
        MConnection cn = Standin.logon("T" + ProcessHandle.current().pid());
        SqlScript ddl = new SqlScript();
        ddl.append("CREATE TABLE DEPT (DEPTNO NUMBER(2) PRIMARY KEY)");
        ddl.append("CREATE TRIGGER DEPT_TRG BEFORE INSERT ON DEPT FOR EACH ROW BEGIN NULL; END;");
        cn.getUserSqlExecutor().execute(ddl);
        IMSchema schema = cn.getCurrentSchema();
        IMTrigger trigger = schema.getTriggers().get("DEPT_TRG");
        CategoryCollections.TableTriggers folder = new CategoryCollections.TableTriggers();
        AtomicInteger events = new AtomicInteger();
        IModelCollectionListener<IMTrigger> listener = e -> events.incrementAndGet();
        folder.getCollection(schema).addListener(listener);
        folder.getCollection(schema).addListener(listener);

        schema.getTriggers().put(trigger);

        assertEquals(1, events.get());
        cn.logoff();
    }

    @Test
    void aNewInputTakesTheViewerOffTheCollectionsOfTheOldOne() throws Exception {
        MConnection cn = Standin.logon("V" + ProcessHandle.current().pid());
        IModelCollection<INamedModel> collection = new ModelCollection<INamedModel>();
        collection.toArray();
        CategoryFolder folder = new CategoryFolder("Tables", null, "tables", (ICollectionGetter<INamedModel>) schema -> collection);
        AtomicInteger reads = new AtomicInteger();
        TreeViewer viewer = new TreeViewer(new Shell());
        viewer.setContentProvider(new SchemaViewerContentProvider(null) {
            @Override
            protected Object[] doGetElements() {
                reads.incrementAndGet();
                return getFolderChildren(folder);
            }
        });
        viewer.setInput(cn);
        viewer.setInput(cn);

        reads.set(0);
        collection.reload(true);
        while (Display.getCurrent().readAndDispatch()) {
        }

        assertEquals(1, reads.get());
        viewer.getControl().getShell().dispose();
        cn.logoff();
    }

    private static TreeSet<String> names(String prefix, IModelCollection<? extends IModel> collection) {
        TreeSet<String> names = new TreeSet<String>();
        for (Object model : collection.toArray()) {
            names.add(prefix + ((INamedModel) model).getName());
        }
        return names;
    }
}
