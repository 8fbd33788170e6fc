package com.raldaro.toadext.editors.inputs;

import com.raldaro.toadext.models.IMConnection;

import org.eclipse.ui.IEditorInput;

/** Editor input which requires a connection to be associated. */
public interface IConnectionEditorInput extends IEditorInput {

    /** 
     * Returns a connection associated with the input. 
     */
    public abstract IMConnection getConnection();
    
    /** 
     * Sets a connection for the editor input.
     * 
     * @param cn
     * @throws IllegalArgumentException if the given connection is <code>null</code>.
     */
    public abstract void setConnection(IMConnection cn);
}
