/*
 * A filtered-items selection dialog lists named database objects reachable through the active
 * connection so the user can pick one by name pattern. fillContentProvider walks the model
 * collections of each visible schema, skipping database links. It adds each model, and for specs
 * also their bodies, then adds public synonyms and the current user's synonyms. ObjectFilter
 * matches items by name against the typed pattern, and ItemComparator orders them
 * case-insensitively. createButton records the modifier keys of the last button press, which
 * callers read through getStateMask once the dialog has returned.
 */
package com.raldaro.toadext.browser.dialogs;

import com.raldaro.toadext.ToadextPlugin;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.AbstractStoredDBO;
import com.raldaro.toadext.models.IBody;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMDatabaseLink;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.ISpec;
import com.raldaro.toadext.models.ISynonym;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlExecutionException;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.services.ActiveConnectionService;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;

public class OpenDatabaseObjectDialog extends FilteredItemsSelectionDialog {
    /**
     * Buttons keyed by dialog button id, filled by createButton and read by getButton. The
     * createButton here builds buttons itself without calling the superclass version, so getButton
     * must look them up in this map.
     */
    private final Map<Integer, Button> buttons = new HashMap<Integer, Button>();
    /**
     * SWT modifier-key mask from the most recent button press; it stays 0 until a button is
     * pressed.
     */
    private int stateMask;

    public OpenDatabaseObjectDialog() {
        // Display.getCurrent() is null off the UI thread, so the dialog must be constructed on the
        // UI thread.
        super(Display.getCurrent().getActiveShell());
        setTitle("Open Database Object");
        setMessage("&Enter name prefix or pattern (? = any character, * = any string):");
        setListLabelProvider(
            new LabelProvider() {
                public String getText(Object object) {
                    return getElementName(object);
                }

                public Image getImage(Object element) {
                    return IconFactory.get(element);
                }
            });
        // Any non-synonym item is cast to AbstractStoredDBO and must have a schema. For example, a
        // table EMP in schema HR shows as "Table: EMP  (Schema: HR)", using the type's display
        // name.
        setDetailsLabelProvider(
            new LabelProvider() {
                public String getText(Object element) {
                    if (element instanceof ISynonym) {
                        return "Synonym: " + ((ISynonym)element).getName();
                    } else {
                        final AbstractStoredDBO dbo = (AbstractStoredDBO)element;

                        return dbo.getType().getDisplayName() + ": " + dbo.getName() + "  (Schema: " + dbo.getSchema().getName() + ")";
                    }
                }

                public Image getImage(Object element) {
                    return IconFactory.get(element);
                }
            });
    }

    public int open() {
        // If focus is in a StyledText, such as an editor, its trimmed selected text becomes the
        // initial pattern, so selecting "EMP" and opening the dialog filters on EMP at once.
        Control control = Display.getCurrent().getFocusControl();

        if (control instanceof StyledText) {
            final StyledText text = (StyledText)control;
            setInitialPattern(text.getSelectionText().trim());
        }
        
        return super.open();
    }

    /**
     * The help control is replaced by an empty label. numColumns is raised because each control
     * added to the bar's GridLayout needs its own column, or it would wrap to a new row.
     */
    protected Control createHelpControl(Composite parent) {
        final Label label = new Label(parent, SWT.NONE);
        ((GridLayout)parent.getLayout()).numColumns++;
        final GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
        label.setLayoutData(data);
        return label;
    }

    public final IMConnection getConnection() {
        return ActiveConnectionService.getDefault().getConnection();
    }

    protected Control createExtendedContentArea(Composite parent) {
        return null;
    }

    protected ItemsFilter createFilter() {
        return new ObjectFilter();
    }

