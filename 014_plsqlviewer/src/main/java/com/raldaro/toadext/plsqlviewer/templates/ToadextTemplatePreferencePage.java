package com.raldaro.toadext.plsqlviewer.templates;

import com.raldaro.toadext.ui.ToadextUiPlugin;

import org.eclipse.ui.texteditor.templates.TemplatePreferencePage;

/**
 * A preference page that allows the user to edit code templates.
 */
public class ToadextTemplatePreferencePage extends TemplatePreferencePage {

  /** Creates a new instance. */
  public ToadextTemplatePreferencePage() {
    // The page edits the plugin-wide preference store, template store and context registry, not
    // copies of them.
    ToadextUiPlugin plugin = ToadextUiPlugin.getDefault();
    setPreferenceStore(plugin.getPreferenceStore());
    setTemplateStore(plugin.getTemplateStore());
    setContextTypeRegistry(plugin.getContextTypeRegistry());

    // The ampersand marks the next letter as the keyboard mnemonic.
    setDescription("&Create, edit or remove templates:");
    setTitle("SQL Templates");
  }

  @Override
  protected boolean isShowFormatterSetting() {
    return false;
  }
}
