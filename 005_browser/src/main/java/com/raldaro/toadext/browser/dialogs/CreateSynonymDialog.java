/*
 * Builds a dialog that composes and runs a CREATE SYNONYM statement for a grantable database
 * object. The options panel holds a name field and a public checkbox. Every change in either
 * control re-runs onInputChanged, which rebuilds the statement and hands it to the base dialog
 * through setSource. On OK the text from getSource is executed, and the object's synonym list is
 * reloaded only when that run succeeds.
 */
package com.raldaro.toadext.browser.dialogs;

import com.raldaro.toadext.models.AbstractGrantableDBO;
import com.raldaro.toadext.models.Privilege;
import com.raldaro.toadext.plsqlviewer.dialogs.AbstractSqlDialog;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.util.OraUtil;
import com.raldaro.toadext.util.SqlSourceBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CreateSynonymDialog extends AbstractSqlDialog {
    
    private final AbstractGrantableDBO dbo;
    private Text txtName;
    private Button chkPublic;
    
    public CreateSynonymDialog(AbstractGrantableDBO dbo) {
        
        super(dbo.getConnection(), "Create synonym for " + dbo.getName(), "create");
        this.dbo = dbo;
        
    }
    
    protected Composite createContent(Composite parent) {
        
        parent.setLayout(LayoutFactory.createGridLayout(1, 3, 5, 5, 3));
        Composite panel = createGroup(parent, "Options:", 
                SWT.FILL, SWT.TOP, true, false, 1, 1);
        createOptionsPanel(panel);
        return parent;
        
    }
    
    private void createOptionsPanel(Composite parent) {
        
        parent.setLayout(LayoutFactory.createGridLayout(1, 3, 8, 7, 7));
        parent.setLayoutData(new GridData(300, SWT.DEFAULT));
        new Label(parent, SWT.NONE).setText("Name:");
        txtName = new Text(parent, SWT.BORDER);
        txtName.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // A display name that starts with a double quote is used as it stands, quotes included;
        // otherwise the plain name prefills the field.
        txtName.setText(dbo.getDisplayName().startsWith("\"") ? dbo.getDisplayName() : dbo.getName());
        txtName.selectAll();
        chkPublic = createCheckBox(parent, "Create public synonym", SWT.LEFT,
                SWT.TOP, false, false, 2, 1);
        // The checkbox stays disabled unless the session holds the CREATE PUBLIC SYNONYM
        // privilege, so without it only a private synonym can be composed.
        chkPublic.setEnabled(dbo.getConnection().hasSessionPriv(Privilege.CREATE_PUBLIC_SYNONYM));
        
    }
    
    protected void onInputChanged() {
        
        SqlSourceBuilder sb = new SqlSourceBuilder(false);
        sb.append("create ");
        if (chkPublic.getSelection())
            sb.append("public ");
        sb.append("synonym ");
        // An empty name yields the "{$name}" placeholder, as in "create synonym {$name}\n   for
        // ..."; a typed name is first parsed by getNameFromInputString and then formatted by
        // makeDisplayName.
        if (txtName.getText().equals("")) {
            sb.append("{$name}");
        } else {
            sb.append(OraUtil.makeDisplayName(OraUtil.getNameFromInputString(txtName.getText())));
        }
        sb.append("\n   for ");
        sb.append(dbo.getDisplayName(true));
        setSource(sb.toString());
        
    }
    
    protected void registerListener() {
        
        // Both controls route to onInputChanged, so toggling public or typing a name refreshes the
        // statement at once.
        chkPublic.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                onInputChanged();
            }
        });
        
        txtName.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                onInputChanged();
            }
        });
        
    }
    
    protected void okPressed() {
        
        SqlCommand cmd = new SqlCommand(getSource());
        // On failure the dialog stays open and focus returns to the name field; on success the
        // object's synonyms are reloaded before the dialog closes.
        if (SqlRunnable.run(getConnection().getSqlExecutor(), cmd)) {
            dbo.getSynonyms().reload(true);
            super.okPressed();
        } else {
            txtName.setFocus();
        }
        
    }
    
}
