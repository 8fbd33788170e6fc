package com.raldaro.toadext.oracle.prefs;

import com.raldaro.toadext.oracle.ToadextOraclePlugin;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class ToadextOraclePreferencePage extends PreferencePage implements IWorkbenchPreferencePage,
        ToadextOraclePreferences.IConstants {

	private static final Logger logger = Logger.getLogger(ToadextOraclePlugin.class);
	
	private final FieldEditor[] editors = new FieldEditor[1];
	private FileFieldEditor ffeJdbcPath;
	private boolean driverChanged = false;

	protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setLayout(new GridLayout());

        Composite group = createGroup(composite,"JDBC driver - restart required!");
        group.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false));
        ffeJdbcPath = new FileFieldEditor(PREFERENCE_DRIVER, "Path: ", group);
        ffeJdbcPath.setFileExtensions(new String[]{"*.jar"});
        editors[0] = ffeJdbcPath;
        ffeJdbcPath.setStringValue(System.getProperty(ToadextOraclePlugin.JDBC_DRIVER_PROPERTY));
        ffeJdbcPath.setPropertyChangeListener(new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				driverChanged = doValidate(ffeJdbcPath.getStringValue());				
				if (! driverChanged) {					
					ffeJdbcPath.setStringValue(System.getProperty(ToadextOraclePlugin.JDBC_DRIVER_PROPERTY));
				}
			}
		});
        
        for (FieldEditor editor : editors)
            initEditor(editor);
        
        return composite;	
	}
	
    private Composite createGroup(Composite parent, String label) {
        Group g = new Group(parent, SWT.NONE);
        g.setText(label);
        g.setLayout(new GridLayout(1, false));
        g.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        return new Composite(g, SWT.FLAT);
    }

    private void initEditor(FieldEditor editor) {
        editor.setPage(this);
        editor.setPreferenceStore(getPreferenceStore());
        editor.load();
    }

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(ToadextOraclePlugin.getDefault().getPreferenceStore());
	}

    @Override
    protected void performDefaults() {
        for (FieldEditor editor : editors)
            editor.loadDefault();
    }

    @Override
    public boolean performOk() {
        for (FieldEditor editor : editors)
            editor.store();
        
        if (driverChanged) {
        	if (MessageDialog.openQuestion(getShell(), "Restart Eclipse", "Do you want restart Eclipse now?")){
        		try {
        			((ScopedPreferenceStore) ToadextOraclePlugin.getDefault().getPreferenceStore()).save();
				} catch (IOException e) {
					logger.error("There is a problem saving the store", e);
				}
        		PlatformUI.getWorkbench().restart();
        	}
        }
        
        return super.performOk();
    }
    
    /**
     * Validates if the path is a supported Oracle JDBC driver usable with the current java version
     * The supported JDBC Oracle drivers are:
     * 		ojdbc6.jar	(Java version above 1.5)
     * 		ojdbc5.jar	(Java version above 1.4)
     * 		ojdbc14.jar	(Java version above 1.3)
     * @param path The path to validate
     * @return True if the driver is valid or false in other case
     */
    public static boolean doValidate(String path) {
		boolean useful = true; // true if the driver is valid, false in other case
    	
    	String jre = System.getProperty("java.version");
    	float intJre = Float.parseFloat(jre.substring(0, Math.min(3, jre.length())));

    	
    	if (((path.endsWith("ojdbc6.jar")) && (intJre > 1.5))
    			||	((path.endsWith("ojdbc5.jar")) && (intJre > 1.4)) 
    			|| ((path.endsWith("ojdbc14.jar")) && (intJre > 1.3))) {
    		
    			// ok, the driver is supported by the current jre version
    		
    	} else if ((path.endsWith("ojdbc6.jar")) || 
    			(path.endsWith("ojdbc5.jar")) ||
    			(path.endsWith("ojdbc14.jar")) ||
    			("".equals(path))) {
    			
    			// Bad choice. The driver does not match the current jre version.
    			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Error",
    				"Selected JDBC driver is not compatible with the current JRE.\nYour current JRE version is " + jre);
        		useful = false;
         }  else {
    			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Error", "Selected JDBC driver is not supported");
    			useful = false;
    	} 	
    	return useful;
    }    
}
