package com.raldaro.toadext.editors.inputs;

import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.ModelType;
import com.raldaro.toadext.ui.IconFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IStorageEditorInput;

/** 
 * Editor input containing a PL/SQL object (procedure, function, package spec etc.) or some other text. 
 */
public class PlSqlEditorInput extends ConnectionEditorInput implements IStorageEditorInput, IPlSqlEditorInput {

    /**
     * The same storage instance is kept for the input's lifetime; setDBO only replaces its text.
     */
    private final PlSqlStorage storage = new PlSqlStorage();
    private ICompilableDBO dbo;

    
    /**
     * The connection is taken from the DBO, so the input always uses the connection the object
     * belongs to.
     */
    public PlSqlEditorInput(ICompilableDBO dbo) {
        super(dbo.getConnection());
        setDBO(dbo);
    }

    
    /**
     * Text-only input: dbo stays null, so getName shows the connection name, the tooltip is empty,
     * and equals matches only this instance.
     */
    public PlSqlEditorInput(IMConnection connection, String s) {
        super(connection);
        storage.setText(s);
    }

    /** 
     * Sets a new DBO for which this editor input is sets.
     */
    @Override
    public void setDBO(ICompilableDBO dbo) {

		// The object is refreshed before its source is loaded into the storage, and the connection
		// is replaced to match the new DBO.
		IMConnection connection = dbo.getConnection();
        this.dbo = dbo;
        this.dbo.refresh();
        setConnection(connection);
        storage.setText(getSource(dbo));
    }
    
    /** 
     * Actual source for the given dbo; the object name is qualified with its schema
     * when the schema is not the connection's default one.
     */
    static String getSource(ICompilableDBO dbo) {
		IMConnection connection = dbo.getConnection();
		String s = dbo.loadSource(false);
		// Schemas are compared by reference, not by name.
		if (connection.getDefaultSchema() != dbo.getSchema()) {
			// Locale.US keeps lowercasing independent of the user's locale. The keyword match is
			// case-sensitive, so only a lowercase keyword in the source gets qualified.
			String s1 = dbo.getType().getName().toLowerCase(Locale.US);
			// quoteReplacement keeps '$' or '\' in a schema name literal in the replacement
			// string.
			String displayName = Matcher.quoteReplacement(dbo.getSchema().getDisplayName());
			if (dbo.getType() != ModelType.JAVA_SOURCE) {
				// Only the first whitespace-delimited keyword is qualified, e.g. "create or
				// replace procedure foo" in schema HR becomes "create or replace procedure
				// HR.foo".
				s = s.replaceFirst("\\s(" + s1 + ")\\s+", " " + s1 + " " + displayName + ".");
			} else {
				// Java sources are matched on "<type> named" and rewritten to "java source named
				// <schema>.<name>".
				s = s.replaceFirst("\\s(" + s1 + " named)\\s+", " java source named " + displayName + ".");
			}
		}
		return s;
    }

    /**
     * Returns DBO for which this editor input is set. 
     */
    @Override
	public ICompilableDBO getDBO() {
        return dbo;
    }

    @Override
	public IStorage getStorage() throws CoreException {
        return storage;
    }

    
    /**
     * Storage object to provide actual input text.
     */
	private static class PlSqlStorage implements IStorage {
		
		/**
		 * Starts empty and setText maps null to "", so getContents never sees a null text.
		 */
		private String text = "";

		
		@Override
		@SuppressWarnings("rawtypes")
		public Object getAdapter(Class adapter) {
			return null;
        }

        @Override
        public boolean isReadOnly() {
            return false;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public IPath getFullPath() {
            return null;
        }

        @Override
        public InputStream getContents() throws CoreException {
            // Encoded with the platform default charset.
            return new ByteArrayInputStream(text.getBytes());
		}

		void setText(String s) {
			this.text = s == null ? "" : s;
		}
    }
    
    @Override
    public String getName() {
        if (dbo != null) {
            // Assumes every ICompilableDBO is an AbstractDBO; any other implementation throws
            // ClassCastException.
            return ((AbstractDBO) dbo).getName();
        } else {
            return getConnection().getDisplayName();
        }
    }
    
    @Override
    public String getToolTipText() {
        if (dbo != null) {
            return ((AbstractDBO) dbo).getName();
        } else {
            return "";
        }
    }
    
    /**
     * Equal if the other object is a PlSqlEditorInput holding the same dbo.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) { 
            return true;
        }
        // Equality is by DBO identity, so two inputs for the same object instance are the same
        // editor input.
        if (dbo != null && obj instanceof PlSqlEditorInput) {
            if (dbo == ((PlSqlEditorInput) obj).getDBO()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // A constant hash keeps hashCode consistent with the identity-based equals, at the cost of
        // every input sharing one bucket.
        return 0;
    }

    
    /**
     * @return an image associated with DBO.
     */
    public ImageDescriptor getImageDescriptor() {
        final ICompilableDBO dbo = getDBO();
        Image image = IconFactory.get(dbo);
        // Falls back to the "empty" icon when IconFactory yields no image for the DBO.
        if (image == null) {
            image = IconFactory.getImage("empty");
        }
        return ImageDescriptor.createFromImage(image);
    }

}
