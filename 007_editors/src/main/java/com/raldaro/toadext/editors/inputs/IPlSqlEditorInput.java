/*
 * Connection editor input that also holds a compilable database object.
 */
package com.raldaro.toadext.editors.inputs;

import com.raldaro.toadext.models.ICompilableDBO;

public interface IPlSqlEditorInput extends IConnectionEditorInput {


    ICompilableDBO getDBO();


    void setDBO(ICompilableDBO dbo);

}
