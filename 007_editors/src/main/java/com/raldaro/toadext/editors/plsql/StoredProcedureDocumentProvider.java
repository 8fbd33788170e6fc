/*
 * Document provider for stored procedure editors that takes documents from storage. Saving does
 * nothing, and each request for an annotation model returns a new, empty AnnotationModel.
 */
package com.raldaro.toadext.editors.plsql;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.editors.text.StorageDocumentProvider;

public class StoredProcedureDocumentProvider extends StorageDocumentProvider
{
    /**
     * Left empty, so this provider never writes document changes back anywhere.
     */
    @Override
    protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument document, boolean overwrite)
        throws CoreException
    {
    }

    @Override
    public IAnnotationModel getAnnotationModel(Object element) {
        return new AnnotationModel();
    }
}
