/*
 * Presents whichever schema viewer is visible as one selection provider for the view site.
 * Listeners are kept in its own lists and mirrored onto the current viewer. When setViewer
 * switches viewers, every listener moves from the old viewer to the new one and then sees the new
 * viewer's selection.
 */
package com.raldaro.toadext.explorer;

import com.raldaro.toadext.explorer.viewer.ISchemaViewer;
import com.raldaro.toadext.util.ListenerList;

import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

class SchemaBrowserSelectionProvider implements IPostSelectionProvider {
    /**
     * These lists outlive each viewer and are the source for registering listeners again after a
     * switch.
     */
    private final ListenerList<ISelectionChangedListener> selectionListeners = new ListenerList<ISelectionChangedListener>();
    private final ListenerList<ISelectionChangedListener> postSelectionListeners = new ListenerList<ISelectionChangedListener>();
    private ISchemaViewer viewer;
    
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        selectionListeners.add(listener);
        
        if(viewer != null) {
            viewer.addSelectionChangedListener(listener);
        }
    }
    
    /**
     * Returns the empty selection until a viewer is set.
     */
    public IStructuredSelection getSelection() {
        return viewer == null ? StructuredSelection.EMPTY : viewer.getSelection();
    }
    
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        selectionListeners.remove(listener);
        
        if(viewer != null) {
            viewer.removeSelectionChangedListener(listener);
        }
    }

    public void setSelection(ISelection selection) {
        viewer.setSelection(selection);
    }
    
    public void addPostSelectionChangedListener(ISelectionChangedListener listener) {
        postSelectionListeners.add(listener);
        
        if(viewer != null) {
            viewer.addPostSelectionChangedListener(listener);
        }        
    }
    
    public void removePostSelectionChangedListener(ISelectionChangedListener listener) {
        postSelectionListeners.remove(listener);
        
        if(viewer != null) {
            viewer.removePostSelectionChangedListener(listener);
        }                
    }
    
    /**
     * Moves all listeners off the old viewer before adding them to the new one, so no listener
     * stays registered on a hidden viewer. viewer must not be null, since it is used right away.
     */
    public void setViewer(ISchemaViewer viewer) {
        if(this.viewer != null) {
            removeAllListeners(this.viewer);
        }
        
        this.viewer = viewer;
        addAllListeners(viewer);
        
        /* Re-apply the viewer's selection so the listeners see it. */
        viewer.setSelection(viewer.getSelection());
    }
    
    /**
     * Plain and post-selection listeners are added separately, each list to its matching
     * registration method.
     */
    protected void addAllListeners(ISchemaViewer viewer) {
        for(ISelectionChangedListener listener : selectionListeners) {
            viewer.addSelectionChangedListener(listener);
        }

        for(ISelectionChangedListener listener : postSelectionListeners) {
            viewer.addPostSelectionChangedListener(listener);
        }
    }
    
    /**
     * Counterpart of addAllListeners, used on the outgoing viewer.
     */
    private void removeAllListeners(ISchemaViewer viewer) {
        for(ISelectionChangedListener listener : selectionListeners) {
            viewer.removeSelectionChangedListener(listener);
        }

        for(ISelectionChangedListener listener : postSelectionListeners) {
            viewer.removePostSelectionChangedListener(listener);
        }
    }
}
