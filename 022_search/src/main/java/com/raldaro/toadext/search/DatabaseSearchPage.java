/*
 * Builds the database search page of the workbench search dialog and turns its inputs into a
 * background DatabaseSearchQuery. The constructor fixes the connection once. createControl then
 * loads the remembered settings and builds either the pattern, object-type and scope controls or,
 * without a logged-on connection, a single notice. Each listener writes into the page's fields
 * (searchPattern, namePattern, caseSensitive, objectTypes, schemas), and most of them call
 * updateOKStatus, which enables Search only when the values are usable. performAction saves the
 * histories and settings, then hands the current field values to the search framework.
 */
package com.raldaro.toadext.search;

import com.raldaro.toadext.editors.inputs.IConnectionEditorInput;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.ui.services.ActiveConnectionService;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

/**
 * Search dialog page for database object sources; the unchecked suppression covers the raw
 * Iterator used when listing visible schemas.
 */
@SuppressWarnings({"unchecked"})
public class DatabaseSearchPage extends DialogPage implements ISearchPage
   {
   // Name of the dialog-settings section; the keys below name the values stored in it between
   // openings of the dialog.
   private static final String PAGE_NAME = "DatabaseSearchPage";
   private static final String OBJECT_TYPES = "objectTypes";
   private static final String SEARCH_PATTERNS = "searchPatterns";
   private static final String NAME_PATTERNS = "namePatterns";
   private static final String CASE_SENSITIVE = "caseSensitive";

   // Set by setContainer and used by updateOKStatus to enable or disable the dialog's Search
   // action.
   private ISearchPageContainer searchPageContainer;
   private Combo cmbPattern;

   private boolean caseSensitive;
   // Pattern history read from the settings, newest first; readConfiguration replaces null with an
   // empty array so the combo-filling loops never see null.
   private String[] searchPatterns;
   // Current text of the pattern combo; starts empty, or as the newest history entry when one was
   // stored.
   private String searchPattern = "";
   private String[] namePatterns;
   // Comma-separated object name wildcards; '*' is the default and is put back by
   // writeConfiguration when the field has been emptied.
   private String namePattern = "*";
   // Bit set of DatabaseSearchQuery source flags; each Search in checkbox owns one bit, and zero
   // keeps Search disabled.
   private int objectTypes = DatabaseSearchQuery.ALL;
   // Fixed in the constructor; null when neither the active connection service nor the active
   // editor supplies one.
   private final IMConnection connection;
   // Schemas to search: the current schema, an empty list right after switching to Selected
   // schemas, or the checked table rows.
   private List<IMSchema> schemas;

   // Prefers the connection from ActiveConnectionService and falls back to the active editor's
   // input only when that input is an IConnectionEditorInput; otherwise connection stays null and
   // createControl shows a notice instead of controls.
   public DatabaseSearchPage()
      {
      IMConnection connection = ActiveConnectionService.getDefault().getConnection();
      if (connection == null)
         {
         final IEditorPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
         if (part != null)
            {
            final IEditorInput input = part.getEditorInput();
            if (input instanceof IConnectionEditorInput)
               {
               connection = ((IConnectionEditorInput)input).getConnection();
               }
            }
         }
      this.connection = connection;
      }

   public void createControl(Composite parent)
      {
      // Dialog units must be initialized before convertWidthInCharsToPixels sizes the pattern
      // combo, and the settings must be read before the controls copy their values.
      initializeDialogUnits(parent);
      readConfiguration();

      final Composite result = new Composite(parent, SWT.NO_FOCUS);
      result.setFont(parent.getFont());

      final GridLayout layout = new GridLayout(2, false);
      result.setLayout(layout);

      // Controls are built only for a logged-on connection; schemas starts as the current schema,
      // so a fresh page is valid once it has a pattern and a type.
      if (connection != null && connection.isLoggedOn())
         {
         schemas = Collections.singletonList(connection.getCurrentSchema());
         addTextPatternControls(result);

         final Composite composite = new Composite(result, SWT.FLAT);
         // Spans both columns of the outer grid so the two groups sit side by side beneath the
         // pattern rows.
         composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
         composite.setLayout(LayoutFactory.createGridLayout(2, 0, 6, 0, 0));

         addSearchInGroup(composite);
         addScopeGroup(composite);
         }
      else
         {
         new Label(result, SWT.NONE).setText("No active connection found.");
         // Without a connection the Search action is disabled right away.
         updateOKStatus();
         }

      setControl(result);
      }

   // Builds the two scope radios and the checkable schema table; the radio choice and the table
   // checks both rewrite schemas.
   private void addScopeGroup(final Composite composite)
      {
      final Group group = new Group(composite, SWT.NO_FOCUS);
      group.setText("Scope");
      group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
      group.setLayout(new GridLayout(1, false));
      group.setFont(group.getFont());

      final Button btnCurrentSchema = new Button(group, SWT.RADIO);
      btnCurrentSchema.setText("Current schema");
      btnCurrentSchema.setFont(group.getFont());

      final Button btnSelection = new Button(group, SWT.RADIO);
      btnSelection.setText("Selected schemas");
      btnSelection.setFont(group.getFont());

      final TableViewer tableViewer = new TableViewer(group, SWT.H_SCROLL | SWT.V_SCROLL | SWT.CHECK | SWT.BORDER);
      final Table tblSchema = tableViewer.getTable();
      final GridData data = new GridData(GridData.FILL, SWT.TOP, true, false);
      data.horizontalIndent = 18;
      data.heightHint = 90;
      tblSchema.setLayoutData(data);
      tblSchema.setFont(group.getFont());

      // Each row's data is the IMSchema itself, which the check listener reads back through
      // getData.
      for (final Iterator it = connection.getVisibleSchemas().iterator(); it.hasNext(); )
         {
         final IMSchema schema = (IMSchema)it.next();
         tableViewer.add(schema);
         }

      tblSchema.select(0);

      btnCurrentSchema.addSelectionListener(new SelectionAdapter()
         {
         public void widgetSelected(SelectionEvent e)
            {
            // Back to a single schema; the table is disabled but keeps its checks, which count
            // again only after the next table selection event.
            schemas = Collections.singletonList(connection.getCurrentSchema());
            tblSchema.setEnabled(false);
            updateOKStatus();
            }
         });

      btnSelection.addSelectionListener(new SelectionAdapter()
         {
         public void widgetSelected(SelectionEvent e)
            {
            // Switching to a selection empties schemas, so Search stays disabled until a row is
            // checked, even if rows were checked earlier.
            schemas = Collections.emptyList();
            tblSchema.setEnabled(true);
            updateOKStatus();
            }
         });

      tblSchema.addSelectionListener(new SelectionAdapter()
         {
         public void widgetSelected(SelectionEvent e)
            {
            // Rebuilds the list from all checked rows on every table selection event; e.g. two
            // checked rows give a two-item list, and none gives an empty list that disables
            // Search.
            schemas = new ArrayList<IMSchema>();
            for (final TableItem item : tblSchema.getItems())
               {
               if (item.getChecked())
                  {
                  schemas.add((IMSchema)item.getData());
                  }
               }
            updateOKStatus();
            }
         });

      // Initial state matches the schemas default set in createControl.
      btnCurrentSchema.setSelection(true);
      tblSchema.setEnabled(false);
      }

   // Adds one checkbox per source kind; each toggles its own DatabaseSearchQuery flag bit.
   private void addSearchInGroup(final Composite parent)
      {
      final Group group = new Group(parent, SWT.NO_FOCUS);
      final GridLayout gridLayout = new GridLayout(1, false);
      gridLayout.horizontalSpacing = 20;
      group.setText("Search in");
      group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
      group.setLayout(gridLayout);
      group.setFont(parent.getFont());

      addObjectTypeControl(group, "Procedures", DatabaseSearchQuery.PROCEDURE_SOURCE);
      addObjectTypeControl(group, "Functions", DatabaseSearchQuery.FUNCTION_SOURCE);
      addObjectTypeControl(group, "Packages", DatabaseSearchQuery.PACKAGE_SOURCE);
      addObjectTypeControl(group, "Object types", DatabaseSearchQuery.TYPE_SOURCE);
      addObjectTypeControl(group, "Triggers", DatabaseSearchQuery.TRIGGER_SOURCE);
      addObjectTypeControl(group, "Views", DatabaseSearchQuery.VIEW_SOURCE);
      addObjectTypeControl(group, "Java sources", DatabaseSearchQuery.JAVA_SOURCE);
      }

   private void addObjectTypeControl(Composite parent, String label, final int flag)
      {
      final Button button = new Button(parent, SWT.CHECK);
      button.setText(label);
      button.addSelectionListener(new SelectionAdapter()
      {
      public void widgetSelected(SelectionEvent e)
         {
         // Sets the bit when checked; when unchecked, the bit was set because the box mirrors it,
         // so XOR clears it. E.g. objectTypes 0x03 with Functions (0x02) unchecked gives 0x01.
         if (button.getSelection())
            DatabaseSearchPage.this.objectTypes |= flag;
         else
            DatabaseSearchPage.this.objectTypes ^= flag;

         updateOKStatus();
         }
      });

      // Initial check state comes from the restored objectTypes; e.g. ALL (0x7F) checks every box.
      button.setSelection((DatabaseSearchPage.this.objectTypes & flag) != 0);
      }

   // Builds the text-pattern combo with its history, the case-sensitivity checkbox, hint labels
   // and the object-name pattern combo, keeping the bound fields in step with the widgets.
   private void addTextPatternControls(Composite parent)
      {
      final Label lblTextPattern = new Label(parent, SWT.LEFT);
      lblTextPattern.setText("Containing &text:");
      lblTextPattern.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false, 2, 1));
      lblTextPattern.setFont(parent.getFont());

      cmbPattern = new Combo(parent, SWT.SINGLE | SWT.BORDER | SWT.DROP_DOWN);
      cmbPattern.setFont(parent.getFont());
      cmbPattern.setFocus();
      cmbPattern.setText(searchPattern);
      for (final String pattern : searchPatterns)
         {
         cmbPattern.add(pattern);
         }

      // Picking a history entry refreshes the Search state.
      cmbPattern.addSelectionListener(new SelectionAdapter()
      {
      public void widgetSelected(SelectionEvent e)
         {
         updateOKStatus();
         }
      });

      cmbPattern.addModifyListener(new ModifyListener()
      {
      public void modifyText(ModifyEvent e)
         {
         // Keeps searchPattern in step with each edit so updateOKStatus and performAction read the
         // current text.
         DatabaseSearchPage.this.searchPattern = cmbPattern.getText();
         updateOKStatus();
         }
      });

      final GridData data = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
      data.widthHint = convertWidthInCharsToPixels(50);
      cmbPattern.setLayoutData(data);

      final Button chkCaseSensitive = new Button(parent, SWT.CHECK);
      chkCaseSensitive.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false, 1, 1));
      chkCaseSensitive.setFont(parent.getFont());
      chkCaseSensitive.setText("&Case sensitive");
      chkCaseSensitive.setSelection(caseSensitive);

      chkCaseSensitive.addSelectionListener(new SelectionAdapter()
      {
      public void widgetSelected(SelectionEvent e)
         {
         // Only the field changes; case sensitivity plays no part in whether Search is enabled.
         DatabaseSearchPage.this.caseSensitive = chkCaseSensitive.getSelection();
         }
      });

      final Label lblHint = new Label(parent, SWT.LEFT);
      lblHint.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 1, 1));
      lblHint.setFont(parent.getFont());
      lblHint.setAlignment(SWT.LEFT);
      lblHint.setText("(* = any string, ? = any character, \\ = escape for literals: * ?)");

      // Empty 24-pixel spacer separating the text pattern section from the name pattern section.
      new Label(parent, SWT.NONE).setLayoutData(new GridData(SWT.DEFAULT, 24));

      final Label lblObjectNamePattern = new Label(parent, SWT.NONE);
      lblObjectNamePattern.setText("Object name &patterns:");
      lblObjectNamePattern.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1));

      final Combo cmbNamePattern = new Combo(parent, SWT.SINGLE | SWT.BORDER | SWT.DROP_DOWN);
      cmbNamePattern.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
      cmbNamePattern.setText(namePattern);
      for (final String pattern : namePatterns)
         {
         cmbNamePattern.add(pattern);
         }
      cmbNamePattern.addModifyListener(new ModifyListener()
      {
      public void modifyText(ModifyEvent e)
         {
         // The name pattern is not checked by updateOKStatus; an empty value becomes '*' in
         // writeConfiguration before the query is built.
         namePattern = cmbNamePattern.getText();
         }
      });

      final Label lblObjNamePatternHint = new Label(parent, SWT.NONE);
      lblObjNamePatternHint.setText("Patterns are separated by a comma (* = any string, ? = any character)");
      lblObjNamePatternHint.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1));

      // Small spacer row closing the grid.
      new Label(parent, SWT.NONE).setLayoutData(new GridData(SWT.DEFAULT, 4));
      }

   // Enables Search only when the text pattern keeps some text after Str strips the characters *
   // and ? from both ends, at least one type bit is set, at least one schema is chosen and the
   // connection is logged on. E.g. '*?*' is rejected, '*emp?' is accepted.
   final void updateOKStatus()
      {
      final boolean patternValid = searchPattern != null
         && Str.rtrim(Str.ltrim(searchPattern, "*?"), "*?").length() > 0;
      final boolean objectTypeValid = objectTypes != 0;
      final boolean schemaValid = schemas != null && !schemas.isEmpty();

      searchPageContainer.setPerformActionEnabled(patternValid && objectTypeValid && schemaValid
         && connection != null && connection.isLoggedOn());
      }

   // Settings are saved first, which also turns an empty name pattern into '*' before the query
   // copies it; the query then runs as a background job.
   public boolean performAction()
      {
      writeConfiguration();

      NewSearchUI.runQueryInBackground(new DatabaseSearchQuery(schemas, searchPattern,
         caseSensitive, namePattern, objectTypes));
      return true;
      }

   public void setContainer(ISearchPageContainer container)
      {
      searchPageContainer = container;
      }

   // Refreshes the Search state each time the page is shown, then focuses the pattern combo, which
   // is null when only the no-connection notice was built.
   public void setVisible(boolean visible)
      {
      updateOKStatus();
      super.setVisible(visible);

      if (cmbPattern != null)
         cmbPattern.setFocus();
      }

   // All of this page's settings live in the plugin's section named by PAGE_NAME.
   private IDialogSettings getDialogSettings()
      {
      return ToadextSearchPlugin.getDefault().getDialogSettingsSection(PAGE_NAME);
      }

   // Restores case sensitivity, both histories with their newest entries as the starting patterns,
   // and the object type bits.
   private void readConfiguration()
      {
      final IDialogSettings s = getDialogSettings();
      caseSensitive = s.getBoolean(CASE_SENSITIVE);
      searchPatterns = s.getArray(SEARCH_PATTERNS);

      if (searchPatterns == null)
         {
         searchPatterns = new String[0];
         }
      else
         {
         searchPattern = searchPatterns[0];
         }

      namePatterns = s.getArray(NAME_PATTERNS);

      if (namePatterns == null)
         {
         namePatterns = new String[0];
         }
      else
         {
         namePattern = namePatterns[0];
         }

      try
         {
         // Masking with ALL drops any bit outside the known source kinds; a missing or non-numeric
         // value throws NumberFormatException and leaves the ALL default in place.
         objectTypes = s.getInt(OBJECT_TYPES) & DatabaseSearchQuery.ALL;
         }
      catch (NumberFormatException e)
         {
         // Ignore
         }
      }

   // Stores the current choices; each history gets the pattern just used at its front.
   private void writeConfiguration()
      {
      final IDialogSettings s = getDialogSettings();
      if ("".equals(namePattern))
         {
         namePattern = "*";
         }

      final String[] patterns = createHistory(searchPatterns, searchPattern);
      final String[] namePatterns = createHistory(this.namePatterns, namePattern);

      s.put(CASE_SENSITIVE, caseSensitive);
      s.put(SEARCH_PATTERNS, patterns);
      s.put(NAME_PATTERNS, namePatterns);
      s.put(OBJECT_TYPES, objectTypes);
      }

   // Returns a new history with pattern first and no other copy of it, capped at 20 entries; e.g.
   // ['a','b','c'] with 'b' gives ['b','a','c']. The passed array is left unchanged.
   private String[] createHistory(String[] searchHistory, String pattern)
      {
      final List<String> history = new ArrayList<String>(Arrays.asList(searchHistory));
      history.remove(pattern);
      history.add(0, pattern);

      // Drops the oldest entries beyond the twentieth.
      while (history.size() > 20)
         {
         history.remove(20);
         }

      return history.toArray(new String[history.size()]);
      }
   }
