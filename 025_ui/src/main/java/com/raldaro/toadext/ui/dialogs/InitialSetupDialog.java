/*
 * A dialog asks for a schema browser layout and for participation in the improvement program, and
 * records both choices when OK is pressed. createDialogArea builds the radio buttons and keeps in
 * fields the ones it reads later. createGroup gives each section a common width and, when asked, a
 * vertical row layout. On OK, storeSetup reads the selections and passes the participation choice
 * to InternalThread.launch. It then saves the chosen layout index in the plugin's dialog settings
 * and sets the caller's boolean preference to true.
 */
package com.raldaro.toadext.ui.dialogs;

import com.raldaro.toadext.ToadextPlugin;
import com.raldaro.toadext.ris.InternalThread;
import com.raldaro.toadext.ui.util.LayoutFactory;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPage;

@Deprecated
public class InitialSetupDialog extends TrayDialog {
    private final String initSetupPref;
    private final IPreferenceStore store;
    private final IWorkbenchPage page;
    private Button risYesBtn;
    /**
     * One radio per layout, in creation order; a button's array index is the value saved as
     * treeLayout, so reordering them changes what the stored numbers mean.
     */
    private final Button[] browserButtons = new Button[3];

    public InitialSetupDialog(IWorkbenchPage page, IPreferenceStore store, String initSetupPref) {
        // The dialog's parent is whatever shell is active on the default display at construction
        // time, so the dialog has to be built on the UI thread.
        super(Display.getDefault().getActiveShell());
        setHelpAvailable(false);   
        this.page = page;
        this.store = store;
        this.initSetupPref = initSetupPref;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        parent.getShell().setText("Initial setup");
        
        Composite container = new Composite(parent, 128);
        container.setSize(596, 440);
        container.setLayout(LayoutFactory.createGridLayout(1, 5, 5, 5, 5));

        
        /*
         * Style label and layout choices
         */
        Label lblSchemaBrowserView = new Label(container, 1);
        lblSchemaBrowserView.setFont(JFaceResources.getBannerFont());
        lblSchemaBrowserView.setText("Schema Browser Visual Style");
        
        Label lblThisOptionAffects = new Label(container, SWT.NONE);
        lblThisOptionAffects.setText("This option affects the layout of the Schema Browser. Select your prefered layout.");
        
        Group groupSchemaView = createGroup(container, "Selecting Type", true);
        
        Button btnTreeview = new Button(groupSchemaView, SWT.RADIO);
        btnTreeview.setText("Treeview");
        // Treeview starts selected and the three radios share one group, so exactly one layout
        // stays selected and storeSetup always finds an index.
        btnTreeview.setSelection(true);
        browserButtons[0] = btnTreeview;
        
        Button btnRadioAccordian = new Button(groupSchemaView, SWT.RADIO);
        btnRadioAccordian.setText("Accordion");
        browserButtons[1] = btnRadioAccordian;
        
        Button btnTabsSingleRow = new Button(groupSchemaView, SWT.RADIO);
        btnTabsSingleRow.setText("Tabs, single row");
        browserButtons[2] = btnTabsSingleRow;
        
        
        /*
         * Improvement Program
         */
        Label lblToadProductImprovement = new Label(container, 1);
        lblToadProductImprovement.setFont(JFaceResources.getBannerFont());
        lblToadProductImprovement.setText("Toad Extension for Eclipse Improvement Program");
        
        Label lblImprovmentLabel = new Label(container, SWT.WRAP);
        GridData gd_lblImprovmentLabel = new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1);
        gd_lblImprovmentLabel.widthHint = 512;
        gd_lblImprovmentLabel.heightHint = 45;
        lblImprovmentLabel.setLayoutData(gd_lblImprovmentLabel);
        lblImprovmentLabel.setText("The Toad Extension Team constantly strives to improve the quality and features of our product. You can help by allowing us to periodically gather anonymous information on how Toad Extension for Eclipse is used. ");
       
        Group groupImprovement = createGroup(container, "Participation", true);
        
        risYesBtn = new Button(groupImprovement, SWT.RADIO);
        risYesBtn.setText("Yes, I would like to participate and help make Toad Extension for Eclipse better.");
        // Participation defaults to yes; the No button needs no field because the choice is read
        // from this button alone.
        risYesBtn.setSelection(true);
        
        Button btnRadioButton = new Button(groupImprovement, SWT.RADIO);
        btnRadioButton.setText("No, I would not like to participate at this time.");
        
        /*
         * Privacy Policy
         */
        Group groupPrivacy = createGroup(container, "Privacy Policy", false);
        // createGroup was told not to set a layout for this group, so the group gets its
        // one-column grid here instead.
        groupPrivacy.setLayout(new GridLayout(1, false));
        
        Label lblNoPersonallyidentifiableInformation = new Label(groupPrivacy, SWT.NONE);
        lblNoPersonallyidentifiableInformation.setText("- No personally identifiable information will be sent to Quest Software. ");
        
        Label lblInformationBeingSubmitted = new Label(groupPrivacy, SWT.NONE);
        lblInformationBeingSubmitted.setText("- Information being submitted will be encrypted in transport. ");
        
        Label lblYouCanOpt = new Label(groupPrivacy, SWT.WRAP);
        lblYouCanOpt.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
        lblYouCanOpt.setText("- You can opt out of the Toad Extension for Eclipse Improvement Program at any time by deselecting this option in Preferences.");
        
        return container;
    }
    
    /**
     * Makes a group that fills its cell, with a preferred width of 540 pixels. When size is true,
     * its children are stacked vertically with a 10-pixel left margin; otherwise the caller must
     * set a layout.
     */
    private Group createGroup(Composite parent, String text, boolean size) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(text);
        GridData gd_groupImprovement = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
        gd_groupImprovement.widthHint = 540;
        group.setLayoutData(gd_groupImprovement);
        if (size) {
            RowLayout layout = new RowLayout(SWT.VERTICAL);
            layout.marginLeft = 10;
            group.setLayout(layout);
        }
        return group;
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only an OK button is added, so the button bar offers no way to dismiss the dialog
        // without saving.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }
    
    @Override
    protected void okPressed() {
        // Selections are read before super.okPressed closes the dialog, because the buttons are
        // disposed after closing and can no longer be queried.
        storeSetup();
        super.okPressed();
    }
    
    private void storeSetup() {
    	// Passes the participation choice, true when Yes is selected, and this class to
    	// InternalThread.launch.
    	InternalThread.launch(risYesBtn.getSelection(), getClass());
    	
        // Saves the index of the selected layout radio, stored under treeLayout in the section
        // named after the layout toggle action. For example, Accordion selected gives treeLayout
        // 1; break stops after the one selected button.
        for (int i = 0; i < browserButtons.length; i++) {
            if (browserButtons[i].getSelection()) {
                DialogSettings.getOrCreateSection(ToadextPlugin.getDefault().getDialogSettings(),
                        "com.raldaro.toadext.explorer.actions.ToggleLayoutAction").put("treeLayout", i);
                break;
            }
        }
        
        // Setting the preference key given by the caller to true records that setup has been
        // completed.
        store.setValue(initSetupPref, true);
    }
}
