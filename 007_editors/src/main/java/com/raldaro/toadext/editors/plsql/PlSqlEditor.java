/*
 * Editor for PL/SQL text, showing a toolbar strip with a connection label above a
 * PlSqlSourceViewer. init activates two UI contexts, and dispose deactivates them again. Each new
 * input adds its object to the recently-used service, refreshes the title icon and shows that
 * object's compile errors. Saving a non-file input runs SaveAndCompileAction, which runs every
 * CREATE statement parsed from the viewer on the connection and marks compile errors for each
 * created object. File inputs are touched after a compile and on dispose.
 */
package com.raldaro.toadext.editors.plsql;

import com.raldaro.toadext.core.parser.CreateStatement;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.PlSqlParser;
import com.raldaro.toadext.core.parser.SqlStatement;
import com.raldaro.toadext.editors.AbstractSqlEditor;
import com.raldaro.toadext.editors.IPlSqlEditor;
import com.raldaro.toadext.editors.ToadextEditorsPlugin;
import com.raldaro.toadext.editors.actions.ExportStoredProcedureAction;
import com.raldaro.toadext.editors.inputs.IPlSqlEditorInput;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.lru.IRecentlyUsedService;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.util.Str;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionDelegate;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.FileEditorInput;

/** 
 * Main editor class for any DBO that can be stored into the database.
 */
public class PlSqlEditor extends AbstractSqlEditor implements IPlSqlEditor {

    /**
     * Starts disabled; refreshToolbar enables it once a connection exists.
     */
    private final SaveAndCompileAction saveAndCompileAction = new SaveAndCompileAction();
	private ToolBarManager tbm;
	private PlSqlSourceViewer viewer;
    private IContextActivation plSqlEditingContext;
    private IContextActivation plSqlEditorContext;
    private Label label;
    /**
     * Created in doSetInput, so editorSaved and performSave depend on an input having been set
     * first.
     */
    private TitleImageUpdater titleImageUpdater;
	
    
    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        super.init(site, input);
        