    protected void fillContentProvider(final AbstractContentProvider provider, final ItemsFilter filter, final IProgressMonitor monitor) throws CoreException {
        final IMConnection connection = getConnection();
        ISqlExecutor sqlExecutor = null;

        try {
            // Total work is the number of visible schemas times the collection count of the
            // current schema, and worked(1) is called once per collection. For example, 3 schemas
            // with 10 collections each gives 30 units.
            monitor.beginTask("", connection.getVisibleSchemas().size() * connection.getCurrentSchema().getModelCollections().size());
            // The executor is released in the finally block, including on cancel and on
            // SqlExecutionException.
            sqlExecutor = connection.createSqlExecutor();

            for (final Iterator i = connection.getVisibleSchemas().iterator(); i.hasNext();) {
                final IMSchema schema = (IMSchema)i.next();
                monitor.setTaskName("Create index for schema [" + schema.getName() + "]");

                for (final IModelCollection modelCollection : schema.getModelCollections()) {
                    monitor.worked(1);

                    // Cancellation is checked once per collection, so a collection that has
                    // started is added in full first; returning still runs the finally block.
                    if (monitor.isCanceled()) {
                        return;
                    } else if (modelCollection.getModelClass() == IMDatabaseLink.class) {
                        // database links are not indexed
                        continue;
                    }

                    for (Iterator j = modelCollection.iterator(); j.hasNext();) {
                        final INamedModel model = (INamedModel)j.next();
                        provider.add(model, filter);

                        // A spec's body is indexed as its own item, but only when getBody returns
                        // one.
                        if (model instanceof ISpec) {
                            final IBody body = ((ISpec)model).getBody();

                            if (body != null) {
                                provider.add(body, filter);
                            }
                        }
                    }
                }
            }

            // Synonyms are added after all schemas: public synonyms first, then the current user's
            // own.
            monitor.setTaskName("Create index for synonyms");

            for (Iterator i = connection.getPublicSynonyms().iterator(); i.hasNext();) {
                final INamedModel model = (INamedModel)i.next();
                provider.add(model, filter);
            }

            for (Iterator i = connection.getUser().getSynonyms().iterator(); i.hasNext();) {
                final INamedModel model = (INamedModel)i.next();
                provider.add(model, filter);
            }
        } catch (final SqlExecutionException e) {
            ToadextPlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.raldaro.toadext", e.getMessage(), e));
        } finally {
            if (sqlExecutor != null) {
                sqlExecutor.logoff();
            }
        }
    }

    protected IDialogSettings getDialogSettings() {
        return ToadextPlugin.getSettings(getClass());
    }

    public String getElementName(Object item) {
        // Returns null for null; any other item must be an INamedModel or the cast throws.
        return item == null ? null : ((INamedModel)item).getName();
    }

    protected Comparator<?> getItemsComparator() {
        return new ItemComparator();
    }

    protected IStatus validateItem(Object item) {
        // Every selected item is accepted as valid.
        return new Status(Status.OK, "com.raldaro.toadext", "");
    }

    protected Button createButton(final Composite parent, final int id, final String label, final boolean defaultButton) {
        ((GridLayout)parent.getLayout()).numColumns++;
        final Button button = new Button(parent, SWT.PUSH);
        button.setText(label);
        button.setFont(JFaceResources.getDialogFont());
        // The id is stored on the widget so the shared listener can recover which button fired.
        button.setData(new Integer(id));
        button.addSelectionListener(
            new SelectionAdapter() {
                public void widgetSelected(final SelectionEvent e) {
                    // The mask is stored before buttonPressed so handlers such as okPressed can
                    // already read it through getStateMask.
                    stateMask = e.stateMask;
                    buttonPressed(((Integer)e.widget.getData()).intValue());
                }
            });

        if (defaultButton) {
            final Shell shell = parent.getShell();

            if (shell != null) {
                shell.setDefaultButton(button);
            }
        }

        buttons.put(new Integer(id), button);
        setButtonLayoutData(button);
        return button;
    }

    protected Button getButton(int id) {
        return buttons.get(new Integer(id));
    }

    public int getStateMask() {
        return stateMask;
    }

    protected class ObjectFilter extends ItemsFilter {
        protected ObjectFilter() {
        }

        public boolean isConsistentItem(Object item) {
            // Every item is treated as still valid.
            return true;
        }

        public boolean matchItem(Object item) {
            // Only INamedModel items can match; their names are tested with the dialog's ? and *
            // pattern.
            if (item instanceof INamedModel) {
                return matches(((INamedModel)item).getName());
            }

            return false;
        }
    }

    private static final class ItemComparator implements Comparator<INamedModel> {
        public int compare(INamedModel item1, INamedModel item2) {
            // Comparison ignores case, so "emp" and "EMP" compare as equal and this comparator
            // sets no order between them.
            return item1.getName().compareToIgnoreCase(item2.getName());
        }
    }
}
