package com.raldaro.toadext.editors;

import com.raldaro.toadext.core.parser.INamedUnit;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.ISyntaxCheckListener;
import com.raldaro.toadext.editors.actions.FoldingActionGroup;
import com.raldaro.toadext.editors.actions.ISqlEditorActionConstants;
import com.raldaro.toadext.editors.actions.ISqlEditorActionDefinitionIds;
import com.raldaro.toadext.editors.actions.OpenDeclarationAction;
import com.raldaro.toadext.editors.actions.QuickOutlineAction;
import com.raldaro.toadext.editors.actions.ToggleCommentAction;
import com.raldaro.toadext.editors.inputs.IConnectionEditorInput;
import com.raldaro.toadext.editors.inputs.IPlSqlEditorInput;
import com.raldaro.toadext.editors.plsql.PlSqlOutlinePage;
import com.raldaro.toadext.editors.plsql.StoredProcedureDocumentProvider;
import com.raldaro.toadext.model.events.ModelAdapter;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.plsqlviewer.configuration.PlSqlConfiguration;
import com.raldaro.toadext.plsqlviewer.pldoc.IPlDocResolver;
import com.raldaro.toadext.plsqlviewer.pldoc.PlDocResolverDetector;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;
import com.raldaro.toadext.project.ToadextNature;
import com.raldaro.toadext.project.util.ProjectHelper;
import com.raldaro.toadext.qp5.Message;
import com.raldaro.toadext.sql.SqlExecutionException;
import com.raldaro.toadext.ui.actions.AbstractConnectionMenu;
import com.raldaro.toadext.ui.services.IActiveConnectionListener;
import com.raldaro.toadext.ui.services.IConnectionProvider;
import com.raldaro.toadext.util.ListenerList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.ContentAssistAction;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Base of the SQL Worksheet and the PL/SQL editor: a text editor bound to a connection.
 */
public abstract class AbstractSqlEditor extends TextEditor implements IConnectionProvider {

    private static final String SYNTAX_ERROR = "toadext.annotation.syntaxError";

    private static final StoredProcedureDocumentProvider DOCUMENT_PROVIDER = new StoredProcedureDocumentProvider();

    private final ListenerList<IActiveConnectionListener> activeConnectionListeners = new ListenerList<IActiveConnectionListener>();
    private IMConnection connection;
    private FoldingActionGroup foldingActionGroup;
    private PlSqlOutlinePage outlinePage;
    private IPlSqlSourceViewer syntaxCheckedViewer;

