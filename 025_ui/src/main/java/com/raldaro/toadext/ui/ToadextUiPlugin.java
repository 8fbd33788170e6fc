/*
 * Acts as the UI plugin's activator and singleton, giving access to its image registry, icons,
 * shell and PL/SQL templates. start launches InternalThread with the participation preference and
 * runs the standard start. It then builds the context type registry before the template store,
 * which needs it. IconFactory fills the image registry the first time it is requested.
 */
package com.raldaro.toadext.ui;

import com.raldaro.toadext.prefs.ToadextPreferences;
import com.raldaro.toadext.ris.InternalThread;

import java.io.IOException;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.templates.ContributionContextTypeRegistry;
import org.eclipse.ui.editors.text.templates.ContributionTemplateStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ToadextUiPlugin extends AbstractUIPlugin {

  private static ToadextUiPlugin plugin;

  public final static String PLUGIN_ID = "com.raldaro.toadext.ui";

  /**
   * Preference key under which the template store keeps user-edited templates.
   */
  private static final String TEMPLATES_KEY = "com.raldaro.toadext.preference.templates"; //$NON-NLS-1$
  private TemplateStore templateStore;
  private ContributionContextTypeRegistry contextTypeRegistry;

  public ToadextUiPlugin() {
    // The constructor sets the singleton and stop clears it, so getDefault returns null after
    // stop.
    plugin = this;
  }

  @Override
  public void start(final BundleContext context) throws Exception {
    InternalThread.launch(ToadextPreferences.isParticipating(), getClass());
    super.start(context);
    createContextTypeRegistry();
    createTemplateStore();
  }

  @Override
  protected void initializeImageRegistry(final ImageRegistry reg) {
    // reg is unused: IconFactory fetches the registry again through getDefault, which yields this
    // same registry because AbstractUIPlugin stores it before calling this method.
    IconFactory.loadBundleImages(getBundle());
  }

  @Override
  public void stop(final BundleContext context) throws Exception {
    plugin = null;
    super.stop(context);
  }

  public static ToadextUiPlugin getDefault() {
    return plugin;
  }

  /**
   * Reads the gif called name from icons/enabled or icons/disabled and falls back to the
   * missing-image placeholder, so callers never receive null.
   */
  public static ImageDescriptor getIcon(final String name, final boolean enabled) {
    ImageDescriptor icon = AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID,
        "icons/" + (enabled ? "enabled/" : "disabled/") + name + ".gif");
    return icon == null ?
        ImageDescriptor.getMissingImageDescriptor() :
        icon;
  }

  public static Shell getShell() {
    // Assumes an active workbench window; without one the call chain fails.
    return plugin.getWorkbench().getActiveWorkbenchWindow().getShell();
  }

  public TemplateStore getTemplateStore() {
    return templateStore;
  }

  private void createTemplateStore() throws IOException {
    templateStore = new ContributionTemplateStore(getContextTypeRegistry(), getPreferenceStore(), TEMPLATES_KEY);
    // Loads contributed templates and any saved in the preference store under TEMPLATES_KEY; an
    // IOException here aborts start.
    templateStore.load();
  }

  public ContextTypeRegistry getContextTypeRegistry() {
    return contextTypeRegistry;
  }

  private void createContextTypeRegistry() {
    contextTypeRegistry = new ContributionContextTypeRegistry();
    contextTypeRegistry.addContextType(IPlSqlTemplateContextTypeConstants.PLSQL_CONTEXT);
    contextTypeRegistry.addContextType(IPlSqlTemplateContextTypeConstants.NEW_PLSQL_CONTEXT);
  }
}
