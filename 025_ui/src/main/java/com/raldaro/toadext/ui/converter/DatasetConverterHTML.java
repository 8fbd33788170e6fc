/*
 * Exports a dataset to an XHTML page holding one styled table, and can open the page afterwards.
 * The three-argument convert asks for a target file through a save dialog and passes it to the
 * four-argument convert, which builds a DOM in the document field. In that DOM, beginConvert
 * creates the head, the CSS and an empty table, convertHeader adds the column names, convertValue
 * adds one table row per data row, and transformHTML writes the tree to the file. These helpers
 * share the document field, so on each export beginConvert must run first and transformHTML last.
 */
package com.raldaro.toadext.ui.converter;

import com.raldaro.toadext.ToadextPlugin;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.ui.ToadextUiPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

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

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;

public class DatasetConverterHTML implements IDatasetConverter {
    /**
     * Plugin preferences read during an export: openFile decides whether the written page is
     * launched, and cssStyle picks which stylesheet entry is embedded.
     */
    private final IPreferenceStore store = ToadextUiPlugin.getDefault().getPreferenceStore();
    /**
     * Replaced at the start of each export and read by every later step of it, so the steps of one
     * export must not interleave with those of another on the same instance.
     */
    private Document               document;

    /**
     * Returns without writing anything when the save dialog is cancelled, because createFile then
     * gives null.
     */
    public void convert(IDataset set, int[] selectedRows, int[] selectedColumns) {

        File file = createFile();
        if (file != null) {
            convert(set, selectedRows, selectedColumns, file);
        }
    }

    /**
     * selectedColumns is read from index 1 on, and each entry is one above the dataset's column
     * index, so {0, 1, 3} exports columns 0 and 2 and the first slot is never read. An empty
     * selectedRows means every row is exported.
     */
    public void convert(IDataset set, int[] selectedRows, int[] selectedColumns, File file) {

        Element dataElement = beginConvert();
        convertHeader(set, selectedColumns, dataElement);
        if (selectedRows.length > 0) {
            // convert only the selected rows
            for (int index : selectedRows) {
                // Each entry is passed straight on as the dataset row number, in the order given.
                convertValue(index, dataElement, selectedColumns, set);
            }
        }
        else {
            // convert all the data in the dataset
            set.setRow(IDataset.BOF);

            // Rewinds to before the first row and then walks forward, so the export moves the
            // dataset's own cursor; getRow supplies each row number.
            while (set.next()) {
                convertValue(set.getRow(), dataElement, selectedColumns, set);
            }
        }

        try {
            transformHTML(file);
        }
        catch (TransformerException e) {
            // When writing fails, the error dialog shows the exception text and the file is not
            // launched.
            MessageDialog.openError(ToadextUiPlugin.getShell(),
                                    "Error",
                                    "Error occured during the transformation. " + e);
            return;
        }

        // Program.launch hands the path to the operating system's default handler for that file
        // type.
        if (store.getBoolean("openFile")) {
            Program.launch(file.getAbsolutePath());
        }
    }

    /**
     * Create the HTML file
     * 
     * @return the HTML file to export
     */
    private File createFile() {
        // The last chosen path and folder are kept in the plugin dialog settings under
        // htmlFilename and htmlPathname, so the dialog reopens with them.
        IDialogSettings settings = ToadextUiPlugin.getDefault().getDialogSettings();
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        FileDialog dlg = new FileDialog(shell, SWT.SAVE);

        File file = null;
        // With overwrite on, SWT asks the user to confirm before an existing file is chosen.
        dlg.setOverwrite(true);
        dlg.setFilterExtensions(new String[] { "*.html", "*.*" });
        dlg.setFilterNames(new String[] { "HTML files", "All files" });
        dlg.setFileName(settings.get("htmlFilename"));
        dlg.setFilterPath(settings.get("htmlPathname"));

        // open returns null on cancel, which leaves file null and skips remembering the choice.
        String pathname = dlg.open();
        if (pathname != null) {
            file = new File(pathname);
            try {
                // If creation fails, the error is shown but the file is still returned and the
                // choice still remembered, so the export goes on to the transformer.
                file.createNewFile();
            }
            catch (IOException e) {
                MessageDialog.openError(ToadextUiPlugin.getShell(),
                                        "Error",
                                        "Cannot create the File. " + e);
            }

            settings.put("htmlFilename", pathname);
            settings.put("htmlPathname", dlg.getFilterPath());
        }

        return file;
    }

