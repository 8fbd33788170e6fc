/*
 * Shows a resizable popup outline of the parsed PL/SQL units, with a filter text box in the title
 * area above a tree fed by the parser. Typing rebuilds a lowercase wildcard pattern, which
 * NamePatternFilter applies to each unit's label or source text. The popup's own listeners and
 * NamePatternFilter share the pattern and firstMatch fields, so the first unit accepted during a
 * refresh becomes the selection. Enter, a default selection or a left click on the already
 * selected item moves the active editor to that unit and closes the popup. The constructor calls
 * create(), so every widget field is set before any IInformationControl method runs.
 */
package com.raldaro.toadext.plsqlviewer.configuration;

import com.raldaro.toadext.ToadextPlugin;
import com.raldaro.toadext.core.parser.INamedUnit;
import com.raldaro.toadext.core.parser.IPlSqlBlock;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.plsqlviewer.outline.OutlineContentProvider;
import com.raldaro.toadext.plsqlviewer.outline.OutlineLabelProvider;
import com.raldaro.toadext.plsqlviewer.outline.OutlineSorter;
import com.raldaro.toadext.util.Str;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlExtension3;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.AbstractTextEditor;

class PlSqlOutlineInformationControl extends PopupDialog
    implements IInformationControl, IInformationControlExtension3
{
  /**
   * Starts as "*" so the tree is unfiltered until the user types.
   */
  private String pattern = "*";
  /**
   * First element the filter accepted since the last text change; it is reset before each refresh.
   */
  private Object firstMatch;
  private OutlineContentProvider contentProvider;
  /**
   * Used as the tree viewer's input, so the content provider derives the whole outline from it.
   */
  private final IPlSqlParser parser;
  private TreeViewer outlineViewer;
  private OutlineLabelProvider labelProvider;
  private Text txtFilter;
  private Tree tree;

  public PlSqlOutlineInformationControl(Shell parentShell, IPlSqlParser parser)
  {
    super(parentShell, SWT.RESIZE, true, true, true, true, true, null, null);

    this.parser = parser;

    // Builds the shell now, which runs createDialogArea and createTitleControl; later calls such
    // as setInformation rely on those fields.
    create();
  }

  protected IDialogSettings getDialogSettings()
  {
    // PopupDialog reads these settings to persist size and location, and setLocation checks them
    // too.
    return ToadextPlugin.getSettings(getClass(), "quickOutline");
  }

  protected Control createDialogArea(Composite parent)
  {
    this.labelProvider = new OutlineLabelProvider();
    this.contentProvider = new OutlineContentProvider();

    this.outlineViewer = new TreeViewer(parent, SWT.FLAT);
    this.outlineViewer.setContentProvider(this.contentProvider);
    this.outlineViewer.setLabelProvider(this.labelProvider);
    this.outlineViewer.setSorter(new OutlineSorter());
    // Every level of the outline is expanded whenever input or filtering changes.
    this.outlineViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
    this.outlineViewer.addFilter(new NamePatternFilter());

    this.tree = this.outlineViewer.getTree();
    this.tree.setForeground(parent.getForeground());
    this.tree.setBackground(parent.getBackground());
    this.tree.setFont(JFaceResources.getDialogFont());

    // Escape in the tree closes the popup, like Escape in the filter box.
    this.tree.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent event)
      {
        if (event.character == SWT.ESC)
          PlSqlOutlineInformationControl.this.dispose();
      }
    });
    this.tree.addSelectionListener(new SelectionAdapter()
    {
      public void widgetDefaultSelected(SelectionEvent event)
      {
        PlSqlOutlineInformationControl.this.gotoSelectedElement();
      }
    });
    // Hovering selects the item under the pointer; lastItem keeps repeated moves within one item
    // from resetting the selection.
    this.tree.addMouseMoveListener(new MouseMoveListener() {
      private TreeItem lastItem = null;

      public void mouseMove(MouseEvent e)
      {
        if (PlSqlOutlineInformationControl.this.tree.equals(e.getSource()))
        {
          TreeItem item = PlSqlOutlineInformationControl.this.tree.getItem(new Point(e.x, e.y));
          if ((item != null) && (!item.equals(this.lastItem)))
          {
            this.lastItem = item;
            PlSqlOutlineInformationControl.this.tree.setSelection(new TreeItem[] { this.lastItem });
          }
        }
      }
    });
    this.tree.addMouseListener(new MouseAdapter() {
      public void mouseUp(MouseEvent e) {
        // Only a left-button release with something selected can trigger a jump.
        if ((PlSqlOutlineInformationControl.this.tree.getSelectionCount() < 1) || (e.button != 1)) {
          return;
        }
        if (PlSqlOutlineInformationControl.this.tree.equals(e.getSource())) {
          TreeItem item = PlSqlOutlineInformationControl.this.tree.getItem(new Point(e.x, e.y));
          // Jumps only when the release lands on the item the hover already selected; releasing
          // over empty space gives a null item and does nothing.
          if (PlSqlOutlineInformationControl.this.tree.getSelection()[0].equals(item)) {
            PlSqlOutlineInformationControl.this.gotoSelectedElement();
          }
        }
      }
    });
    return this.tree;
  }

  protected Control createTitleControl(Composite parent)
  {
    this.txtFilter = new Text(parent, SWT.NONE);
    Dialog.applyDialogFont(this.txtFilter);
    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    data.horizontalAlignment = GridData.FILL;
    data.verticalAlignment = GridData.CENTER;
    this.txtFilter.setLayoutData(data);

    this.txtFilter.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent event)
      {
        if (event.character == '\r')
          PlSqlOutlineInformationControl.this.gotoSelectedElement();
        // Arrow keys move focus into the tree and select the first root if nothing is selected
        // yet, so keyboard navigation continues there.
        if ((event.keyCode == SWT.ARROW_DOWN) || (event.keyCode == SWT.ARROW_UP)) {
          PlSqlOutlineInformationControl.this.tree.setFocus();
          int items = PlSqlOutlineInformationControl.this.tree.getItemCount();
          if ((PlSqlOutlineInformationControl.this.tree.getSelectionCount() == 0) && (items > 0)) {
            PlSqlOutlineInformationControl.this.tree.setSelection(PlSqlOutlineInformationControl.this.tree.getItem(0));
          }
        }
        if (event.character == SWT.ESC)
          PlSqlOutlineInformationControl.this.dispose();
      }
    });
    this.txtFilter.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent event) {
        // The text is lowercased and gets a trailing "*", e.g. "Get" becomes "get*"; empty text
        // gives "*", the initial unfiltered pattern.
        PlSqlOutlineInformationControl.this.pattern = (((Text)event.widget).getText().toLowerCase() + "*");
        // Cleared first so the filter pass below records the first element accepted under the new
        // pattern.
        PlSqlOutlineInformationControl.this.firstMatch = null;
        // Painting is suspended while the tree is refreshed, expanded and scrolled, and is
        // re-enabled at the end of this method.
        PlSqlOutlineInformationControl.this.tree.setRedraw(false);
        PlSqlOutlineInformationControl.this.outlineViewer.refresh();
        PlSqlOutlineInformationControl.this.outlineViewer.expandAll();
        int items = PlSqlOutlineInformationControl.this.tree.getItemCount();
        if (items > 0) {
          PlSqlOutlineInformationControl.this.tree.setTopItem(PlSqlOutlineInformationControl.this.tree.getItem(0));
        }

        // Without a match the current selection is simply revealed again; otherwise the first
        // match is selected and scrolled into view.
        if (PlSqlOutlineInformationControl.this.firstMatch == null)
          PlSqlOutlineInformationControl.this.outlineViewer.setSelection(PlSqlOutlineInformationControl.this.outlineViewer.getSelection(), true);
        else
          PlSqlOutlineInformationControl.this.outlineViewer.setSelection(new StructuredSelection(PlSqlOutlineInformationControl.this.firstMatch), true);
        PlSqlOutlineInformationControl.this.tree.setRedraw(true);
      }
    });
    // Tab traversal in the title area stops only at the filter box.
    parent.setTabList(new Control[] { this.txtFilter });
    return this.txtFilter;
  }

  /**
   * Selects the chosen unit in the active editor, which is cast to AbstractTextEditor. A named
   * unit gets its name selected: a unit at offset 120 with name offset 10 and name "FOO" selects
   * 130 to 133. Other units get a zero-length caret at their start. The popup closes even when
   * nothing is selected.
   */
  private void gotoSelectedElement()
  {
    IStructuredSelection sel = (IStructuredSelection)this.outlineViewer.getSelection();
    if (!sel.isEmpty()) {
      IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
      IWorkbenchPage page = window.getActivePage();
      AbstractTextEditor editor = (AbstractTextEditor)page.getActiveEditor();

      IPlSqlUnit unit = (IPlSqlUnit)sel.getFirstElement();
      int begin;
      int length;
      if ((unit instanceof INamedUnit)) {
        INamedUnit namedUnit = (INamedUnit)unit;
        begin = unit.getOffset() + namedUnit.getNameOffset();
        length = namedUnit.getName().length();
      }
      else {
        length = 0;
        begin = unit.getOffset();
      }

      editor.selectAndReveal(begin, length);
    }

    dispose();
  }

  public void setInformation(String information)
  {
    // The information string is ignored; the parser always becomes the input, and the first root
    // is preselected.
    this.outlineViewer.setInput(this.parser);
    int items = this.tree.getItemCount();
    if (items > 0) {
      this.tree.setSelection(this.tree.getItem(0));
    }
  }

  public void addDisposeListener(DisposeListener listener)
  {
    getShell().addDisposeListener(listener);
  }

  public void addFocusListener(FocusListener listener)
  {
    getShell().addFocusListener(listener);
  }

  public Point computeSizeHint()
  {
    // The size hint is simply the shell's current size.
    return getShell().getSize();
  }

  public void dispose() {
    close();
  }

  public boolean isFocusControl() {
    // Counts as focused when either the tree or the filter box holds focus.
    return (this.tree.isFocusControl()) || (this.txtFilter.isFocusControl());
  }

  public void removeDisposeListener(DisposeListener listener)
  {
    getShell().removeDisposeListener(listener);
  }

  public void removeFocusListener(FocusListener listener)
  {
    getShell().removeFocusListener(listener);
  }

  public void setBackgroundColor(Color background)
  {
    // Colours are applied to the whole contents area, not only the tree.
    applyBackgroundColor(background, getContents());
  }

  public void setFocus()
  {
    // The shell is forced to take focus first, then the filter box, so typing goes straight into
    // the filter.
    getShell().forceFocus();
    this.txtFilter.setFocus();
  }

  public void setForegroundColor(Color foreground) {
    applyForegroundColor(foreground, getContents());
  }

  public void setLocation(Point location) {
    // A passed location is applied only when location is not persisted or no settings exist;
    // otherwise the stored location wins.
    if ((!getPersistLocation()) || (getDialogSettings() == null))
      getShell().setLocation(location);
  }

  public void setSize(int width, int height)
  {
    getShell().setSize(width, height);
  }

  /**
   * Size constraints are ignored.
   */
  public void setSizeConstraints(int minWidth, int minHeight) {
  }

  public void setVisible(boolean visible) {
    getShell().setVisible(visible);
  }

  public Rectangle computeTrim() {
    return getShell().computeTrim(0, 0, 0, 0);
  }

  public Rectangle getBounds() {
    return getShell().getBounds();
  }

  public boolean restoresLocation() {
    return true;
  }

  public boolean restoresSize() {
    return true;
  }

  /**
   * Keeps an element when its lowercased text matches the pattern or when any descendant is kept,
   * so parents of matching units stay visible. Named units and blocks are matched on their label
   * text; other units are matched on their source.
   */
  private class NamePatternFilter extends ViewerFilter
  {
    private NamePatternFilter()
    {
    }

    public boolean select(Viewer viewer, Object parentElement, Object element)
    {
      String text;
      if (((element instanceof INamedUnit)) || ((element instanceof IPlSqlBlock)))
        text = PlSqlOutlineInformationControl.this.labelProvider.getText(element);
      else {
        text = ((IPlSqlUnit)element).getSource();
      }
      if (Str.wildcardMatch(text.toLowerCase(), PlSqlOutlineInformationControl.this.pattern)) {
        // Keeps only the first accepted element; because the recursion calls select on children,
        // that element may be a descendant reached while checking its parent.
        PlSqlOutlineInformationControl.this.firstMatch = (PlSqlOutlineInformationControl.this.firstMatch == null ? element : PlSqlOutlineInformationControl.this.firstMatch);
        return true;
      }
      return hasUnfilteredChild(viewer, element);
    }

    /**
     * Recurses through select, so every child of a subtree can be checked again when the viewer
     * later filters that level itself.
     */
    private boolean hasUnfilteredChild(Viewer viewer, Object element)
    {
      for (Object child : PlSqlOutlineInformationControl.this.contentProvider.getChildren(element)) {
        if (select(viewer, element, child)) {
          return true;
        }
      }
      return false;
    }
  }
}
