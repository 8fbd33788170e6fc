/*
 * Exports a dataset to an XML file through a DOM tree and a JAXP transformer, and can open the
 * file afterwards. The three-argument convert asks for a target through a save dialog. The
 * four-argument convert builds a root element named by the rootTagName preference, adds one child
 * per exported row through convertValues, and writes the tree with transformXML. Preferences are
 * read from the plugin store during each export, so changes apply to the next export.
 */
package com.raldaro.toadext.ui.converter;

import com.raldaro.toadext.sql.dataset.DatasetColumn;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.ui.ToadextUiPlugin;
import com.raldaro.toadext.util.Str;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DatasetConverterXML implements IDatasetConverter {
    /**
     * Remembers the last chosen path and folder between exports.
     */
    private final IDialogSettings settings = ToadextUiPlugin.getDefault().getDialogSettings();
    private final IPreferenceStore store = ToadextUiPlugin.getDefault().getPreferenceStore();

    public void convert(IDataset set, int[] selectedRows, int[] selectedColumns) {
        File file = createFile();
        if (file != null) {
            convert(set, selectedRows, selectedColumns, file);
        }
    }

    /**
     * As in the HTML exporter, selectedColumns is read from index 1 on with each entry one above
     * the column index, and an empty selectedRows exports every row.
     */
    public void convert(IDataset set, int[] selectedRows, int[] selectedColumns, File file) {
        String rootTagName = this.store.getString("rootTagName");
        boolean openFile = this.store.getBoolean("openFile");

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = null;
        try {
            docBuilder = docFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            MessageDialog.openError(ToadextUiPlugin.getShell(),
                    "Error",
                    "Error occured while creating the document.\n" + e);
        }

        Document doc = docBuilder.newDocument();
        doc.setXmlStandalone(true);
        Element root = doc.createElement(rootTagName);
        doc.appendChild(root);

        if (selectedRows.length > 0) {
            // convert only the selected rows
            for (int index : selectedRows) {
                convertValues(index, doc, root, selectedColumns, set);
            }
        }
        else {
            // convert all the data in the dataset
            set.setRow(IDataset.BOF);

            // Walks the dataset's own cursor from before the first row, so its current row
            // changes.
            while (set.next()) {
                convertValues(set.getRow(), doc, root, selectedColumns, set);
            }
        }

        try {
            transformXML(doc, file);
        }
        catch (TransformerException e) {
            MessageDialog.openError(ToadextUiPlugin.getShell(),
                    "Error",
                    "Error occured during the transformation.\n" + e);
            return;
        }
        if (openFile) {
            Program.launch(file.getAbsolutePath());
        }
    }

    /**
     * Convert each value to an XML row
     */
    private void convertValues(int row, Document doc, Node Root, int[] selectedColumns, IDataset set) {
        // The preferences and the column list are fetched again for every row. With nullFields off
        // a null cell produces no element; with it on, the cell holds the text {null}. trimValues
        // strips surrounding whitespace from every written value.
        boolean trimValue = this.store.getBoolean("trimValues");
        boolean fieldNull = this.store.getBoolean("nullFields");

        String rowTagName = this.store.getString("rowTagName");
        List<DatasetColumn> columns = set.getColumns();

        // Each row becomes one element named by rowTagName, appended under the root in call order.
        Element newRow = doc.createElement(rowTagName);
        Root.appendChild(newRow);

        for (int currentColumn = 1; currentColumn < selectedColumns.length; currentColumn++) {
            String value = set.toString(row, selectedColumns[currentColumn] - 1);

            // The skip happens before any element is created, so the row simply lacks this column.
            if ((!fieldNull) && (value == null)) {
                continue;
            }

            // create an element with the column name
            Element newValue = doc.createElement(columns.get(selectedColumns[currentColumn] - 1).name);

            // with the column data
            value = (value == null) ? "{null}" : value;
            value = (trimValue) ? value.trim() : value;
            // Columns whose data type is listed in the columnAsCdata preference get a CDATA
            // section, and all others get an escaped text node. The element is named after the
            // column, and DOM createElement rejects names that are not valid XML names.
            newValue.appendChild(isCData(columns.get(selectedColumns[currentColumn] - 1)) ? doc.createCDATASection(value)
                    : doc.createTextNode(value));

            // add the value to the row
            newRow.appendChild(newValue);
        }
    }

    /**
     * Format and transform the XML document then create the file
     * 
     * @throws TransformerException
     */
    private void transformXML(Node doc, File file) throws TransformerException {
        // Writes with indentation whose width comes from indentSize through the Apache xslt
        // indent-amount output property, in the encoding named by the encoding preference.
        String encoding = this.store.getString("encoding");
        int indentSize = this.store.getInt("indentSize");

        Transformer aTransformer = TransformerFactory.newInstance().newTransformer();
        Source src = new DOMSource(doc);
        Result dest = new StreamResult(file);

        aTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
        aTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
                                       String.valueOf(indentSize));
        aTransformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        aTransformer.setOutputProperty(OutputKeys.METHOD, "xml");
        aTransformer.transform(src, dest);
    }

    /**
     * Create the XML File
     * 
     * @return the XML file to export
     */
    private File createFile() {
        // Same save-dialog flow as the HTML exporter, remembering the choice under xmlFilename and
        // xmlPathname. It returns null when the dialog is cancelled, and if creating the file
        // fails it shows the error but still returns the file.
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        FileDialog dialog = new FileDialog(shell, SWT.SAVE);

        File file = null;
        dialog.setOverwrite(true);
        dialog.setFilterExtensions(new String[] { "*.xml", "*.*" });
        dialog.setFilterNames(new String[] { "XML files", "All files" });
        dialog.setFileName(this.settings.get("xmlFilename"));
        dialog.setFilterPath(this.settings.get("xmlPathname"));

        String pathname = dialog.open();
        if (pathname != null) {
            file = new File(pathname);
            try {
                file.createNewFile();
            }
            catch (IOException e) {
                MessageDialog.openError(ToadextUiPlugin.getShell(),
                        "Error",
                        "Cannot create the File.\n" + e);
            }
            this.settings.put("xmlFilename", pathname);
            this.settings.put("xmlPathname", dialog.getFilterPath());
        }
        return file;
    }

    /**
     * Return whether data type is among the selected data types in the
     * preference page
     * 
     * @return True if the column type is on the list else false
     */
    private boolean isCData(DatasetColumn dcol) {
        // The preference is parsed into type codes on every call, which means once per written
        // cell. A column matches when its dataType equals any code; for example, codes {3, 7} with
        // dataType 7 give true.
        int[] CData = Str.stringToIntArray(this.store.getString("columnAsCdata"));

        for (int i : CData) {
            if (dcol.dataType == i) {
                return true;
            }
        }
        return false;
    }
}
