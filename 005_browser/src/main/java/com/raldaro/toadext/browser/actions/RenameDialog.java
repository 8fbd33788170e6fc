package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.plsqlviewer.dialogs.AbstractSqlDialog;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.util.OraUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the new name of an object and shows the rename script; the caller runs it
 */
public class RenameDialog extends AbstractSqlDialog
{
    private final AbstractDBO dbo;
    private final IRenameAction callback;
    private Text txtName;
    private String newName;
    
    public RenameDialog(Shell shell, AbstractDBO dbo, IRenameAction callback)
    {
        super(dbo.getConnection(), "Rename " + dbo.getName(), "rename");
        setParentShell(shell);
        this.dbo = dbo;
        this.callback = callback;
    }
    
    protected Composite createContent(Composite parent)
    {
        Composite panel = createGroup(parent, "Options:", SWT.FILL, SWT.TOP, true, false, 1, 1);
        panel.setLayout(LayoutFactory.createGridLayout(1, 3, 8, 7, 7));
        panel.setLayoutData(new GridData(300, SWT.DEFAULT));
        new Label(panel, SWT.NONE).setText("New name:");
        txtName = new Text(panel, SWT.BORDER);
        txtName.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        txtName.setText(dbo.getDisplayName().startsWith("\"") ? dbo.getDisplayName() : dbo.getName());
        txtName.selectAll();
        return parent;
    }
    
    protected void registerListener()
    {
        txtName.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                onInputChanged();
            }
        });
    }
    
    protected void onInputChanged()
    {
        newName = OraUtil.getNameFromInputString(txtName.getText());
        setSource(callback.rename(newName).getSource());
    }
    
    public String getNewName()
    {
        return newName;
    }
}
