/*
 * Builds clipboard text from a viewer's current selection, but only when the viewer's control has
 * focus. A text viewer gives its selected text. A content viewer joins the display names of
 * supported selected items with ", ", using the parent's name for index columns and the formatted
 * grantee for grants.
 */
package com.raldaro.toadext.ui.clipboard;

import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.MGrant;
import com.raldaro.toadext.models.MIndexColumn;
import com.raldaro.toadext.util.OraUtil;

import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IStructuredSelection;

public class ViewerSelection extends AbstractClipboardSelection {

    @SuppressWarnings( "unchecked" )
    public ViewerSelection( final TextViewer viewer )
    {
        if( viewer.getTextWidget().isFocusControl() ) {
            text = ( ( TextSelection )viewer.getSelection() ).getText();
        }
    }

    @SuppressWarnings( "unchecked" )
    public ViewerSelection( final ContentViewer viewer )
    {
        // The cast comes before the focus check, so any viewer passed here must return a
        // structured selection even when it is not focused.
        final IStructuredSelection selection = ( IStructuredSelection )viewer.getSelection();
        if( viewer.getControl().isFocusControl() ) {
            final StringBuilder sb = new StringBuilder();
            for( final Object item : selection ) {
                if( item instanceof MIndexColumn ) {
                    sb.append( ( ( MIndexColumn )item ).getParent().getDisplayName() );
                    sb.append( ", " );
                } else if( item instanceof MGrant ) {
                    sb.append( OraUtil.makeDisplayName( ( ( MGrant )item ).getGrantee() ) );
                    sb.append( ", " );
                } else if( item instanceof INamedModel ) {
                    sb.append( ( ( INamedModel )item ).getDisplayName() );
                    sb.append( ", " );
                }
            }
            // Removes the ", " left after the last item, e.g. "A, B, " becomes "A, B"; if no item
            // matched, text becomes an empty string.
            if( sb.length() > 2 ) {
                sb.setLength( sb.length() - 2 );
            }
            text = sb.toString();
        }
    }

}
