/*
 * Opens a package method inside its package, preferring the body over the spec: if the method's
 * parent is a spec with a body the body is shown, otherwise the spec itself. The viewer class
 * follows from that choice, PackageBodyViewer for an MPackageBody and PackageViewer otherwise. The
 * method is passed as the selection and tab 0 is requested. The model must implement IMethod.
 */
package com.raldaro.toadext.browser.registry;

import com.raldaro.toadext.browser.viewer.AbstractObjectViewer;
import com.raldaro.toadext.browser.viewer.PackageBodyViewer;
import com.raldaro.toadext.browser.viewer.PackageViewer;
import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.IBody;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMethod;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.ISpec;
import com.raldaro.toadext.models.MPackageBody;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class MethodOpenStrategy implements IOpenStrategy {
    @Override
    public Class<? extends AbstractObjectViewer> getViewerClass(INamedModel model) {
        // When getDBO returns null (parent is not a spec), null is not an MPackageBody, so
        // PackageViewer is returned.
        if (getDBO(model) instanceof MPackageBody) {
            return PackageBodyViewer.class;
        }
        return PackageViewer.class;
    }

    @Override
    public AbstractDBO getDBO(INamedModel model) {
        ICompilableDBO parent = (((IMethod) model).getParent());
        if (parent instanceof ISpec) {
            IBody body = ((ISpec) parent).getBody();
            return body == null ? (AbstractDBO) parent : (AbstractDBO) body;
        }
        // Parents that are not specs give no object to open.
        return null;
    }

    @Override
    public int getTabIndex(INamedModel model) {
        return 0;
    }

    @Override
    public IStructuredSelection getSelection(INamedModel model) {
        return new StructuredSelection(model);
    }
}
