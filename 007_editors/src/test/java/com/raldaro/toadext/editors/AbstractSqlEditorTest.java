package com.raldaro.toadext.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.core.parser.INamedUnit;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.PlSqlParser;
import com.raldaro.toadext.core.parser.filter.OffsetFilter;
import com.raldaro.toadext.plsqlviewer.pldoc.IPlDocResolver;
import com.raldaro.toadext.plsqlviewer.pldoc.UnitPlDocResolver;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.internal.editors.text.EditorsPlugin;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AbstractSqlEditorTest {

    private static final String BODY = "create or replace package body pkg is\n"
        + "  /** Adds one to the number. */\n"
        + "  function add_one(p in number) return number is\n"
        + "  begin\n"
        + "    return p + 1;\n"
        + "  end;\n"
        + "end;\n";

    private static Shell shell;

    @BeforeAll
    static void startEditors() throws Exception {
        shell = new Shell(Display.getDefault());
        Object key = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, key, key);
        try (InputStream in = new URL("jar:" + EditorsUI.class.getProtectionDomain().getCodeSource().getLocation() + "!/plugin.xml").openStream()) {
            registry.addContribution(in, ContributorFactorySimple.createContributor("org.eclipse.ui.editors"), false, "org.eclipse.ui.editors", null, key);
        }
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
        IPreferenceStore store = new PreferenceStore();
        new EditorsPlugin() {
            @Override
            public IPreferenceStore getPreferenceStore() {
                return store;
            }
        };
    }

    @AfterAll
    static void close() {
        shell.dispose();
    }

    @Test
    void outlineSelectionSelectsTheUnitInTheEditor() throws Exception {
        TestEditor editor = new TestEditor(BODY);
        IPlSqlUnit unit = editor.getPlSqlSourceViewer().getParser().findUnit(new OffsetFilter(BODY.indexOf("return p"), INamedUnit.class));

        IContentOutlinePage page = editor.getAdapter(IContentOutlinePage.class);
        ((ISelectionChangedListener) page).selectionChanged(new SelectionChangedEvent(page, new StructuredSelection(unit)));

        assertEquals(new Point(BODY.indexOf("add_one"), "add_one".length()), editor.getPlSqlSourceViewer().getSelectedRange());
    }

    @Test
    void plDocResolverGivesThePlDocOfTheUnitUnderTheCaret() throws Exception {
        TestEditor editor = new TestEditor(BODY);
        editor.getPlSqlSourceViewer().setSelectedRange(BODY.indexOf("add_one") + 2, 0);

        IPlDocResolver resolver = editor.getAdapter(IPlDocResolver.class);

        Field unit = UnitPlDocResolver.class.getDeclaredField("unit");
        unit.setAccessible(true);
        INamedUnit documented = (INamedUnit) unit.get(resolver);
        assertEquals("ADD_ONE", documented.getName());
        assertTrue(documented.getPlDoc().contains("Adds one to the number."), documented.getPlDoc());
    }

    /** An editor of the suite's base class on a source viewer of the given text, seen from the Outline view. */
    private static final class TestEditor extends AbstractSqlEditor {

        TestEditor(String text) throws Exception {
            SourceViewer viewer = new SourceViewer(shell, null, SWT.NONE);
            viewer.setDocument(new Document(text));
            PlSqlParser parser = new PlSqlParser();
            Object plSqlViewer = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IPlSqlSourceViewer.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getParser")) {
                        parser.parse(viewer.getDocument().get());
                        return parser;
                    }
                    if (!method.getDeclaringClass().isInstance(viewer)) {
                        return null;
                    }
                    try {
                        return method.invoke(viewer, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
            Field sourceViewer = AbstractTextEditor.class.getDeclaredField("fSourceViewer");
            sourceViewer.setAccessible(true);
            sourceViewer.set(this, plSqlViewer);
            setSite(stub(IEditorSite.class));
        }

        @Override
        protected void refreshToolbar() {
        }

        @SuppressWarnings("unchecked")
        private static <T> T stub(Class<T> type) {
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
                Class<?> result = method.getReturnType();
                if (method.getName().equals("getActivePart")) {
                    return new ContentOutline();
                }
                if (result == boolean.class) {
                    return false;
                }
                if (result == int.class) {
                    return 0;
                }
                return result.isInterface() ? stub(result) : null;
            });
        }
    }
}
