/*
 * Shows an editable grid of every user and role of the object's connection against the privilege
 * types the object uses, each cell holding No, Yes or Grant (with grant option). The constructor
 * loads current grants into Privilege records whose oldValue and newValue start equal. Cell edits
 * through a TableCursor and a CCombo change only newValue, recolor the cell and regenerate a
 * preview script on the SQL tab. On OK, makeScript(true) compares old and new values per cell,
 * revoking changed grants first and then issuing new ones directly against the object.
 */
package com.raldaro.toadext.browser.dialogs;

import com.raldaro.toadext.models.AbstractGrantableDBO;
import com.raldaro.toadext.models.GrantType;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IModelFilter;
import com.raldaro.toadext.models.IRole;
import com.raldaro.toadext.models.MGrant;
import com.raldaro.toadext.models.MRole;
import com.raldaro.toadext.models.ModelSubCollection;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.SqlScriptOption;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.controls.StackTabFolder;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.viewer.SimpleTableContentProvider;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class GrantDialog extends Dialog {
    
    private static final String GRANT_NO = "No";
    private static final String GRANT_YES = "Yes";
    private static final String GRANT_YES_WITH_GRANT = "Grant";
    /**
     * The index in this array is the cell value: 0 No, 1 Yes, 2 Grant. The label provider indexes
     * it with newValue, and changeValue maps text back by its first letter.
     */
    private static final String[] GRANT_VALUES =
        { GRANT_NO, GRANT_YES, GRANT_YES_WITH_GRANT };
    
    /**
     * Keyed by grantee name. Users are inserted before roles, so a role whose name matches a user
     * replaces that user's row.
     */
    private final Map<String, Grant> grants;
    /**
     * The order of this array fixes the column order: privilege i sits in table column i + 1 and
     * at index i of each Grant's privileges.
     */
    private final GrantType[] usedPrivs;
    private Composite           dialogArea;
    private TableViewer         viewer;
    private Table               table;
    private CCombo              ctlEdit = null;      // control for editing a cell
    private int                 editorRow;           // the row of the editor
    private int                 editorCol;           // the column of the editor
    private TableCursor         cursor;              // Control that acts as a cursor in the table
    private PlSqlSourceViewer   txSql;
    private final AbstractGrantableDBO dbo;
    
    private void setCellColor(TableItem item, int column) {
        
        Grant grant = (Grant)item.getData();
        // Column 0 holds the grantee, so privilege columns are shifted by one.
        Privilege priv = grant.privileges[column - 1];

        Color color;
        
        // Yellow marks an unsaved change, cyan an unchanged existing grant, and the list
        // background an unchanged No.
        if (priv.newValue.intValue() != priv.oldValue.intValue()) {
            color = Display.getDefault().getSystemColor(SWT.COLOR_YELLOW);
        } else {
            if (priv.newValue.intValue() == 0) {
                color = Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
            } else {
                color = Display.getDefault().getSystemColor(SWT.COLOR_CYAN);
            } 
        } 
        
        item.setBackground(column, color);
        
    }

    private Privilege[] getPrivilegeSet() {
        
        // A fresh Privilege per type and per grantee, so editing one grantee's cell never touches
        // another's.
        Privilege[] result = new Privilege[usedPrivs.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Privilege(usedPrivs[i]);
        }
        return result;
        
    }
    
    public GrantDialog(Shell shell, AbstractGrantableDBO dbo) {
        
        super(shell);
        this.dbo = dbo;
        usedPrivs = dbo.getUsedPrivilegeTypes();
        IMConnection owner = dbo.getConnection();
        grants = new HashMap<String, Grant>();
        for (Iterator it = owner.getUsers().iterator(); it.hasNext();) {
            IRole user = (IRole)it.next();
            grants.put(user.getName(), new Grant(user, getPrivilegeSet()));
        }

        for (Iterator it = owner.getRoles().iterator(); it.hasNext();) {
            IRole role = (IRole)it.next();
            grants.put(role.getName(), new Grant(role, getPrivilegeSet()));
        }
        
        // For each grantee its existing grants are filtered out of the object's grant list, and
        // both values are set to 2 when held with grant option, else 1. getPrivilege throws
        // IllegalArgumentException if a grant's type is not among usedPrivs.
        for (Grant entry : grants.values()) {
            RoleFilter filter = new RoleFilter(entry.grantee);
            ModelSubCollection c = new ModelSubCollection(dbo.getGrants(), filter);
            for (Iterator it = c.iterator(); it.hasNext();) {
                MGrant grant = (MGrant)it.next();
                Privilege priv = entry.getPrivilege(grant.getPrivilege().getName());
                priv.init(grant.isGrantOption() ? 2 : 1);
            }
        }
        
    }
 
    protected void configureShell(Shell shell) {
        
        super.configureShell(shell);
        shell.setText("Grants for " + dbo.toString());
        shell.setImage(IconFactory.getImage("grant"));
        
    }
    
    protected Control createDialogArea(Composite parent) {
        
        // This local shadows the field: the area from super is returned, while the field holds the
        // inner composite on the Grant tab that parents the table.
        Composite dialogArea = (Composite)super.createDialogArea(parent);
        dialogArea.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 3, 3));
        
        StackTabFolder fl = new StackTabFolder(dialogArea, SWT.NONE);
        FillLayout layout = new FillLayout(SWT.VERTICAL);
        layout.spacing = 5;
        
        this.dialogArea = new Composite(fl, SWT.FLAT); 
        this.dialogArea.setLayout(layout);
        this.dialogArea.setLayoutData(new GridData(400, 300));
        fl.createTab("Grant", this.dialogArea);
                
        txSql = new PlSqlSourceViewer(fl, false, 
                false, SWT.H_SCROLL |
                SWT.V_SCROLL | SWT.READ_ONLY, dbo.getConnection());
        fl.createTab("SQL", txSql.getTextWidget());
        
        viewer = new TableViewer(this.dialogArea, SWT.FLAT | SWT.FULL_SELECTION);
        table = viewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        
        TableColumn grantee = new TableColumn(table, SWT.LEFT);
        grantee.setText("Grantee");
        grantee.setWidth(170);
        grantee.setResizable(false);

        for (final GrantType type : usedPrivs) {
            
            TableColumn col = new TableColumn(table, SWT.CENTER);
            col.setText(type.getDisplayName());
            col.setResizable(false);
            col.setWidth(60);
            col.setData(type.getName());
            
        }
        
        // The width is the grantee column plus 60 per privilege column, with at least four
        // reserved, plus 20. For example, three privileges give 170 + 240 + 20 = 430, and six give
        // 170 + 360 + 20 = 550.
        fl.setLayoutData(new GridData(170 + 60 * Math.max((table.getColumnCount() - 1), 4) + 20, 400));

        final ControlEditor editor;
                
        // Create a TableCursor to navigate around the table
        cursor = new TableCursor(table, SWT.NONE);
        // Create an editor to edit the cell when the user hits "ENTER"
        // while over a cell in the table  
        editor = new ControlEditor(cursor);
        editor.grabHorizontal = true;
        editor.grabVertical = true;

        table.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Moves the cursor to the newly selected row while keeping its column.
                cursor.setSelection(table.getSelectionIndex(), cursor.getColumn());
            }
        });

        table.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent event) {
                // Clicking elsewhere in the table first commits an open editor's value.
                if ((ctlEdit != null) && !ctlEdit.isDisposed()) {  
                    changeValue();
                }
            }    
        });

        cursor.addSelectionListener(new SelectionAdapter() {
            // When the TableCursor is over a cell, select the corresponding row in
            // the table.
            public void widgetSelected(SelectionEvent e) {
                table.setSelection(new TableItem[] { cursor.getRow() });
            }

            // When the user hits "ENTER" in the TableCursor, pop up an editor so that
            // they can change the value of the cell.
            public void widgetDefaultSelected(SelectionEvent e) {
            	final Control control = createCellEditor();
                // Column 0 is the grantee name, so no editor is attached there even though
                // createCellEditor was called.
                if ((control != null) && (cursor.getColumn() > 0)) {  
                    editor.setEditor(control);
                    control.setFocus();
                }
            }
        });

        cursor.addMouseListener(new MouseAdapter() {
            // When the user clicks in the TableCursor, pop up an editor so that
            // they can change the value of the cell.
            public void mouseDown(MouseEvent event) {
            	final Control control = createCellEditor();
                if ((control != null) && (cursor.getColumn() > 0)) {  
                    editor.setEditor(control);
                    control.setFocus();
                }
            }
        });

        viewer.setLabelProvider(new SimpleTableLabelProvider() {
            
            public String getColumnText(Object element, int columnIndex) {
                if (columnIndex == 0) {
                    return ((Grant)element).grantee.getName(); 
                } else {
                    Privilege col = ((Grant)element).privileges[columnIndex - 1];
                    return GRANT_VALUES[col.newValue.intValue()];
                }
            }
            
            public Image getColumnImage(Object element, int columnIndex) {
                if (columnIndex == 0) {
                    // MRole grantees get the role icon; every other grantee is shown as a user.
                    return IconFactory.getImage(((Grant)element).grantee instanceof MRole ? "role" : "user");
                } else {
                    return null;
                }
            }
            
        });
        
        viewer.setContentProvider(new SimpleTableContentProvider() {
            
            // Holds the array passed to setInput; getElements returns it as is.
            private Object[] elements;
            
            public Object[] getElements(Object inputElement) {
                return elements;
            }
                
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
                elements = (Object[])newInput;
            }

        });
    
        
        // The Sorter orders rows alphabetically by grantee name, independent of the map's
        // iteration order.
        viewer.setSorter(new Sorter());
        viewer.setInput(grants.values().toArray());
        
        table.setSelection(0);
        cursor.setSelection(0, 0);
        cursor.setFocus();
        
        // Items exist only after setInput, so the initial coloring runs here. With no changes yet,
        // each cell is cyan if granted or plain if not.
        for (int row = 0; row < table.getItemCount(); row++) {
            Grant grant = (Grant)table.getItem(row).getData();
            for (int col = 0; col < grant.privileges.length; col++) {
                setCellColor(table.getItem(row), col + 1);
            }
        }
        
        this.dialogArea.layout();
        return dialogArea;
        
    }
    
    // This method creates an editor for the selected cell
    private Control createCellEditor() {
    	
        final TableItem item = cursor.getRow();
        final int column = cursor.getColumn();
        table.setSelection(new TableItem[] { item });
        // Row and column are saved so changeValue writes to the cell being edited even if the
        // cursor has moved by then.
        editorRow = table.getSelectionIndex();
        editorCol = column;
        
        // For column 0 no combo is created and the current ctlEdit, possibly null or already
        // disposed, is returned. The callers ignore it because they also check the column.
        if (column > 0) {
                 
          // Create the combo box for editing the cell                  
          ctlEdit = new CCombo(cursor, SWT.FLAT | SWT.READ_ONLY);
          ctlEdit.setItems(GRANT_VALUES);
          ctlEdit.setText(item.getText(column));

          ctlEdit.addKeyListener(new KeyAdapter() {
	          public void keyPressed(KeyEvent e) {
	          
	            // Close the editor and copy the data over 
	            // when the user hits "CR"
	            if (e.character == '\r') {  
	            	changeValue();
	            }
	
	            // Close the editor when the user hits "ESC"
	            if (e.character == SWT.ESC) {
	            	ctlEdit.dispose();
	            }
	          }
	        });
	        
	        ctlEdit.addTraverseListener(new TraverseListener() {
	        	public void keyTraversed(TraverseEvent e) {
	        		// Every traversal except Return is cancelled, so Tab and other traversal keys
	        		// can't move focus out of the combo; Return reaches the key listener and
	        		// commits.
	        		if (e.keyCode != SWT.CR) {
	        			e.doit = false;
	        		}
	        	}
	        });
	
	        ctlEdit.addFocusListener(new FocusAdapter() {
	          public void focusLost(FocusEvent e) {
	            // Losing focus commits the choice unless the combo was already disposed by Escape
	            // or an earlier commit.
	            if ((ctlEdit != null) && !ctlEdit.isDisposed()) {  
	            	changeValue();
	            }
	          }
	        });
	        
        }

        return ctlEdit;

    }

    private void changeValue() {
	    
	    final TableItem item = table.getItem(editorRow);
	    final int column = editorCol;
	    
	    item.setText(column, ctlEdit.getText());
	    
	    // The first letter maps the text back to the cell value: "No" to 0, "Yes" to 1, "Grant" to
	    // 2.
	    int value = "NYG".indexOf(item.getText(column).substring(0, 1));
	    
	    Grant grant = (Grant)item.getData();
	    grant.privileges[column - 1].newValue = value;
	    setCellColor(item, column);
	    // The preview is rebuilt from all rows after each edit. The combo is disposed last because
	    // its text was needed above.
	    txSql.setText(makeScript(false).getSource());
	    ctlEdit.dispose();
	    
    }

    public boolean close() {
        
        // An open editor is dropped here without committing; okPressed commits it before reaching
        // this point.
        if ((ctlEdit != null) && !ctlEdit.isDisposed()) {
        	ctlEdit.dispose();
        }
        return super.close();
        
    }
    
    protected Control createButtonBar(Composite parent) {

        Composite panel = (Composite)super.createButtonBar(parent);
        panel.setLayout(LayoutFactory.createGridLayout(2, 5, 5, 3, 3));
        return panel;
        
    }
    
    protected void okPressed() {
        
        // A pending edit is committed first so the last change is not lost.
        if ((ctlEdit != null) && !ctlEdit.isDisposed()) {
        	changeValue();
        }
        // With execute true, revokes and grants run through the MGrant objects directly and the
        // returned script is not used.
        makeScript(true);
        super.okPressed();
        
    }
    
    private SqlScript makeScript(boolean execute) {
        
        SqlScript result = new SqlScript();
        result.addOption(new SqlScriptOption("owner", "", true));
        
        // The first pass revokes every existing grant whose value changed, including Yes to Grant
        // and Grant to Yes, so the second pass can re-grant it with the new option. For example,
        // old 1 and new 2 revokes and then grants with grant option; old 2 and new 0 only revokes;
        // old 0 and new 1 only grants.
        for (int row = 0; row < table.getItemCount(); row++) {
            Grant grant = (Grant)table.getItem(row).getData();
            for (Privilege privilege : grant.privileges) {
                if (privilege.oldValue.intValue() != 0 && privilege.oldValue.intValue() != privilege.newValue.intValue()) {
                    final MGrant grantToRevoke = dbo.getGrant(grant.grantee, privilege.type);
                    if (execute) {
                        grantToRevoke.revoke();
                    } else {
                        result.append(MGrant.revoke(grantToRevoke));
                    }
                }
            }
        }
        
        // The second pass runs after all revokes, so a re-grant never comes before the revoke of
        // the same privilege.
        for (int row = 0; row < table.getItemCount(); row++) {
            Grant grant = (Grant)table.getItem(row).getData();
            for (Privilege priv : grant.privileges) {
                if (priv.newValue.intValue() != 0 && priv.oldValue.intValue() != priv.newValue.intValue()) {
                    final MGrant grantToAdd = new MGrant(dbo, priv.type);
                    grantToAdd.setGrantee(grant.grantee.getName());
                    // Value 2 means the grant carries the grant option.
                    grantToAdd.setGrantOption(priv.newValue.intValue() == 2);
                    if (execute) {
                        grantToAdd.grant();
                    } else {
                        MGrant.appendGrantCommand(grantToAdd, result);
                    }
                }
            }
        }
        
        return result;
        
    }
    
    private static class Sorter extends ViewerSorter {
        
        public int compare(Viewer viewer, Object e1, Object e2) {
            // Orders rows by grantee name with String.compareTo, which is case sensitive.
            return ((Grant)e1).grantee.getName().compareTo(((Grant)e2).grantee.getName());
        }
        
    }
    
    /**
     * One cell: its grant type, the value loaded from existing grants (oldValue) and the value
     * chosen in the grid (newValue), each 0, 1 or 2.
     */
    private static class Privilege {
        
        Privilege(GrantType type) {
            this.type = type;
        }
        
        /**
         * Setting both values makes a freshly loaded cell count as unchanged.
         */
        void init(Integer value) {
            newValue = value;
            oldValue = value;
        }

        final GrantType type;
        /**
         * Boxed values. Comparisons throughout use intValue(), so numbers rather than references
         * are compared.
         */
        Integer newValue = 0;
        Integer oldValue = 0;
        
    }
    
    /**
     * One table row; its privileges array is aligned with usedPrivs.
     */
    private static class Grant {
        
        final IRole grantee;
        final Privilege[] privileges;

        Grant(IRole grantee, Privilege[] privileges) {
        	this.grantee = grantee;
        	this.privileges = privileges;
        }

        Privilege getPrivilege(String privilege) {
            
            // Linear search by type name; falls through to an IllegalArgumentException when no
            // type matches.
            for (Privilege priv : privileges) {
                if (priv.type.getName().equals(privilege)) {
                    return priv;
                }
            }
            throw new IllegalArgumentException();
            
        }

    }
    
    static class RoleFilter implements IModelFilter<MGrant> {
        
        private final String roleName;
        
        public RoleFilter(IRole role) {
            roleName = role.getName();
        }
        
        public boolean matches(MGrant element) {
            // Selects grants whose grantee name equals the given role's name.
            return roleName.equals(element.getGrantee());
        }
        
    }
    
}