    /**
     * Initialize the document and add the table
     * Apply the style parameters on the file document
     */
    private Element beginConvert() {

        // Builds the html root in the XHTML namespace with a head (title, content type, keywords,
        // description, embedded CSS) and a body holding div then table; it returns the table so
        // that rows can be appended to it.
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = null;
        try {
            docBuilder = docFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            MessageDialog.openError(ToadextUiPlugin.getShell(),
                                    "Error",
                                    "Error occured while creating the document. " + e);
        }

        // The doctype's name supplies the root element name html; the public and system ids
        // written to the file are set in transformHTML.
        DocumentType docType = docBuilder.getDOMImplementation().createDocumentType("html",
                                                                                    "non",
                                                                                    "non");
        document = docBuilder.getDOMImplementation().createDocument("http://www.w3.org/1999/xhtml",
                docType.getName(),
                docType);

        Element head = document.createElement("head");
        document.getDocumentElement().appendChild(head);
        Element title = document.createElement("title");
        title.setTextContent("Toad™ Extension for Eclipse - HTML Report");
        head.appendChild(title);
        Element meta1 = document.createElement("meta");
        meta1.setAttribute("http-equiv", "Content-Type");
        meta1.setAttribute("content", "text/html; charset=UTF-8");
        head.appendChild(meta1);
        Element meta2 = document.createElement("meta");
        meta2.setAttribute("name", "keywords");
        meta2.setAttribute("content", "toad extension for eclipse, report, tee");
        head.appendChild(meta2);
        Element meta3 = document.createElement("meta");
        meta3.setAttribute("name", "description");
        meta3.setAttribute("content", "Toad™ Extension for Eclipse - HTML Report.");
        head.appendChild(meta3);

        Element cssStyle = document.createElement("style");
        cssStyle.setAttribute("type", "text/css");
        // The cssStyle preference names a key in the properties loaded from the cssStyles.xml
        // resource, and that entry's text becomes the page stylesheet; it must define the class
        // names used on the table, headers and cells.
        cssStyle.setTextContent(getStyleProperties().getProperty(store.getString("cssStyle")));
        head.appendChild(cssStyle);

        Element body = document.createElement("body");
        document.getDocumentElement().appendChild(body);
        Element container = document.createElement("div");
        container.setAttribute("class", "ToadExtensionTableContainer");
        body.appendChild(container);
        Element data = document.createElement("table");
        data.setAttribute("class", "ToadExtensionTable");
        container.appendChild(data);

        return data;
    }

    /**
     * Convert the header of the dataset into a HTML row
     */
    private void convertHeader(IDataset set, int[] selectedColumns, Element data) {
        Element rower = document.createElement("tr");
        data.appendChild(rower);

        // Starts at 1 like the row loop, so header cells line up with data cells; the class
        // alternates, giving HeaderColumnOdd for i = 1 and HeaderColumnEven for i = 2.
        for (int i = 1; i < selectedColumns.length; i++) {
            Element cell = document.createElement("th");
            cell.setAttribute("class",
                              (i % 2 == 0) ? "HeaderColumnEven" : "HeaderColumnOdd");
            // Subtracting 1 turns the stored entry into the dataset's zero-based column index.
            cell.setTextContent(set.getColumn(selectedColumns[i] - 1).name);
            rower.appendChild(cell);
        }
    }

    /**
     * Convert the selected data to a HTML row
     */
    private void convertValue(int row, Element data, int[] selectedColumns, IDataset set) {

        // for each row, create a new row
        Element rower = document.createElement("tr");
        // The header row is appended first, so data rows follow it in the table in call order.
        data.appendChild(rower);

        for (int currentColumn = 1; currentColumn < selectedColumns.length; currentColumn++) {
            String value = set.toString(row, selectedColumns[currentColumn] - 1);
            // Null values are written as the literal {null}, so they differ from empty strings.
            value = (value == null) ? "{null}" : value;

            Element cell = document.createElement("td");
            // The class encodes the parity of the dataset row and of the position in
            // selectedColumns, so the stylesheet can stripe both; for example row 4 at position 1
            // gives R0C1.
            cell.setAttribute("class",
                              "R" + (row % 2) + "C" + (currentColumn % 2));
            cell.setTextContent(value);

            // insert cell in the current row
            rower.appendChild(cell);
        }
    }

    /**
     * Transform the document to HTML
     * 
     * @throws TransformerException
     */
    private void transformHTML(File file) throws TransformerException {

        // Writes the DOM to the file as indented UTF-8, without the XML declaration and with the
        // XHTML 1.0 Transitional doctype, so the file opens as an HTML page; a
        // TransformerException goes back to convert, which reports it.
        Transformer aTransformer = TransformerFactory.newInstance().newTransformer();
        Source src = new DOMSource(document);
        Result dest = new StreamResult(file);

        aTransformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        aTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
        aTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        aTransformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC,
                                       "-//W3C//DTD XHTML 1.0 Transitional//EN");
        aTransformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
                                       "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");
        aTransformer.transform(src, dest);
    }

    /**
     * Get the properties of all the style files
     */
    private Properties getStyleProperties() {
        // The styles are read again on every export. If reading fails, the error is logged and the
        // returned Properties may be empty, so no style text is found for the chosen preference.
        Properties prop = new Properties();
        try {
            InputStream is = getClass().getResourceAsStream("/export/styles/cssStyles.xml");
            prop.loadFromXML(is);
            is.close();
        }
        catch (IOException e) {
            ToadextPlugin.getDefault().getLog().log(new Status(IStatus.ERROR,
                                                               "com.raldaro.toadext",
                                                               "Cannot read CSS styles from file.",
                                                               e));
        }
        return prop;
    }
}