    private final ModelAdapter<IMConnection> connectionListener = new ModelAdapter<IMConnection>() {
        @Override
        protected void modelChanged(IMConnection model, ModelProperty property) {
            if (property == MConnection.IConnectionProperties.STATE) {
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (getSourceViewer() != null && getSourceViewer().getTextWidget() != null
                            && !getSourceViewer().getTextWidget().isDisposed()) {
                            refreshToolbar();
                        }
                    }
                });
            }
        }
    };

    private final ISyntaxCheckListener syntaxCheckListener = new ISyntaxCheckListener() {
        @Override
        public void syntaxCheckFinished(final List<Message> messages) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    showSyntaxErrors(messages);
                }
            });
        }
    };

    @Override
    protected void initializeEditor() {
        super.initializeEditor();
        setSourceViewerConfiguration(new PlSqlConfiguration());
    }

    @Override
    protected void setDocumentProvider(IEditorInput input) {
        if (input instanceof IPlSqlEditorInput) {
            setDocumentProvider(DOCUMENT_PROVIDER);
        } else {
            super.setDocumentProvider(input);
        }
    }

    @Override
    protected void doSetInput(IEditorInput input) throws CoreException {
        super.doSetInput(input);
        IMConnection cn = null;
        if (input instanceof IConnectionEditorInput) {
            cn = ((IConnectionEditorInput) input).getConnection();
        } else if (input instanceof IFileEditorInput) {
            IProject project = ((IFileEditorInput) input).getFile().getProject();
            if (project.isOpen() && project.hasNature(ToadextNature.ID)) {
                cn = ((ToadextNature) project.getNature(ToadextNature.ID)).getDefaultConnection(false);
            }
        }
        if (getSourceViewer() == null) {
            attach(cn);
        } else {
            setConnection(cn);
        }
    }

    private void attach(IMConnection cn) {
        if (connection != null) {
            connection.removeListener(connectionListener);
        }
        connection = cn;
        if (cn != null) {
            cn.addListener(connectionListener);
        }
    }

    @Override
    public IMConnection getConnection() {
        return connection;
    }

    public void setConnection(IMConnection cn) {
        attach(cn);
        IEditorInput input = getEditorInput();
        if (cn != null && input instanceof IConnectionEditorInput) {
            ((IConnectionEditorInput) input).setConnection(cn);
        }
        if (getSourceViewer() instanceof PlSqlSourceViewer) {
            ((PlSqlSourceViewer) getSourceViewer()).setConnection(cn);
            refreshToolbar();
        }
        for (IActiveConnectionListener listener : activeConnectionListeners) {
            listener.connectionChanged(this, cn);
        }
    }

    @Override
    public void addActiveConnectionListener(IActiveConnectionListener listener) {
        activeConnectionListeners.add(listener);
    }

    @Override
    public void removeActiveConnectionListener(IActiveConnectionListener listener) {
        activeConnectionListeners.remove(listener);
    }

    protected boolean logon(IMConnection cn) throws SqlExecutionException {
        return ProjectHelper.logon(cn);
    }

    protected abstract void refreshToolbar();

    public IPlSqlSourceViewer getPlSqlSourceViewer() {
        return (IPlSqlSourceViewer) getSourceViewer();
    }

    public FoldingActionGroup getFoldingActionGroup() {
        return foldingActionGroup;
    }

    protected void configureSyntaxCheck(IPlSqlSourceViewer viewer) {
        syntaxCheckedViewer = viewer;
        viewer.getParser().addSyntaxCheckListener(syntaxCheckListener);
        viewer.getParser().reconfigure("oracle");
    }

    private void showSyntaxErrors(List<Message> messages) {
        IAnnotationModel model = syntaxCheckedViewer.getAnnotationModel();
        if (model == null) {
            return;
        }
        List<Annotation> old = new ArrayList<Annotation>();
        for (Iterator<?> i = model.getAnnotationIterator(); i.hasNext();) {
            Annotation annotation = (Annotation) i.next();
            if (SYNTAX_ERROR.equals(annotation.getType())) {
                old.add(annotation);
            }
        }
        for (Annotation annotation : old) {
            model.removeAnnotation(annotation);
        }
        for (Message message : messages) {
            int offset = (int) message.getOffset();
            int length = Math.max(1, (int) (message.getEndingOffset() - message.getOffset()));
            model.addAnnotation(new Annotation(SYNTAX_ERROR, false, message.getText()), new Position(offset, length));
        }
    }

    @Override
    public void createPartControl(Composite parent) {
        super.createPartControl(parent);
        foldingActionGroup = new FoldingActionGroup(this, getSourceViewer());
    }

    @Override
    protected void createActions() {
        super.createActions();
        ResourceBundle bundle = ResourceBundle.getBundle(ISqlEditorActionConstants.BUNDLE_NAME);

        IAction action = new ContentAssistAction(bundle, "ContentAssistProposal.", this);
        action.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
        setAction(ISqlEditorActionConstants.CONTENT_ASSIST, action);

        action = new ToggleCommentAction(bundle, "ToggleComment.", this);
        action.setActionDefinitionId(ISqlEditorActionDefinitionIds.TOGGLE_COMMENT);
        setAction(ISqlEditorActionConstants.TOGGLE_COMMENT, action);

        action = new OpenDeclarationAction(bundle, "OpenDeclaration.", this);
        action.setActionDefinitionId(ISqlEditorActionDefinitionIds.OPEN_DECLARATION);
        setAction(ISqlEditorActionConstants.OPEN_DECLARATION, action);

        action = new QuickOutlineAction(bundle, "QuickOutline.", this);
        action.setActionDefinitionId(ISqlEditorActionDefinitionIds.QUICK_OUTLINE);
        setAction(ISqlEditorActionConstants.QUICK_OUTLINE, action);
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == IContentOutlinePage.class) {
            if (outlinePage == null) {
                outlinePage = new PlSqlOutlinePage();
                outlinePage.addSelectionChangedListener(new ISelectionChangedListener() {
                    @Override
                    public void selectionChanged(SelectionChangedEvent event) {
                        Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
                        if (element instanceof IPlSqlUnit && getSite().getPage().getActivePart() instanceof ContentOutline) {
                            revealUnit((IPlSqlUnit) element);
                        }
                    }
                });
            }
            return adapter.cast(outlinePage);
        }
        if (adapter == IPlDocResolver.class) {
            return getSourceViewer() == null ? null : adapter.cast(new PlDocResolverDetector(getPlSqlSourceViewer()).getResolver());
        }
        return super.getAdapter(adapter);
    }

    private void revealUnit(IPlSqlUnit unit) {
        if (unit instanceof INamedUnit) {
            INamedUnit namedUnit = (INamedUnit) unit;
            selectAndReveal(unit.getOffset() + namedUnit.getNameOffset(), namedUnit.getName().length());
        } else {
            selectAndReveal(unit.getOffset(), 0);
        }
    }

    @Override
    public void dispose() {
        attach(null);
        if (syntaxCheckedViewer != null) {
            syntaxCheckedViewer.getParser().removeSyntaxCheckListener(syntaxCheckListener);
        }
        if (foldingActionGroup != null) {
            foldingActionGroup.dispose();
        }
        super.dispose();
    }

    /**
     * Drop-down of the connections; the chosen one becomes the editor's connection.
     */
    protected class ConnectionMenu extends AbstractConnectionMenu {
        public ConnectionMenu() {
        }

        @Override
        protected void onConnectionChanged(IMConnection cn) {
            setConnection(cn);
        }

        @Override
        protected IMConnection getActiveConnection() {
            return getConnection();
        }
    }
}