        IContextService service = site.getService(IContextService.class);
        // Both activations are kept so dispose can deactivate exactly these handles.
        plSqlEditingContext = service.activateContext("com.raldaro.toadext.PlSqlEditingContext");
        plSqlEditorContext = service.activateContext("com.raldaro.toadext.PlSqlEditorContext");
    }

	private void addToRecentlyUsed(ICompilableDBO dbo) {
        // Inputs built from plain text carry no DBO, so nothing is recorded for them.
        if(dbo != null) {
            IRecentlyUsedService service = getSite().getService(IRecentlyUsedService.class);
            service.add(dbo);
        }
    }

    @Override
	protected void refreshToolbar() {
	    final IMConnection cn = getConnection();
		
	    saveAndCompileAction.setEnabled(cn != null);
		// The icon hints that running will log on first. A connection that exists but is not
		// logged on shows "connect-run". A logged-on connection shows "run", and so does a missing
		// one, in which case the action is disabled.
		saveAndCompileAction.setImageDescriptor(ImageDescriptor.createFromImage(IconFactory.getImage(cn != null && !cn.isLoggedOn() ? "connect-run" : "run")));
		// For example, a logged-on connection displayed as X gives " Connection: X (connected)",
		// and no connection gives " Connection: <not connected>".
		label.setText(" Connection: " + (cn == null ? "<not connected>" : cn.getDisplayName() + (cn.isLoggedOn() ? " (connected)" : " (not connected)")));
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	protected void editorSaved() {
		// The input's name can change after a save, so the tab text is read from it again.
		setPartName(getEditorInput().getName());
		titleImageUpdater.run();		
		super.editorSaved();
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		
		final ProjectionViewer projectionViewer = (ProjectionViewer) getSourceViewer();

		ProjectionSupport projectionSupport = new ProjectionSupport(projectionViewer, getAnnotationAccess(), getSharedColors());
		projectionSupport.install();
		// Toggling after install switches the viewer into projection mode, so folding is shown.
		projectionViewer.doOperation(ProjectionViewer.TOGGLE);

		// Must come after super.createPartControl, because the label and the action it updates are
		// only built inside createSourceViewer.
		refreshToolbar();
	}
	
    @Override
    protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles) {
       
       	// One-column grid: the toolbar strip fills the width at the top, and the viewer's
       	// composite below takes the remaining space.
       	parent.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
	    parent.setBackground(LayoutFactory.getColor(SWT.COLOR_LIST_BACKGROUND));
	    
	    Composite sourceComp = new Composite(parent, SWT.FLAT);
	    sourceComp.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0, 0, 1));
	    sourceComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		
	    sourceComp.setBackground(LayoutFactory.getColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));		
	    
	    createToolbar(sourceComp);

	    Composite composite = new Composite(parent, SWT.NONE);
	    composite.setLayoutData(new GridData(GridData.FILL_BOTH));
	    composite.setLayout(new FillLayout());	 
	    
	    // The viewer gets the editor's connection so that it works against the same database as
	    // the toolbar actions.
	    viewer = new PlSqlSourceViewer(composite, ruler, getOverviewRuler(), isOverviewRulerVisible(), styles);
	    viewer.setConnection(getConnection());
	    getSourceViewerDecorationSupport(viewer);
	    
	    // Needs tbm from createToolbar and the viewer created above, so it must stay after both.
	    addToolBarActions();
		configureSyntaxCheck(viewer);
	    
	    return viewer;
	}

	
	
	private void addToolBarActions() {
	    tbm.add(saveAndCompileAction);

	    // Exporting is offered only for inputs that are not workspace files.
	    if (!(getEditorInput() instanceof FileEditorInput)) {
            tbm.add(new Separator());
            tbm.add(new ExportStoredProcedureAction(viewer));
	    }
	    
	    tbm.add(new Separator());
	    
	    tbm.add(new ConnectionMenu());
	    // Forces the toolbar to rebuild its items after the actions are added.
	    tbm.update(true);
    }
	
	private void createToolbar(Composite parent) {
		
        // A 1-pixel-high row used below as a spacer or, with the shadow background, as a divider
        // line.
        GridData height_1 = new GridData(GridData.FILL_HORIZONTAL);
        height_1.heightHint = 1;

        label = new Label(parent, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

        Composite composite3 = new Composite(parent, SWT.FLAT);
        composite3.setLayoutData(height_1);

        Composite composite = new Composite(parent, SWT.FLAT);
	    composite.setLayoutData(height_1);
	    composite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW)); 

	    Composite composite4 = new Composite(parent, SWT.FLAT);
        composite4.setLayoutData(height_1);


	    Composite toolbar = new Composite(parent, SWT.FLAT);
        toolbar.setLayout(LayoutFactory.createGridLayout(2, 0, 0, 0, 0));
	    toolbar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        ToolBar tb = new ToolBar(toolbar, SWT.FLAT | SWT.WRAP | SWT.HORIZONTAL);
	    tb.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	    tbm = new ToolBarManager(tb);
	    

	    Composite composite2 = new Composite(parent, SWT.FLAT);
        composite2.setLayoutData(height_1);
	}

	@Override
	public void dispose() {
	    IContextService service = getSite().getService(IContextService.class);
        service.deactivateContext(plSqlEditingContext);
        service.deactivateContext(plSqlEditorContext);

		IEditorInput input = getEditorInput();
	    if(input instanceof IFileEditorInput) {
			IFileEditorInput fileInput = ((IFileEditorInput) input);
			try {
				// Touching the file marks it as changed in the workspace. A failure is only
				// logged, so super.dispose still runs.
				fileInput.getFile().touch(null);
			} catch (CoreException e) {
				ToadextEditorsPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.raldaro.toadext.editors", "Error during updating resource", e));
			}
		}
		super.dispose();
	}

	@Override
    protected void performSave(boolean overwrite, IProgressMonitor progressMonitor) {
        super.performSave(overwrite, progressMonitor);
        // File inputs are only written by the base save. For other inputs, saving means storing
        // and compiling in the database, after which the icon is refreshed.
        if (!(getEditorInput() instanceof FileEditorInput)) {
            saveAndCompileAction.run();
            titleImageUpdater.run();
        }
    }
    
	@Override
    protected void doSetInput(IEditorInput input) throws CoreException {
		// The DBO is recorded before the base class takes the input.
		if(input instanceof IPlSqlEditorInput) {
	        addToRecentlyUsed(((IPlSqlEditorInput) input).getDBO());
		}
		super.doSetInput(input);
		titleImageUpdater = new TitleImageUpdater(this);
		titleImageUpdater.run();
		
	    IPlSqlSourceViewer slv = getPlSqlSourceViewer();
	    // Guarded because the source viewer may not have been created yet when the input is set.
	    if (slv != null) {
	        slv.clearCompileErrors(getEditorInput());
	        if(input instanceof IPlSqlEditorInput) { 
	            // Offset 0 because the whole editor text is this object's source.
	            slv.showCompileErrors(((IPlSqlEditorInput) input).getDBO(), 0, getEditorInput());
	        }
	    }
    }
    
    @Override
    public void setTitleImage(Image newImage) {
        super.setTitleImage(newImage);
    }
    

	public static class Delegate extends ActionDelegate implements IWorkbenchWindowActionDelegate {
		
		@Override
		public void run(IAction action) {
			// Acts on the active editor, which is cast straight to PlSqlEditor.
			PlSqlEditor editor = (PlSqlEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			String id = action.getActionDefinitionId();

			if (id.equals("toadext.command.plsql.STORE_INTO_DATABASE")) {
				// A file input is compiled without being saved. Any other input goes through
				// doSave, which reaches performSave and so compiles there.
				if (editor.getEditorInput() instanceof FileEditorInput) {
					editor.saveAndCompileAction.run();
				} else {
					editor.doSave(new NullProgressMonitor());
					
				}
			}
		}

		@Override public void init(IWorkbenchWindow window) { }
	}

	private class SaveAndCompileAction extends ToadextAction {
		SaveAndCompileAction() {
			super("run", "Store into database", "Store into database and compile");
			setEnabled(false);
		}

		@Override
		protected void execute() throws Exception {
		    IMConnection cn = getConnection();
		    // If logging on does not succeed, nothing is run.
		    if (!logon(cn)) {
		        return;
		    }
	        
		    final IPlSqlParser parser = viewer.getParser();
	
			IEditorInput input = getEditorInput();
			// Old markers are cleared once, before the loop, so errors from every statement in
			// this run stay visible together.
			viewer.clearCompileErrors(input);
			for (SqlStatement st : parser.getStatements()) {
				if (st instanceof CreateStatement) {
	                // Carriage returns are removed. Str.rtrim then receives tab, newline, space
	                // and slash as the trailing characters, and its result is what gets executed.
	                String source = st.getSource().replace("\r", "");
	                cn.getSqlExecutor().execute(new SqlCommand(Str.rtrim(source, "\t\n /"), ""));	                                                
					// The object is looked up from the untrimmed source.
					ICompilableDBO newDBO = PlSqlParser.getDBOfromSource(cn, source);
					if(newDBO != null) {
						newDBO.refresh();
						// The statement's offset places each object's errors at its own position
						// in the full editor text.
						viewer.showCompileErrors(newDBO, st.getOffset(), getEditorInput());
						addToRecentlyUsed(newDBO);
						setTitleImage(IconFactory.get(newDBO));
						// Each created object overwrites the title, so with two CREATE statements
						// the tab ends up named after the second.
						setPartName(newDBO.getName());
					}
				}
			}
				
			if (input instanceof IFileEditorInput) {
				IFileEditorInput fileInput = (IFileEditorInput) input;
				// Touching the file marks it as changed after the compile.
				fileInput.getFile().touch(null);
			}
		}
	}
	
	static class TitleImageUpdater implements Runnable {
		private final IPlSqlEditor editor;
		public TitleImageUpdater(IPlSqlEditor editor) { this.editor = editor; }
	
		@Override
		public void run() {
			// Does nothing for other input types or when the input holds no DBO.
			if(editor.getEditorInput() instanceof IPlSqlEditorInput) {
    			ICompilableDBO dbo = ((IPlSqlEditorInput) editor.getEditorInput()).getDBO();
    			if(dbo != null) {
    				editor.setTitleImage(IconFactory.get(dbo));
    			}
			}
			
		}
	}
}
