/*
 * Shows a Java source object in tabs for its source, synonyms and grants. setInput follows a
 * synonym to the object it names before handing the object to the base viewer.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.models.IMJavaSource;
import com.raldaro.toadext.models.MSynonym;
import com.raldaro.toadext.ui.controls.StackTabFolder;

import org.eclipse.swt.widgets.Composite;

public class JavaSourceViewer extends AbstractObjectViewer
{
    public JavaSourceViewer(Composite parent)
    {
        super(parent);

        StackTabFolder tabFolder = getTabFolder();
        addDetailView(new ProcedureSourceViewer(tabFolder));
        addDetailView(new SynonymsViewer(tabFolder));
        addDetailView(new GrantsViewer(tabFolder));
    }

    public void setInput(Object dbo)
    {
        if (dbo instanceof MSynonym)
        {
            dbo = ((MSynonym) dbo).getDBO();
        }
        // Anything that is not Java source after unwrapping, including null, is rejected with an
        // exception.
        if (!(dbo instanceof IMJavaSource))
        {
            throw new IllegalArgumentException("dbo must be instance of IMJavaSource");
        }
        super.setInput(dbo);
    }
}
