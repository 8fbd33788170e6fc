/*
 * Shows the connections of an IConnectionService as a tree in one of two modes. Flat mode lists
 * each connection with its open editors as children. Grouped mode puts connections under an
 * upper-cased key built from the SID property. The content provider takes the service as viewer
 * input and rebuilds the key map on every getElements call in grouped mode; getChildren and
 * getParent read that map and repeat the same key computation. The label provider grays,
 * italicizes and adds a tooltip to connections whose status is not READY, and the sorter lists
 * default-origin connections first.
 */
package com.raldaro.toadext.connections.view;

import com.raldaro.toadext.browser.DetailBrowserInput;
import com.raldaro.toadext.models.ConnectionStatus;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.models.Origin;
import com.raldaro.toadext.oracle.sql.OracleConnectionProperties;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.services.IConnectionProvider;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

class ConnectionListViewer extends TreeViewer {
	/**
	 * Read by the content provider on each getElements call, so a change takes effect only when
	 * the viewer next asks for its elements.
	 */
	private boolean groupBySID = false;

	public ConnectionListViewer(Composite parent, int style) {
	    super(parent, style);
		setContentProvider(new MyContentProvider());
		setLabelProvider(new MyLabelProvider());
		setSorter(new MySorter());
	}

	public void setGroupBySID(boolean value) {
		groupBySID = value;
	}
	
	private class MyContentProvider implements ITreeContentProvider {
		/**
		 * Group key to its connections. It is filled only in grouped mode and is what getChildren
		 * returns for a String node.
		 */
		private final Map<String, List<IMConnection>> sids = new HashMap<String, List<IMConnection>>();
		private IConnectionService connectionService = null;

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// The viewer input is cast to IConnectionService, so any other input type fails here.
			connectionService = (IConnectionService) newInput;
		}

		public Object[] getChildren(Object element) {
			if (element instanceof IMConnection) {
				return getEditors((IMConnection) element);
			} else if (element instanceof String) {
				return sids.get(element).toArray();
			} else {
				return new Object[0];
			}
		}

		public Object[] getElements(Object inputElement) {
			if (connectionService == null) {
				return new Object[0];
			}
			if (groupBySID) {
				sids.clear();

				List<IMConnection> connections = connectionService.getConnections();
				for (IMConnection con : connections) {
					MConnection connection = (MConnection) con;
					OracleConnectionProperties props = new OracleConnectionProperties(connection.getProperties());
					// The key is the upper-cased SID, or the alias from the connect string when
					// the SID is the empty string. For example, SIDs "orcl" and "ORCL" land in the
					// same group, "ORCL".
					String sid = "".equals(props.getSID()) ? getAlias(connection) : props.getSID().toUpperCase(); 
					if (!sids.containsKey(sid)) {
						sids.put(sid, new ArrayList<IMConnection>());
					}
					sids.get(sid).add(connection);
				}
				
				// In grouped mode the roots are the key strings themselves, which is why String
				// elements are treated as group nodes throughout.
				return (sids.keySet().toArray());
			} else {
				return connectionService.getConnections().toArray();
			}
		}

		/**
		 * Tries the SERVICE_NAME token of the JDBC connect string first, then the SID token, and
		 * falls back to the whole connect string; each result is upper-cased.
		 */
		private String getAlias(final MConnection connection) {
			final OracleConnectionProperties props = new OracleConnectionProperties(connection.getProperties());

			String sid = getTokenValue(props.getJdbcConnectString(), "SERVICE_NAME");
			if (sid != null) {
				return sid.toUpperCase();
			} else {
				sid = getTokenValue(props.getJdbcConnectString(), "SID");
				if (sid != null) {
					return sid.toUpperCase();
				}
				return props.getJdbcConnectString().toUpperCase();
			}
		}

		/**
		 * The token is searched case-insensitively. Scanning then starts just past the token plus
		 * the length of "=", and the text before the next ")" is passed to Str.translate together
		 * with the characters space and "=". For example, "(SERVICE_NAME=orcl)" yields temp
		 * "orcl)" and parts[0] "orcl". A search with no match returns null.
		 */
		private String getTokenValue(String string, String token) {
			int pos = string.toUpperCase().indexOf(token);
			String value = null;
			if (pos > 0) {
				String temp = string.substring(pos + (token + "=").length());
				String [] parts = temp.split("\\)");
				value = Str.translate(parts[0], " =", "");
			}
			return value;
		}

