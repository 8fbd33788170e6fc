/*
 * Registers the default values of the three code-assist preferences in the plugin's preference
 * store. It also declares the keys and defaults that the preference page reads.
 */
package com.raldaro.toadext.editors.prefs;

import com.raldaro.toadext.editors.ToadextEditorsPlugin;

import org.eclipse.jface.preference.IPreferenceStore;

public class CodeAssistPreferences
{
    /**
     * Created when the class loads, so the plugin's preference store must already be available at
     * that moment.
     */
    public static final CodeAssistPreferences instance = new CodeAssistPreferences();

    private final IPreferenceStore store;

    public CodeAssistPreferences() {
        store = ToadextEditorsPlugin.getDefault().getPreferenceStore();
    }

    /**
     * Called by PreferenceInitializer. setDefault sets only the default values and leaves values
     * the user has stored untouched.
     */
    void initializeDefaultPreferences()
    {
        store.setDefault(IConstants.PREFERENCE_CHARACTER_STYLE, IConstants.DEFAULT_CHARACTER_STYLE);
        store.setDefault(IConstants.PREFERENCE_STRIP_CODE_TO_CLIPBOARD, IConstants.DEFAULT_STRIP_CODE_TO_CLIPBOARD);
        store.setDefault(IConstants.PREFERENCE_MAKE_CODE_TO_CLIPBOARD, IConstants.DEFAULT_MAKE_CODE_TO_CLIPBOARD);
    }

    public interface IConstants
    {
        String PREFERENCE_CHARACTER_STYLE = "characterStyle";
        String DEFAULT_CHARACTER_STYLE = "unchanged";

        String PREFERENCE_STRIP_CODE_TO_CLIPBOARD = "stripCodeToClipboard";
        boolean DEFAULT_STRIP_CODE_TO_CLIPBOARD = true;

        String PREFERENCE_MAKE_CODE_TO_CLIPBOARD = "makeCodeToClipboard";
        boolean DEFAULT_MAKE_CODE_TO_CLIPBOARD = true;
    }
}
