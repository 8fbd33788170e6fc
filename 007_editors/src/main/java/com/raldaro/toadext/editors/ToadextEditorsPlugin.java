package com.raldaro.toadext.editors;

import com.raldaro.toadext.editors.prefs.ICodeAssistTemplateContextTypeConstants;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.templates.ContributionContextTypeRegistry;
import org.eclipse.ui.editors.text.templates.ContributionTemplateStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ToadextEditorsPlugin extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "com.raldaro.toadext.editors";

    public static final String SQL_EDITOR_ID = "com.raldaro.toadext.SqlEditor";

    public static final String PLSQL_EDITOR_ID = "com.raldaro.toadext.PlSqlEditor";

    private static final String CODE_ASSIST_TEMPLATES_KEY = "com.raldaro.toadext.preference.codeAssistTemplates";

    private static ToadextEditorsPlugin plugin;

    private ContributionContextTypeRegistry codeAssistContextTypeRegistry;

    private TemplateStore codeAssistTemplateStore;

    public ToadextEditorsPlugin() {
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static ToadextEditorsPlugin getDefault() {
        return plugin;
    }

    public synchronized ContextTypeRegistry getCodeAssistContextTypeRegistry() {
        if (codeAssistContextTypeRegistry == null) {
            codeAssistContextTypeRegistry = new ContributionContextTypeRegistry();
            codeAssistContextTypeRegistry.addContextType(ICodeAssistTemplateContextTypeConstants.CODE_ASSIST_CONTEXT);
        }
        return codeAssistContextTypeRegistry;
    }

    public synchronized TemplateStore getCodeAssistTemplateStore() {
        if (codeAssistTemplateStore == null) {
            codeAssistTemplateStore = new ContributionTemplateStore(getCodeAssistContextTypeRegistry(), getPreferenceStore(), CODE_ASSIST_TEMPLATES_KEY);
            try {
                codeAssistTemplateStore.load();
            } catch (IOException e) {
                getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, "Can't load the code assist templates", e));
            }
        }
        return codeAssistTemplateStore;
    }

    /**
     * Opens a SQL Worksheet on the input in the active page.
     */
    public static void openSqlEditor(IEditorInput input) {
        open(input, SQL_EDITOR_ID, true);
    }

    /**
     * Opens a PL/SQL editor on the input, or brings the one already open on it to the front.
     */
    public static IPlSqlEditor openPlSqlEditor(IEditorInput input, boolean activate) {
        return (IPlSqlEditor) open(input, PLSQL_EDITOR_ID, activate);
    }

    private static IEditorPart open(final IEditorInput input, final String editorId, final boolean activate) {
        final IEditorPart[] editor = new IEditorPart[1];
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    editor[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(input, editorId, activate);
                } catch (PartInitException e) {
                    plugin.getLog().log(e.getStatus());
                }
            }
        });
        return editor[0];
    }
}
