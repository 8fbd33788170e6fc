package com.raldaro.toadext.connections.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldaro.toadext.connections.Standin;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.oracle.sql.OracleConnectionProperties;
import com.raldaro.toadext.ui.ToadextUiPlugin;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectionPropertiesDialogTest {

	private static Shell shell;

	@BeforeAll
	static void setUp() {
		shell = new Shell(Display.getDefault());
		new ToadextUiPlugin() {
			@Override
			protected void initializeImageRegistry(ImageRegistry reg) {
			}
		};
	}

	@AfterAll
	static void tearDown() {
		shell.dispose();
	}

	private static ConnectionPropertiesDialog open(MConnection cn) {
		ConnectionPropertiesDialog dialog = new ConnectionPropertiesDialog(shell, cn, "Connection Properties");
		dialog.setBlockOnOpen(false);
		dialog.open();
		dialog.txUser.setText("scott");
		dialog.txPassword.setText("tiger");
		return dialog;
	}

	private static String url(MConnection cn) {
		return new OracleConnectionProperties(cn.getProperties()).getJdbcConnectString();
	}

	@Test
	void aNewDirectConnectionNamesItsServiceByDefault() throws Exception {
		MConnection cn = Standin.connection();
		ConnectionPropertiesDialog dialog = open(cn);
		dialog.txHost.setText("db1");
		dialog.txPort.setText("1522");
		dialog.txSID.setText("ORCLPDB");
		dialog.txName.setText("scott@db1");
		dialog.okPressed();
		assertEquals("jdbc:oracle:thin:@//db1:1522/ORCLPDB", url(cn));
	}

	@Test
	void aSidConnectionKeepsItsSidWhenEdited() throws Exception {
		MConnection cn = Standin.connection();
		cn.getProperties().setProperty("host", "db1");
		cn.getProperties().setProperty("port", "1521");
		cn.getProperties().setProperty("sid", "ORCL");
		cn.setDisplayName("scott@db1");
		open(cn).okPressed();
		assertEquals("jdbc:oracle:thin:@db1:1521:ORCL", url(cn));
	}

	@Test
	void aCustomUrlIsStoredAsTyped() throws Exception {
		MConnection cn = Standin.connection();
		cn.getProperties().setProperty("customJdbcConnectString", "jdbc:oracle:thin:@db1:1521:ORCL");
		cn.setDisplayName("custom");
		ConnectionPropertiesDialog dialog = open(cn);
		dialog.txCustomString.setText("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(HOST=db2)(PORT=1521))(CONNECT_DATA=(SID=XE)))");
		dialog.okPressed();
		assertEquals("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(HOST=db2)(PORT=1521))(CONNECT_DATA=(SID=XE)))", url(cn));
	}

	@Test
	void anEmptyHostIsRefused() throws Exception {
		ConnectionPropertiesDialog dialog = open(Standin.connection());
		dialog.txSID.setText("ORCL");
		InputVerificationException e = assertThrows(InputVerificationException.class, dialog::doValidate);
		assertSame(dialog.txHost, e.getControl());
		dialog.close();
	}

	@Test
	void aHalfTypedConnectionStringIsReadOnceComplete() throws Exception {
		ConnectionPropertiesDialog dialog = open(Standin.connection());
		for (String typed : new String[] {"jdbc:oracle:thin:scott@db1", "jdbc:oracle:thin:@db1:1522:ORCL"}) {
			dialog.txString.setText(typed);
			dialog.txString.notifyListeners(SWT.KeyUp, new Event());
		}
		assertEquals("db1", dialog.txHost.getText());
		assertEquals("1522", dialog.txPort.getText());
		assertEquals("ORCL", dialog.txSID.getText());
		dialog.close();
	}
}
