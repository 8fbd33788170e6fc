/*
 * Save-to-file action for a PL/SQL source viewer that proposes a file name and file-type filters
 * from the DDL at the start of the document. execute matches the text against the CREATE patterns
 * in order and records the object name and PlSqlFileType of the first usable match. It then runs
 * the inherited save. The filter and default-name overrides report only that recorded state.
 */
package com.raldaro.toadext.editors.actions;

import com.raldaro.toadext.ToadextPlugin;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;
import com.raldaro.toadext.project.util.PlSqlFileType;
import com.raldaro.toadext.ui.actions.SaveToFileAction;
import com.raldaro.toadext.util.OraUtil;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Export stored procedure action
 *
 */
public class ExportStoredProcedureAction extends SaveToFileAction {

    /**
     * Compiled case-insensitive and anchored with ^ without MULTILINE, so each pattern matches
     * only at the very start of the document after optional whitespace. Package body comes before
     * package because the package pattern would also match a body header and read BODY as the
     * name.
     */
    private final static String[] PATTERNS = new String[] {
        "^\\s*(create)\\s+((or)\\s+(replace))?\\s+package\\s+body\\s+",
        "^\\s*(create)\\s+((or)\\s+(replace))?\\s+package\\s+",
        "^\\s*(create)\\s+((or)\\s+(replace))?\\s+procedure\\s+",
        "^\\s*(create)\\s+((or)\\s+(replace))?\\s+function\\s+",
        "^\\s*(create)\\s+((or)\\s+(replace))?\\s+trigger\\s+",
        "^\\s*(create)\\s+((or)\\s+(replace))?\\s+((view)|(materialized\\s+view)|(snapshot))\\s+",
    };

    /**
     * Parallel to PATTERNS: entry i is the file type for a match of PATTERNS[i], so the two arrays
     * must keep the same length and order.
     */
    private final static PlSqlFileType[] TYPES = new PlSqlFileType[] {
        PlSqlFileType.PACKAGE_BODY,
        PlSqlFileType.PACKAGE,
        PlSqlFileType.PROCEDURE,
        PlSqlFileType.FUNCTION,
        PlSqlFileType.TRIGGER,
        PlSqlFileType.VIEW,
    };

    private final IPlSqlSourceViewer viewer;

    private PlSqlFileType fileType;

    private String fileName;

    public ExportStoredProcedureAction(IPlSqlSourceViewer viewer) {
        super(viewer, ToadextPlugin.getSettings(ExportStoredProcedureAction.class, "saveToFile"));
        this.viewer = viewer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void execute() throws Exception {
        final IMConnection connection = viewer.getConnection();
        final String pattern = viewer.getDocument().get();
        // Reset on each run so an earlier export's name and type never carry over. With no match
        // the name stays empty and the filters offer only all files.
        fileName = "";
        fileType = null;
        for (int i = 0; i < PATTERNS.length; i++) {
            Matcher matcher = Pattern.compile(PATTERNS[i], Pattern.CASE_INSENSITIVE).matcher(pattern);
            if (matcher.find()) {
                String delta = pattern.substring(matcher.end());
                String name = OraUtil.readName(delta);
                OraUtil.OraName oraName = new OraUtil.OraName(name);
                // By default the first name token is the object. For a qualified name such as
                // SCOTT.PKG_X whose first token is a schema the connection knows, the second token
                // PKG_X is used instead, giving pkg_x plus the type's extension.
                String objectName = oraName.getTokens()[0].getName();
                if (oraName.getTokens().length > 1 && connection.getSchema(oraName.getTokens()[0].getName()) != null) {
                    objectName = oraName.getTokens()[1].getName();
                }
                // An empty object name does not end the search; later patterns are still tried.
                if (!"".equals(objectName)) {
                    fileName = objectName.toLowerCase(Locale.US) + "." + TYPES[i].getExtension();
                    fileType = TYPES[i];
                    break;
                }
            }
        }
        super.execute();
    }

    /**
     * {@inheritDoc}
     */
    protected String[] getFilterExtensions() {
        // One entry per extension of the detected type, then the catch-all, lining up index for
        // index with getFilterNames.
        final List<String> dataExtensions = new ArrayList<String>();
        if (fileType != null) {
            for (String extension : fileType.getExtensions()) {
                dataExtensions.add(extension);
            }
        }
        dataExtensions.add("*.*");
        return dataExtensions.toArray(new String[dataExtensions.size()]);
    }

    /**
     * {@inheritDoc}
     */
    protected String[] getFilterNames() {
        final List<String> dataExtensions = new ArrayList<String>();
        if (fileType != null) {
            for (String extension : fileType.getExtensions()) {
                // Label is the type's resource name passed through Str.initcap, followed by the
                // extension in parentheses.
                dataExtensions.add(Str.initcap(fileType.getResourceName(), true) + " (*." + extension + ")");
            }
        }
        dataExtensions.add("All Files (*.*)");
        return dataExtensions.toArray(new String[dataExtensions.size()]);
    }

    /**
     * {@inheritDoc}
     */
    protected String getDefaultFileName() {
        return fileName;
    }
}
