/*
 * Reloads the model collection that the active part supplies through
 * getAdapter(IModelCollection.class). The action is enabled only while that adapter is non-null.
 */
package com.raldaro.toadext.explorer.actions;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.ui.actions.AbstractConnectionAction;

import org.eclipse.jface.action.IAction;

public class RefreshCollectionAction extends AbstractConnectionAction {
    
    @Override
    protected void doRun(IAction action) throws Exception {
        IModelCollection<?> collection = getCollection();
        
        // A null check here as well, since the adapter is looked up again on each call.
        if (collection != null) {
            collection.reload(true);
        }
    }
    
    private IModelCollection<?> getCollection() {
        return (IModelCollection<?>) getPart().getAdapter(IModelCollection.class);
    }
    
    @Override
    protected boolean isEnabled() {
        return getCollection() != null;
    }
}
