/*
 * Exports a dataset as CSV with settings from the UI plugin's preference store, writing to the
 * Writer a subclass creates. ToClipboard buffers the text and puts it on the system clipboard when
 * closed. ToFile asks for a file name and can open the saved file. convert writes an optional
 * header row, then either the given rows or every row, and closes the writer, which triggers the
 * clipboard copy or the file launch.
 */
package com.raldaro.toadext.ui.converter;

import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.ui.ToadextUiPlugin;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Types;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Base class to handle IDataset instances using the CSVWriter class to write a
 * dataset to different outputs. Only column headers and selected columns/rows of the original are
 * written.
 *
 */
public abstract class DatasetConverterCSV implements IDatasetConverter {

    public void convert( final IDataset dataset, int[] rows, final int[] cols )
    {
        // createWriter runs first, so ToFile's save dialog appears before preferences are read; a
        // null result, from a cancelled dialog or a file that could not be created, skips all
        // output.
        Writer writer = createWriter();
        final IPreferenceStore store = ToadextUiPlugin.getDefault().getPreferenceStore();
        // Each of these three preferences must hold at least one character; only the first
        // character is used.
        final char delimiter = store.getString("separator").charAt( 0 );
        final char textDelimiter = store.getString("quotechar").charAt( 0 );
        final char escapeChar = store.getString("escapechar").charAt( 0 );
        final boolean colHeaders = store.getBoolean("columnHeaders");
        final boolean numberNoQuot = store.getBoolean("numbersWithouthQuotations");
        if( writer != null ) {
            CSVWriter csv = new CSVWriter( writer, delimiter, textDelimiter, escapeChar, System.getProperty( "line.separator" ), numberNoQuot );
            // cols[0] is skipped, and later entries are 1-based column numbers, hence the -1. E.g.
            // cols {x, 2, 5} puts dataset columns 1 and 4 into values[0] and values[1]. Math.max
            // keeps the arrays at length zero when cols is empty.
            final String[] values = new String[ Math.max( 0, cols.length - 1 ) ];
            final boolean[] numeric = new boolean[ Math.max( 0, cols.length - 1 ) ];
            if( colHeaders ) {
                for( int testColumn = 1; testColumn < cols.length; testColumn++ ) {
                    values[ testColumn - 1 ] = dataset.getColumn( cols[ testColumn ] - 1 ).name;
                }
                // The header goes through the inherited single-argument writeNext, so the numeric
                // quoting rule does not apply to it.
                csv.writeNext( values );
            }
            // A non-empty rows array exports only those row indices, in the given order; an empty
            // one exports the whole dataset.
            if( rows.length > 0 ) {
                for( int row : rows ) {
                    for( int testColumn = 1; testColumn < cols.length; testColumn++ ) {
                        values[ testColumn - 1 ] = dataset.toString( row, cols[ testColumn ] - 1 );
                        // Only Types.NUMERIC counts as numeric; other JDBC number types such as
                        // INTEGER are written as text.
                        numeric[ testColumn -1 ] = dataset.getColumn( cols[ testColumn ] - 1 ).dataType == Types.NUMERIC;
                    }
                    csv.writeNext( values, numeric );
                }
            }
            else {
                // Rewinding to BOF makes the first next() call land on the first row.
                dataset.setRow( IDataset.BOF );
                while( dataset.next() ) {
                    for( int testColumn = 1; testColumn < cols.length; testColumn++ ) {
                        values[ testColumn - 1 ] = dataset.toString( dataset.getRow(), cols[ testColumn ] - 1 );
                        numeric[ testColumn -1 ] = dataset.getColumn( cols[ testColumn ] - 1 ).dataType == Types.NUMERIC;
                    }
                    csv.writeNext( values, numeric );
                }
            }
            // Closing runs the subclass writer's side effect, either the clipboard copy or the
            // file launch; an IOException from close is discarded.
            try { csv.close(); } catch( IOException ex ) { }
        }
    }

    /**
     * Returns the target Writer, or null to cancel the export.
     */
    protected abstract Writer createWriter();

    // ========================================================================
    // ClipboardWriter (derives java.io.StringWriter)

    private static class ClipboardWriter extends StringWriter {
        @Override
        public void close() throws IOException
        {
            super.close();
            // Runs after super.close, so the buffer already holds the full CSV text. It needs the
            // UI thread because Display.getCurrent returns null elsewhere, and the clipboard is
            // disposed right after its contents are set.
            final Clipboard clipboard = new Clipboard( Display.getCurrent() );
            clipboard.setContents( new Object[]{ this.toString() }, new Transfer[]{ TextTransfer.getInstance() } );
            clipboard.dispose();
        }
    }

    // ========================================================================
    // ToClipboard class derives DatasetConverterCSV

    public static class ToClipboard extends DatasetConverterCSV {
        public ToClipboard() {};
        @Override
        protected Writer createWriter()
        {
            return new ClipboardWriter();
        }
    }

    // ========================================================================
    // ToFile class derives DatasetConverterCSV

    public static class ToFile extends DatasetConverterCSV {
        public ToFile() {};
        @Override
        protected Writer createWriter()
        {
            final IPreferenceStore store = ToadextUiPlugin.getDefault().getPreferenceStore();
            // Read before the dialog opens and captured by the anonymous writer below.
            final boolean openFile = store.getBoolean("openFile");
            final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            final FileDialog fileDialog = new FileDialog( shell, SWT.SAVE );
            fileDialog.setFilterExtensions( new String[]{ "*.csv", "*.*" } );
            fileDialog.setFilterNames( new String[]{ "CSV Files", "All Files" } );
            final String selectedFile = fileDialog.open();
            // The one-element array lets the anonymous SafeRunnable hand back the writer it
            // creates.
            final Writer[] writer = new Writer[]{ null };
            if( selectedFile != null ) {
                // If the file cannot be created, SafeRunnable shows the error in a dialog and
                // writer[0] stays null, so convert writes nothing.
                SafeRunnable.run( new SafeRunnable() {
                    @Override
                    public void run() throws Exception
                    {
                        writer[ 0 ] = new FileWriter( selectedFile ) {
                            // Keeps the file from being opened twice when close is called more
                            // than once.
                            private boolean launched;
                            @Override
                            public void close() throws IOException
                            {
                                super.close();
                                if( openFile && !launched ) {
                                    launched = true;
                                    Program.launch( selectedFile );
                                }
                            }
                        };
                    }
                    @Override
                    public void handleException( final Throwable ex )
                    {
                        MessageDialog.openError( shell, "Error", ex.getMessage() );
                    }
                } );
            }
            return writer[0];
        }
    }

}
