package com.raldaro.toadext.ui.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.sql.dataset.LocalDataset;
import com.raldaro.toadext.ui.UiTestPlugin;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatasetConvertersTest {

    private static final int[] ALL_ROWS = new int[0];
    private static final int[] ALL_COLUMNS = { 0, 1, 2, 3 };
    private static final String NL = System.getProperty("line.separator");

    private static IPreferenceStore store;
    private static Display display;

    @TempDir
    Path dir;

    private LocalDataset dataset;

    @BeforeAll
    static void setUpPlugin() {
        store = UiTestPlugin.install();
        display = Display.getDefault();
    }

    @BeforeEach
    void setUpDataset() {
        dataset = new LocalDataset();
        dataset.addColumn("ID", Types.NUMERIC, 10, 0, false);
        dataset.addColumn("NAME", Types.VARCHAR, 30, 0, true);
        dataset.addColumn("NOTE", Types.CLOB, 0, 0, true);
        dataset.append(new BigDecimal(1), "Scott", "a < b");
        dataset.append(new BigDecimal(2), "O\"Brien", null);
    }

    private static String clipboardText() {
        Clipboard clipboard = new Clipboard(display);
        try {
            return (String) clipboard.getContents(TextTransfer.getInstance());
        } finally {
            clipboard.dispose();
        }
    }

    @Test
    void csvToClipboardWritesHeaderAndEveryRow() {
        new DatasetConverterCSV.ToClipboard().convert(dataset, ALL_ROWS, ALL_COLUMNS);

        assertEquals("\"ID\";\"NAME\";\"NOTE\"" + NL
                + "1;\"Scott\";\"a < b\"" + NL
                + "2;\"O\"\"Brien\";\"{null}\"" + NL, clipboardText());
    }

    @Test
    void csvQuotesNumbersWhenPreferredAndTakesOnlySelectedRows() {
        store.setValue("numbersWithouthQuotations", true);
        store.setValue("columnHeaders", false);
        try {
            new DatasetConverterCSV.ToClipboard().convert(dataset, new int[] { 1 }, ALL_COLUMNS);
        } finally {
            store.setToDefault("numbersWithouthQuotations");
            store.setToDefault("columnHeaders");
        }

        assertEquals("\"2\";\"O\"\"Brien\";\"{null}\"" + NL, clipboardText());
    }

    @Test
    void htmlWritesStyledTableOfAllRows() throws Exception {
        File file = dir.resolve("export.html").toFile();

        new DatasetConverterHTML().convert(dataset, ALL_ROWS, ALL_COLUMNS, file);

        String html = Files.readString(file.toPath());
        assertTrue(html.contains("<th class=\"HeaderColumnOdd\">ID</th>"), html);
        assertTrue(html.contains("<td class=\"R0C0\">Scott</td>"), html);
        assertTrue(html.contains("<td class=\"R1C0\">O\"Brien</td>"), html);
        assertTrue(html.contains("<td class=\"R1C1\">{null}</td>"), html);
        assertTrue(html.contains(".ToadExtensionTable {"), html);
    }

    @Test
    void xmlWritesSelectedRowWithClobAsCdata() throws Exception {
        File file = dir.resolve("export.xml").toFile();

        new DatasetConverterXML().convert(dataset, new int[] { 0 }, ALL_COLUMNS, file);

        String xml = Files.readString(file.toPath()).replaceAll(">\\s+<", "><");
        assertTrue(xml.contains("<ROWSET><ROW><ID>1</ID><NAME>Scott</NAME><NOTE><![CDATA[a < b]]></NOTE></ROW></ROWSET>"), xml);
    }

    @Test
    void xmlLeavesOutNullFieldsWhenNotWanted() throws Exception {
        File file = dir.resolve("export.xml").toFile();
        store.setValue("nullFields", false);
        try {
            new DatasetConverterXML().convert(dataset, ALL_ROWS, ALL_COLUMNS, file);
        } finally {
            store.setToDefault("nullFields");
        }

        String xml = Files.readString(file.toPath()).replaceAll(">\\s+<", "><");
        assertTrue(xml.contains("<ROW><ID>2</ID><NAME>O\"Brien</NAME></ROW>"), xml);
        assertFalse(xml.contains("{null}"), xml);
    }
}
