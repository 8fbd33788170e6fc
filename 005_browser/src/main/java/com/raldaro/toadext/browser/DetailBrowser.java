/*
 * An Eclipse editor that shows one database object of a connection at a time. It picks a viewer
 * for each object through the open-strategy registry and keeps one viewer per viewer class,
 * stacked in a shared container. showDBO wraps onObjectSelected in a busy cursor and a redraw
 * pause. onObjectSelected records navigation history, or holds the object in PartActivationContext
 * until the part becomes visible. It then swaps the top viewer, fills the header label and fires
 * selection and active-connection events. Selections from the current viewer are passed on to this
 * part's own listener lists, and outline selections are pushed back into the viewer through
 * selectionChanged.
 */
package com.raldaro.toadext.browser;

import com.dranevex.instrumentation.RuntimeIntelligence;
import com.raldaro.toadext.browser.navigation.DetailBrowserNavigationLocation;
import com.raldaro.toadext.browser.navigation.IDBONavigationContext;
import com.raldaro.toadext.browser.registry.IOpenStrategy;
import com.raldaro.toadext.browser.registry.OpenStrategyRegistry;
import com.raldaro.toadext.browser.viewer.AbstractObjectViewer;
import com.raldaro.toadext.editors.inputs.IConnectionEditorInput;
import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.events.IModelListener;
import com.raldaro.toadext.model.events.ModelAdapter;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.AbstractStoredDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IStoredDBO;
import com.raldaro.toadext.models.IUnknownDBO;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.models.ModelType;
import com.raldaro.toadext.plsqlviewer.pldoc.IPlDocResolver;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.actions.CopySelectionToClipboardAction;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.controls.StackTabFolder;
import com.raldaro.toadext.ui.lru.IRecentlyUsedService;
import com.raldaro.toadext.ui.services.IActiveConnectionListener;
import com.raldaro.toadext.ui.services.IConnectionProvider;
import com.raldaro.toadext.ui.util.Hourglass;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.util.PartAdapter;
import com.raldaro.toadext.util.ListenerList;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.INavigationHistory;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.INavigationLocationProvider;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class DetailBrowser extends EditorPart implements IConnectionProvider, IPostSelectionProvider, ISelectionListener, INavigationLocationProvider {

    public static final String ID = "com.raldaro.toadext.ToadextDetailBrowser";

    /**
     * Passed with every feature tick; showDBO stores the simple class name of the last requested
     * object here under "Showed DBO".
     */
    private final Properties properties = new Properties();

    /**
     * Keeps the editor tab title equal to the connection's display name when the connection is
     * renamed; it is added in setInput and removed in dispose.
     */
    private final IModelListener<IMConnection> connectionListener = new ModelAdapter<IMConnection>() {
        @Override
        protected void modelChanged(IMConnection model, ModelProperty property) {
            if (property == MConnection.IConnectionProperties.NAME)
                setPartName(model.getDisplayName());
        }
    };

    /**
     * Built with the part, and its constructor hooks it at once, so activation and close
     * notifications arrive from the start.
     */
    private final PartActivationContext activationContext = new PartActivationContext(this);

    /**
     * Selection sent to outline listeners; it wraps either a model or a tab item and is empty only
     * when that object is null, for example when the tab folder has no selected tab. getNode
     * builds a new TreeNode on each call.
     */
    public static class OutlineSelection implements ISelection {

        private final Object selection;

        OutlineSelection(CTabItem tab) {
            this.selection = tab;
        }

        OutlineSelection(IModel model) {
            this.selection = model;
        }

        @Override
        public boolean isEmpty() {
            return selection == null;
        }

        public TreeNode getNode() {
            return new TreeNode(selection);
        }
    };

    /**
     * Holds an object that was requested while the editor was hidden and shows it when this
     * browser is activated. Only the latest request is kept: init moves the drop listener from the
     * earlier pending object to the new one.
     */
    static class PartActivationContext extends PartAdapter {

        private final DetailBrowser browser;
        AbstractDBO model;
        private IDBONavigationContext viewerContext;

        /**
         * If the pending object is dropped before activation, it is replaced by a NoObject, so
         * activation shows the empty state instead of a dropped object.
         */
        final IModelListener<AbstractDBO> listener = new ModelAdapter<AbstractDBO>() {
            @Override
            public void modelDropped(AbstractDBO model) {
                PartActivationContext.this.model = new NoObject();
            }
        };

        PartActivationContext(DetailBrowser detailsEditor) {
            this.browser = detailsEditor;
            hook();
        }

        /**
         * model must not be null, because a listener is added to it directly.
         */
        void init(AbstractDBO model, IDBONavigationContext vc) {
            if (this.model != null)
                this.model.removeListener(listener);
            this.model = model;
            this.viewerContext = vc;
            model.addListener(listener);
        }

        /**
         * A tick is counted for every activation notification. When this browser is activated with
         * a pending object, that object is shown without forcing the fallback tab, and the pending
         * state is cleared so it is shown only once.
         */
        @Override
        public void partActivated(IWorkbenchPart part) {
            RuntimeIntelligence.featureTick("DetailBrowser");
            if ((part == browser) && (model != null)) {
                browser.showDBO(model, viewerContext, false);
                model.removeListener(listener);
                model = null;
            }
        }

        /**
         * The adapter is unhooked only when this browser closes; featureStop runs for every close
         * notification the adapter receives.
         */
        @Override
        public void partClosed(IWorkbenchPart part) {
            if (part == browser)
                unhook();
            RuntimeIntelligence.featureStop("DetailBrowser");
        }
    }

    /**
     * One viewer per viewer class, created lazily by getViewer and reused for later objects that
     * map to the same class. detailSelectionListener is attached once, at creation, and removed in
     * dispose.
     */
    private final HashMap<Class<? extends AbstractObjectViewer>, AbstractObjectViewer> viewers = new HashMap<Class<? extends AbstractObjectViewer>, AbstractObjectViewer>();
    private AbstractObjectViewer currentViewer;
    private Composite container;
    /**
     * Header line showing the object's optionally owner-qualified name, its type and its creation
     * and last DDL dates.
     */
    private Label info;

    /**
     * The object now shown, which may be the strategy's replacement for the one requested; null
     * when nothing is shown. modelListener is attached to it while it is shown.
     */
    private AbstractDBO selectedDBO;
    private ISelection detailsSelection;
    /**
     * Turns a detail-viewer selection into an OutlineSelection. If the first element is an IModel,
     * the outline gets that model; otherwise, including an empty selection, it gets the current
     * viewer's selected tab. Only the regular selection listeners are notified.
     */
    private final ISelectionChangedListener detailSelectionListener = new ISelectionChangedListener() {
        public void selectionChanged(SelectionChangedEvent event) {
            detailsSelection = event.getSelection();
            final IModel model;
            if ((detailsSelection instanceof IStructuredSelection) && (!detailsSelection.isEmpty())) {
                Object firstElement = ((IStructuredSelection) detailsSelection).getFirstElement();
                model = firstElement instanceof IModel ? (IModel) firstElement : null;
            } else
                model = null;

            OutlineSelection outlineSelection;
            if (model == null) {
                StackTabFolder tabFolder = currentViewer.getTabFolder();
                CTabItem item = tabFolder.getSelection();
                outlineSelection = new OutlineSelection(item);
            } else {
                outlineSelection = new OutlineSelection(model);
            }
            fireSelectionEvent(selectionListeners, new SelectionChangedEvent(DetailBrowser.this, outlineSelection));
        }
    };

    /**
     * When the shown object is dropped, a NoObject takes its place. Because that is an
     * IUnknownDBO, onObjectSelected takes its else branch: it hides the viewers and shows "No
     * object selected."
     */
    private final IModelListener<AbstractDBO> modelListener = new ModelAdapter<AbstractDBO>() {
        @Override
        public void modelDropped(AbstractDBO model) {
            model.removeListener(this);
            showDBO(new DetailBrowser.NoObject(), null, false);
        }
    };

    private final ListenerList<ISelectionChangedListener> selectionListeners = new ListenerList<ISelectionChangedListener>();
    private final ListenerList<ISelectionChangedListener> postSelectionListeners = new ListenerList<ISelectionChangedListener>();
    /**
     * Passes the current viewer's selection to this part's selection listeners unchanged.
     */
    private final ISelectionChangedListener selectionListener = new ISelectionChangedListener() {
        public void selectionChanged(SelectionChangedEvent event) {
            fireSelectionEvent(selectionListeners, event);
        }
    };

    /**
     * Post selections go to post-selection listeners. Text selections also go to the regular
     * listeners, so those listeners see caret and text changes from text views.
     */
    private final ISelectionChangedListener postSelectionListener = new ISelectionChangedListener() {
        public void selectionChanged(SelectionChangedEvent event) {
            fireSelectionEvent(postSelectionListeners, event);
            if (event.getSelection() instanceof ITextSelection)
                fireSelectionEvent(selectionListeners, event);
        }
    };

    /**
     * Called with this part and its connection each time an object is shown in a viewer.
     */
    private final ListenerList<IActiveConnectionListener> activeConnectionListeners = new ListenerList<IActiveConnectionListener>();

    /**
     * Reuses the browser already open for the connection, found by an input with that connection
     * and no object, and activates it only when bringOnTop is true; otherwise it opens a new one.
     * The one-element array carries the result out of the anonymous class. An exception inside is
     * reported by SafeRunnable and leaves the result null.
     */
    public static DetailBrowser open(final IMConnection connection, final boolean bringOnTop) {
        final DetailBrowser[] browser = new DetailBrowser[1];
        SafeRunnable.run(new SafeRunnable() {
            @Override
            public void run() throws Exception {
                final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                browser[0] = (DetailBrowser) page.findEditor(new DetailBrowserInput(connection));
                if (browser[0] != null) {
                    if (bringOnTop)
                        page.activate(browser[0]);
                } else {
                    browser[0] = (DetailBrowser) page.openEditor(new DetailBrowserInput(connection), ID);
                }
            }
        });
        return browser[0];
    }

    /**
     * Models that are not AbstractDBO, and objects without a connection, are ignored.
     */
    public static void show(IModel model, boolean setFocus) {
        if (model instanceof AbstractDBO) {
            AbstractDBO dbo = (AbstractDBO) model;
            IMConnection connection = dbo.getConnection();
            if (connection != null)
                open(connection, true).showDBO(dbo, null, setFocus);
        }
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    /**
     * Accepts only connection inputs. It registers the part as a page selection listener, so
     * outline selections reach selectionChanged, and as the site's selection provider, and it
     * installs the copy action handler.
     */
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        RuntimeIntelligence.featureStart("DetailBrowser");
        if (!(input instanceof IConnectionEditorInput)) {
            throw new PartInitException("Invalid Input: Must be DetailsEditorInput");
        } else {
            setSite(site);
            setInput(input);
            site.getPage().addSelectionListener(this);
            site.setSelectionProvider(this);
            IActionBars actionBars = getEditorSite().getActionBars();
            actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(), new CopySelectionToClipboardAction());
            actionBars.updateActionBars();
        }
    }

    /**
     * super.setInput must run first because getConnection reads the stored input. The part name
     * starts as the input name: the object's name, or the connection input's name.
     */
    @Override
    protected void setInput(IEditorInput input) {
        super.setInput(input);
        getConnection().addListener(connectionListener);
        setPartName(input.getName());
    }

    /**
     * Removes the detail listener from every cached viewer, then the model, page and connection
     * listeners; setCurrentDetailViewer(null) removes the relay listeners from the current viewer.
     */
    @Override
    public void dispose() {
        for (Viewer viewer : viewers.values())
            viewer.removeSelectionChangedListener(detailSelectionListener);
        if (selectedDBO != null)
            selectedDBO.removeListener(modelListener);
        getSite().getPage().removeSelectionListener(this);
        getConnection().removeListener(connectionListener);
        setCurrentDetailViewer(null);
        super.dispose();
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * Builds a wrapping header label above a stack-layout container that holds the viewers. If the
     * input carries an object, it is shown at once with the fallback tab, and the title image is
     * its icon with a browser overlay at offset 8,9, cached under the icon name plus ".browser".
     */
    @Override
    public void createPartControl(Composite parent) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.raldaro.toadext.doc.describe_objects");
        parent.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
        final Composite comp = new Composite(parent, SWT.FLAT);
        comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        comp.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 3, 5, 0, 0));
        comp.setBackground(parent.getBackground());
        info = new Label(comp, SWT.WRAP);
        info.setBackground(parent.getBackground());
        info.setLayoutData(new GridData(GridData.FILL_BOTH));

        container = new Composite(parent, SWT.FLAT);
        container.setLayout(LayoutFactory.createStackLayout(5, 5));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        container.setBackground(parent.getBackground());
        IEditorInput input = getEditorInput();
        if (input instanceof DetailBrowserInput) {
            IStoredDBO dbo = ((DetailBrowserInput) input).getDBO();
            if (dbo instanceof AbstractDBO) {
                String fullImageName = IconFactory.getImageName(dbo) + ".browser";
                Image baseImage = IconFactory.get(dbo);
                Image overlayImage = IconFactory.getImage("browser-small");
                showDBO((AbstractDBO) dbo, null, true);
                setTitleImage(IconFactory.decorateImage(baseImage, fullImageName, overlayImage, 8, 9));
                markNavigationLocation();
            }
        }
    }

    @Override
    public void setFocus() {
        container.setFocus();
    }

    /**
     * Joins the detail viewer's elements with the shown object, viewer elements first. The cast
     * requires the last detail selection to be a StructuredSelection.
     */
    public StructuredSelection getAllSelections() {
        List<Object> selections = new ArrayList<Object>();
        if (detailsSelection != null)
            selections.addAll(((StructuredSelection) detailsSelection).toList());
        if (selectedDBO != null)
            selections.add(selectedDBO);
        return new StructuredSelection(selections);
    }

    /**
     * Core switch between objects; callers go through showDBO for the busy cursor and redraw
     * handling.
     */
    private void onObjectSelected(final AbstractDBO dbo, IDBONavigationContext context, boolean activateFallbackTab) {
        RuntimeIntelligence.featureTick("DetailBrowser", properties);
        // Asking again for the object already shown does nothing; the check uses identity.
        if (selectedDBO == dbo)
            return;
        // Records the object being left in navigation history so Back returns to it; a placeholder
        // is never recorded.
        if ((selectedDBO != null) && (!(selectedDBO instanceof IUnknownDBO)))
            markNavigationLocation();
        // While hidden, the request is only stored; PartActivationContext replays it through
        // showDBO when this part is activated.
        if (!getSite().getPage().isPartVisible(this)) {
            activationContext.init(dbo, context);
            return;
        }

        if (selectedDBO != null)
            selectedDBO.removeListener(modelListener);

        IOpenStrategy strategy = getOpenStrategy(dbo);
        // Placeholder objects, and objects with no registered strategy, fall to the empty state
        // below.
        if ((strategy != null) && (!(dbo instanceof IUnknownDBO))) {
            setCurrentDetailViewer(getViewer(strategy, container, dbo));
            // The strategy may give back a different object than the one requested; that object is
            // what is shown, listened to and compared by the identity check above.
            selectedDBO = strategy.getDBO(dbo);
            selectedDBO.addListener(modelListener);
            DateFormat format = DateFormat.getDateTimeInstance();
            String whereIsIt = " ";
            // The owner prefix appears only when the owner differs from the connection's current
            // schema. With current schema APP and object OTHER.T the text starts " OTHER.T (", and
            // for an object owned by APP it starts " T (". The casts below require the shown
            // object to be an AbstractStoredDBO, and a missing date prints "<unknown>".
            if (!getConnection().getCurrentSchema().getName().equals(selectedDBO.getOwnerName()))
                whereIsIt = whereIsIt + selectedDBO.getOwnerName() + ".";
            Date modif = ((AbstractStoredDBO) selectedDBO).getModificationDate();
            String modifS = modif == null ? "<unknown>" : format.format(modif);
            Date creat = ((AbstractStoredDBO) selectedDBO).getCreationDate();
            String creatS = creat == null ? "<unknown>" : format.format(creat);
            String infoText = whereIsIt + MessageFormat.format("{0} ({1})   created: {2}   Last DDL: {3}", selectedDBO.getName(), selectedDBO.getType().getDisplayName(), creatS, modifS);
            info.setText(infoText);

            ((StackLayout) container.getLayout()).topControl = currentViewer.getControl();
            container.setVisible(true);
            container.getParent().layout(true, true);
            // The context is set before the input, so the viewer already has it when it loads the
            // object.
            currentViewer.setContext(context);
            currentViewer.setInput(selectedDBO);

            // -1 means the strategy names no tab. Otherwise that tab is selected, its viewer
            // refreshed and the strategy's selection for the requested object revealed. With no
            // tab named, tab 0 is selected only when the caller asked for the fallback tab.
            int index = strategy.getTabIndex(selectedDBO);
            if (index != -1) {
                IStructuredSelection selection = strategy.getSelection(dbo);
                showTab(index);
                Viewer tabViewer = currentViewer.getTabFolder().getViewer();
                tabViewer.refresh();
                tabViewer.setSelection(selection, true);
            } else if (activateFallbackTab) {
                showTab(0);
            }
            fireSelectConnection(getConnection());
        } else {
            // Empty state: the viewers are hidden and no viewer or object remains current.
            container.setVisible(false);
            info.setText("No object selected.");
            setCurrentDetailViewer(null);
            selectedDBO = null;
        }
        // Marks again so that the object now shown becomes the current history entry.
        if ((selectedDBO != null) && (!(selectedDBO instanceof IUnknownDBO)))
            markNavigationLocation();
        // Both regular and post-selection listeners get the new selection, which holds the shown
        // object or is empty.
        SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
        fireSelectionEvent(selectionListeners, event);
        fireSelectionEvent(postSelectionListeners, event);
    }

    /**
     * Selects the tab and then sends a synthetic Selection event with that item, so the folder's
     * selection listeners run as they would after a user click. index must be a valid tab index of
     * the current viewer's folder.
     */
    public void showTab(int index) {
        StackTabFolder folder = currentViewer.getTabFolder();
        Event e = new Event();
        e.item = folder.getItem(index);
        folder.setSelection(index);
        folder.notifyListeners(SWT.Selection, e);
    }

    /**
     * The viewer class needs a public constructor that takes a Composite. If construction fails,
     * SafeRunnable reports it, nothing is cached, and this returns null.
     */
    private AbstractObjectViewer getViewer(IOpenStrategy strategy, final Composite container, AbstractDBO model) {
        final Class<? extends AbstractObjectViewer> clazz = strategy.getViewerClass(model);
        if (!viewers.containsKey(clazz))
            SafeRunnable.run(new SafeRunnable() {
                public void run() throws Exception {
                    AbstractObjectViewer viewer = clazz.getConstructor(Composite.class).newInstance(container);
                    viewers.put(clazz, viewer);
                    viewer.addSelectionChangedListener(detailSelectionListener);
                }
            });
        return viewers.get(clazz);
    }

    private IOpenStrategy getOpenStrategy(AbstractDBO model) {
        return OpenStrategyRegistry.getDefault().get(model);
    }

    /**
     * markLocation makes the workbench ask this part for a navigation location. The resulting
     * current location is then sent to the regular selection listeners, wrapped in a selection
     * that is empty when there is no location.
     */
    private void markNavigationLocation() {
        INavigationHistory navigationHistory = getSite().getPage().getNavigationHistory();
        navigationHistory.markLocation(this);
        INavigationLocation location = navigationHistory.getCurrentLocation();
        StructuredSelection selection = location == null ? StructuredSelection.EMPTY : new StructuredSelection(location);
        SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
        for (ISelectionChangedListener listener : selectionListeners)
            listener.selectionChanged(event);
    }

    /**
     * Needs createPartControl to have run, because it uses container. An exception from
     * onObjectSelected is caught by SafeRunnable, so redraw and the hourglass are always restored.
     * Stored objects are added to the recently used list even when their display is only deferred.
     */
    public void showDBO(final AbstractDBO model, final IDBONavigationContext viewerContext, final boolean activateFallbackTab) {
        Hourglass.on();
        properties.setProperty("Showed DBO", model.getClass().getSimpleName());
        container.setRedraw(false);
        if (model instanceof IStoredDBO)
            getSite().getService(IRecentlyUsedService.class).add((IStoredDBO) model);
        SafeRunnable.run(new SafeRunnable() {
            public void run() throws Exception {
                onObjectSelected(model, viewerContext, activateFallbackTab);
            }
        });
        container.setRedraw(true);
        Hourglass.off();
    }

    /**
     * The clipboard selection and the PL/Doc resolver come from the current viewer, or from its
     * current view for the resolver; without a viewer the call falls through to the superclass. A
     * new outline page is created on each request.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Object getAdapter(Class adapter) {
        if ((currentViewer != null) && (adapter == IClipboardSelection.class))
            return currentViewer.getClipboardSelection();
        if (adapter == IContentOutlinePage.class)
            return new DetailBrowserOutlinePage(this);
        if ((adapter == IPlDocResolver.class) && (currentViewer != null)) {
            IAdaptable currentView = currentViewer.getCurrentView();
            return currentView == null ? null : currentView.getAdapter(adapter);
        }
        return super.getAdapter(adapter);
    }

    public IMConnection getConnection() {
        return ((IConnectionEditorInput) getEditorInput()).getConnection();
    }

    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        selectionListeners.add(listener);
    }

    /**
     * Exposes only the shown object, not the selection inside the viewer; getAllSelections gives
     * both.
     */
    public ISelection getSelection() {
        return selectedDBO == null ? StructuredSelection.EMPTY : new StructuredSelection(selectedDBO);
    }

    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        selectionListeners.remove(listener);
    }

    public void addPostSelectionChangedListener(ISelectionChangedListener listener) {
        postSelectionListeners.add(listener);
    }

    public void removePostSelectionChangedListener(ISelectionChangedListener listener) {
        postSelectionListeners.remove(listener);
    }

    /**
     * Selections set from outside are ignored; the shown object changes only through showDBO.
     */
    public void setSelection(ISelection selection) {
    }

    private void fireSelectionEvent(ListenerList<ISelectionChangedListener> listeners, final SelectionChangedEvent event) {
        for (ISelectionChangedListener listener : listeners)
            listener.selectionChanged(event);
    }

    /**
     * Acts only on non-empty structured selections from the outline view whose page belongs to
     * this browser. It pushes them into the current viewer with redraw off, and the finally block
     * turns redraw back on even if setSelection throws.
     */
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        if ((!selection.isEmpty()) && (part instanceof ContentOutline) && (selection instanceof StructuredSelection)) {
            IPage currentPage = ((ContentOutline) part).getCurrentPage();
            if ((currentPage instanceof DetailBrowserOutlinePage) && (((DetailBrowserOutlinePage) currentPage).getDetailBrowser() == this))
                try {
                    currentViewer.getControl().setRedraw(false);
                    currentViewer.setSelection(selection);
                } finally {
                    currentViewer.getControl().setRedraw(true);
                }
        }
    }

    /**
     * The empty and the full location differ only in the boolean passed to the location.
     */
    public INavigationLocation createEmptyNavigationLocation() {
        return new DetailBrowserNavigationLocation(this, false);
    }

    public INavigationLocation createNavigationLocation() {
        return new DetailBrowserNavigationLocation(this, true);
    }

    public AbstractDBO getCurrentDBO() {
        return selectedDBO;
    }

    public AbstractObjectViewer getCurrentDetailViewer() {
        return currentViewer;
    }

    /**
     * Moves the relay listeners from the old viewer to the new one, so only the current viewer's
     * selections reach this part's listeners; null detaches them all.
     */
    private void setCurrentDetailViewer(AbstractObjectViewer viewer) {
        if (currentViewer != null) {
            currentViewer.removeSelectionChangedListener(selectionListener);
            currentViewer.removePostSelectionChangedListener(postSelectionListener);
        }
        currentViewer = viewer;
        if (currentViewer != null) {
            currentViewer.addSelectionChangedListener(selectionListener);
            currentViewer.addPostSelectionChangedListener(postSelectionListener);
        }
    }

    public void addActiveConnectionListener(IActiveConnectionListener listener) {
        activeConnectionListeners.add(listener);
    }

    public void removeActiveConnectionListener(IActiveConnectionListener listener) {
        activeConnectionListeners.remove(listener);
    }

    private void fireSelectConnection(IMConnection connection) {
        for (IActiveConnectionListener listener : activeConnectionListeners)
            listener.connectionChanged(this, connection);
    }

    /**
     * Placeholder with no connection, the name "unknown" and an undefined type. As an IUnknownDBO
     * it never gets a viewer and is never recorded in navigation history.
     */
    static class NoObject extends AbstractDBO implements IUnknownDBO {
        NoObject() {
            super(null, "unknown", ModelType.UNDEFINED);
        }
    }
}
