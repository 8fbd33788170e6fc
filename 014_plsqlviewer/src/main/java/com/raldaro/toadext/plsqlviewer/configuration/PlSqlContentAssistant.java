/*
 * Extends the standard content assistant so its settings follow the plugin preferences while it is
 * installed. Install registers a completion listener on the viewer and a listener on the plugin
 * preference store. Uninstall removes both before the superclass detaches. Uninstall relies on
 * install having run first, because it uses the fields that install fills.
 */
package com.raldaro.toadext.plsqlviewer.configuration;

import com.raldaro.toadext.ToadextPlugin;
import com.raldaro.toadext.prefs.ToadextPreferences;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

class PlSqlContentAssistant extends ContentAssistant implements ToadextPreferences.IConstants {

	private ICompletionListener completionListener;
    private IPropertyChangeListener preferenceListener;
    private IPreferenceStore preferenceStore;
    
	@Override
	public void install(ITextViewer textViewer) {
		super.install(textViewer);
		
		completionListener = new CompletionProposalReplacementUpdater(textViewer);
		addCompletionListener(completionListener);
		
        preferenceListener = new IPropertyChangeListener() {
            // Only three property names are handled. The new values are read again from
            // ToadextPreferences, not taken from the event, and any other property change is
            // ignored.
            public void propertyChange(PropertyChangeEvent event) {
                String property = event.getProperty();
                if (property.equals("autoActivationEnabled")) {
                    enableAutoActivation(ToadextPreferences.instance.isAutoActivationEnabled());
                } else if (property.equals("insertSingleProposal")) {
                	enableAutoInsert(ToadextPreferences.instance.isInsertSingleProposal());
                } else if (property.equals("autoActivationDelay")) {
                	setAutoActivationDelay(ToadextPreferences.instance.getAutoActivationDelay());
                }
            }
        };
        
        preferenceStore = ToadextPlugin.getDefault().getPreferenceStore();
        preferenceStore.addPropertyChangeListener(preferenceListener);
	}

    @Override
    public void uninstall() {
        // Removing both listeners here stops the preference store from calling into an assistant
        // that has been uninstalled.
        removeCompletionListener(completionListener);
        preferenceStore.removePropertyChangeListener(preferenceListener);
        
        super.uninstall();
    }
	
}