		public Object getParent(Object element) {
			if (element instanceof String) {
				return null;
			} else if (element instanceof IMConnection) {
				MConnection connection = (MConnection) element;
				OracleConnectionProperties props = new OracleConnectionProperties(connection.getProperties());
				// Uses the same key rule as getElements, so a connection's parent is the group
				// string it was filed under.
				return "".equals(props.getSID()) ? getAlias(connection) : props.getSID().toUpperCase(); 
			}
			// Any other element is taken to be an editor providing a connection, whose parent is
			// that connection.
			return ((IConnectionProvider) element).getConnection();
		}

		public boolean hasChildren(Object element) {
			// For a connection this calls getEditors, so expanding state depends on the
			// workbench's open editors and not on the cached map.
			return getChildren(element).length > 0 ? true : false;
		}

		private Object[] getEditors(IMConnection connection) {
			ArrayList<IEditorPart> editors = new ArrayList<IEditorPart>();
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

			// Editors are listed only when a page is active and the connection is logged on;
			// otherwise the connection shows no children.
			if(page != null && connection.isLoggedOn()) {
				for (IEditorReference ref : page.getEditorReferences()) {
					// getEditor(false) does not restore editors that are not yet instantiated. It
					// returns null for them, so they fail the instanceof check and are left out.
					IEditorPart editor = ref.getEditor(false);
					if (editor instanceof IConnectionProvider) {
						// Matching is by identity, so a duplicated connection with equal settings
						// does not collect this connection's editors.
						if (((IConnectionProvider) editor).getConnection() == connection) {
							editors.add(ref.getEditor(false));
						}
					}
				}
			}
			return editors.toArray();
		}
	}
	
	private class MyLabelProvider extends ColumnLabelProvider {
		private Font italic;

		@Override
		public String getText(Object element) {
			if (element instanceof IMConnection) {
				return ((IMConnection) element).getDisplayName();
			} else if (element instanceof IEditorPart) {
			    IEditorPart editor = (IEditorPart) element;
                IEditorInput editorInput = editor.getEditorInput();
                if (editorInput instanceof DetailBrowserInput) {
                    DetailBrowserInput input = (DetailBrowserInput) editorInput;
                    if (input.getDBO() == null) {
                        // A detail browser opened without a database object shows the editor's
                        // registered name rather than its title.
                        return editor.getEditorSite().getRegisteredName();
                    }
                }
				return editor.getTitle();
			} else if (element instanceof String) {
				return (String) element;
			} else {
				// Only connections, editors and group keys are expected in this tree; anything
				// else is rejected.
				throw new IllegalArgumentException();
			}			
		}

		public Image getImage(Object element) {
			if (element instanceof String) {
				// Group key nodes all share the "schemas" icon, while other elements get an icon
				// chosen by IconFactory for the element itself.
				return IconFactory.getImage("schemas");
			} else {			
				return IconFactory.get(element);
			}
		}
		
		@Override
		public Color getForeground(Object element) {
			if (isIncorrectConnection(element)) {
				return Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
			} else {
				return super.getForeground(element);
			}
		}

	    @Override
		public String getToolTipText(Object element) {
	    	if (isIncorrectConnection(element)) {
	    		IMConnection connection =(IMConnection) element;
	    		return connection.getStatus().getText();
	    	} else {
	    		return super.getToolTipText(element);
	    	}
	    }

		@Override
		public Font getFont(Object element) {
			if (isIncorrectConnection(element)) {
				// Created lazily once from the first font data of the system font and reused for
				// every non-READY connection.
				if (italic == null) {
					Font systemFont = Display.getDefault().getSystemFont();
					italic = new Font(Display.getDefault(), systemFont.getFontData()[0].getName(), systemFont.getFontData()[0].getHeight(), SWT.ITALIC);
				}

				return italic;
			} else {
				return super.getFont(element);
			}
		}

	    /**
	     * True only for connections whose status is not READY; editors and group keys are never
	     * marked.
	     */
	    private boolean isIncorrectConnection(Object element) {
			if (element instanceof IMConnection) {
				IMConnection connection =(IMConnection) element;
				if (!ConnectionStatus.READY.equals(connection.getStatus())) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void dispose() {
			super.dispose();
			
			if (italic != null) {
				// The italic font is created here by this provider, so it has to be disposed here
				// as well.
				italic.dispose();
			}
		}
	}
	
	/**
	 * Connections of Origin.DEFAULT get category 0 and everything else category 1. ViewerSorter
	 * orders by category before comparing labels, so default connections come first.
	 */
	private static class MySorter extends ViewerSorter {
		public int category(Object element) {
			if (element instanceof IMConnection && ((IMConnection) element).getOrigin() == Origin.DEFAULT) {
				return 0;
			} else {
				return 1;
			}
		}
	}
}
