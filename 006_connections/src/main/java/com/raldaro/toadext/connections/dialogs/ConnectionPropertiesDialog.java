/*
 * Shows a modal editor for one Oracle connection and writes the user's input back into it when OK
 * is pressed. The fields are laid out in three tabs, each a different way to reach the server: a
 * direct thin-driver host, port and identifier; a net service alias read from a tnsnames.ora file
 * under an Oracle home; and a free-form JDBC URL. createDialogArea builds every widget, wires key
 * and selection listeners that keep the connection string, alias combos and display name in step,
 * and then restores the tab that matches the stored properties. okPressed validates only the
 * selected tab, copies that tab's values into the connection properties and clears the other tabs'
 * values. Fields are locked when the connection is logged on or does not have the default origin.
 */
package com.raldaro.toadext.connections.dialogs;

import com.dranevex.instrumentation.RuntimeIntelligence;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.models.Origin;
import com.raldaro.toadext.oracle.detectors.OracleInstallationRegistry;
import com.raldaro.toadext.oracle.sql.OracleConnectionProperties;
import com.raldaro.toadext.oracle.tns.INetService;
import com.raldaro.toadext.oracle.tns.IOracleHome;
import com.raldaro.toadext.oracle.tns.OracleHome;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.controls.SelectTextListener;
import com.raldaro.toadext.ui.util.LayoutFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Widget fields are created in createDialogArea, so every helper that touches them may only run
 * after the dialog area exists.
 */
public class ConnectionPropertiesDialog extends Dialog {

	protected Text txSID;
	protected Text txUser;
	protected Text txPassword;
	protected Text txHost;
	protected Text txPort;
	protected Text txName;
	protected Text txTnsPath;
	protected Text txString;
	protected Text txCustomString;
	protected Combo cbConnectAs;
	protected Combo cbAliasName;
	protected Combo cbOracleHomes;
	protected Combo cbNetServiceName;

	/**
	 * The connection being edited; the constructor casts the IMConnection argument to this type,
	 * so any other implementation fails with a ClassCastException there.
	 */
	private final MConnection cn;
	/**
	 * Snapshot of the stored properties used to seed the widgets; validateDirect also writes the
	 * parsed port into it.
	 */
	private final OracleConnectionProperties ocp;
	/**
	 * Oracle homes found on this machine, read once in the constructor and reused to fill the
	 * combos and to look up net services by home name.
	 */
	private final List<IOracleHome> oracleHomes;

	private Button chkAutoLogon;
	private Button chkSavePassword;
	private Button btnFileDialog;
	private Button chkServiceName;
	private Button chkSid;

	private final String title;
	/**
	 * Listener that rebuilds the connection string whenever host, port or identifier changes.
	 */
	private KeyAdapter cKeyAdapter;
	/**
	 * Listener that recomputes the display name, attached to the user, host and identifier fields.
	 */
	private KeyAdapter nKeyAdapter;
	private TabFolder folder;
	private FileDialog fdTnsPath;
	/**
	 * Bold copy of the dialog font used for the section captions; the dialog owns it and disposes
	 * it in close.
	 */
	private final Font font;

	public ConnectionPropertiesDialog(Shell parent, IMConnection connection, String winTitle) {
		super(parent);
		title = winTitle;
		this.cn = (MConnection) connection;
		this.ocp = new OracleConnectionProperties(connection.getProperties());
		// Homes are discovered here, before any widget exists, so the combos can be filled later
		// without another lookup.
		this.oracleHomes = new OracleInstallationRegistry().getAllOracleHomes();

		Display display = parent.getDisplay();
		FontData fontData = JFaceResources.getDialogFont().getFontData()[0];
		font = new Font(display, fontData.getName(), fontData.getHeight(), SWT.BOLD);
	}

	@Override
	public boolean close() {
		// Releases the bold font created in the constructor; it is disposed before super.close so
		// it is freed whether or not the shell closes.
		font.dispose();
		boolean closed = super.close();
		// Pairs with the featureStart call in createDialogArea, so the tracked feature spans the
		// dialog's lifetime.
		RuntimeIntelligence.featureStop("ConnectionDialog");
		return closed;
	};

	@Override
	protected Control createDialogArea(Composite parent) {
		RuntimeIntelligence.featureStart("ConnectionDialog");
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 7, 7));

		// Connection Details GROUP:
		Composite connectionDetailsGroup = new Composite(composite, SWT.NONE);
		connectionDetailsGroup.setLayout(LayoutFactory.createGridLayout(1, 0, 5, 0, 0));
		connectionDetailsGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		// Recomputes the suggested name on each key release and, through txUserWithProfile, locks
		// the Connect-as combo when the user name already carries a role suffix.
		nKeyAdapter = new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent arg0) {
				txUserWithProfile();
				setDbName();
			}
		};
		txUser = createControl(connectionDetailsGroup, "&User / Schema (for proxy connection type 'username[proxy]'):", cn.getUserName());
		txUser.addKeyListener( nKeyAdapter );

		txPassword = createControl(connectionDetailsGroup, "Pass&word:", cn.getPassword());
		txPassword.setEchoChar('*');

		// The first item, "Normal", is the placeholder added by createComboControl; okPressed
		// appends no role suffix when it is selected.
		cbConnectAs = createComboControl(connectionDetailsGroup, "&Connect as:", "Normal", true);
		cbConnectAs.add("SYSDBA");
		cbConnectAs.add("SYSOPER");
		cbConnectAs.select(0);

		new Label(connectionDetailsGroup, SWT.FLAT);

		// TABS
		folder = new TabFolder(composite, SWT.FILL);
		folder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		TabItem itemDC = new TabItem(folder, SWT.NONE);
		itemDC.setText("&Direct TCP/IP connection   ");

		TabItem itemTC = new TabItem(folder, SWT.NONE);
		itemTC.setText("&Oracle Client connection   ");

		TabItem itemCC = new TabItem(folder, SWT.NONE);
		itemCC.setText("Custom &JDBC URL    ");

		folder.addSelectionListener( new SelectionAdapter() {
            @Override
			public void widgetSelected(SelectionEvent e) {
			    setDbName();
			}
		} );



		// dodanie do zakladek

		// Composite to add your components to
		Composite connectionDirectComposite = new Composite(folder, SWT.NONE);
		connectionDirectComposite.setLayout(LayoutFactory.createGridLayout(1, 12, 0, 5, 5));

		connectionDirectComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		// Composite to add your components to
		Composite dataSourceDesc0Composite = new Composite(connectionDirectComposite, SWT.FILL);

		dataSourceDesc0Composite.setLayout(LayoutFactory.createGridLayout(1, 10, 0, 0, 10, 0, 0));
		dataSourceDesc0Composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Label ds0 = new Label(dataSourceDesc0Composite, SWT.WRAP);
		ds0.setLayoutData(new GridData(450, SWT.DEFAULT));
		ds0.setText("TCP/IP connection to your Oracle server through thin ojdbc driver. Installation of Oracle Client is not required.");

		itemDC.setControl(connectionDirectComposite);

		// Composite to add your components to
		Composite dataSource1Composite = new Composite(connectionDirectComposite, SWT.NONE);
		dataSource1Composite.setLayout(LayoutFactory.createGridLayout(1, 3, 0, 0, 0));
		dataSource1Composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

		Label ds1 = new Label(dataSource1Composite, SWT.WRAP);
		ds1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		ds1.setText("Preload identification from a local net service name:");
		ds1.setFont(font);

		// Items added later by fillCbSelectConnection have the form alias@homeName; the
		// placeholder stays at index 0 and handleConnectionKeyReleased reselects it.
		cbAliasName = createComboControl(dataSource1Composite, "Available local net service names:", "Select an existing net service name", true);

		// Composite to add your components to
		Composite dataSource2Composite = new Composite(connectionDirectComposite, SWT.NONE);

		dataSource2Composite.setLayout(LayoutFactory.createGridLayout(2, 3, 0, 0, 0));
		dataSource2Composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Composite dataSource21Composite = new Composite(dataSource2Composite, SWT.FLAT);

		dataSource21Composite.setLayout(LayoutFactory.createGridLayout(1, 3, 0, 0, 0));
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.horizontalSpan = 2;
		dataSource21Composite.setLayoutData(gd);

        Composite dataSource211Composite = new Composite(dataSource21Composite, SWT.FLAT);
        dataSource211Composite.setLayout(LayoutFactory.createGridLayout(1, 3, 5, 0, 0, 0, 0));
        dataSource211Composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        // On a manual edit the connection string is rebuilt and the alias combo is reset to its
        // placeholder (argument true), since the typed values no longer match a preset alias.
        cKeyAdapter = new KeyAdapter() {
              @Override  public void keyReleased(KeyEvent arg0) {
                  handleConnectionKeyReleased(true);
              }
        };
        final Composite dataSource211Action = new Composite(dataSource211Composite, SWT.FLAT);
        dataSource211Action.setLayout(LayoutFactory.createGridLayout(2, 3, 5, 0, 0, 0, 0));
        dataSource211Action.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));


        Label ds211 = new Label(dataSource211Action, SWT.WRAP);
        ds211.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));
        ds211.setText("Or define the identification manually:");
        ds211.setFont(font);

        new Label(dataSource211Action, SWT.LEFT).setText("&Host:");
        new Label(dataSource211Action, SWT.CENTER).setText("&Port:");

        txHost = createTextControl(dataSource211Action, ocp.getHost(), 300, SWT.SINGLE | SWT.BORDER);
        txHost.addKeyListener( cKeyAdapter );
        txHost.addKeyListener( nKeyAdapter );

        // A stored port of 0 is shown as 1521, the usual listener port.
        txPort = createTextControl(dataSource211Action, Integer.toString(ocp.getPort() == 0 ? 1521 : ocp.getPort()), 100, SWT.SINGLE | SWT.BORDER);
        txPort.addKeyListener( cKeyAdapter );

        final Composite connectIdentifer = new Composite(dataSource211Composite, SWT.FLAT);
        connectIdentifer.setLayout(LayoutFactory.createGridLayout(2, 3, 5, 0, 0, 0, 0));
        connectIdentifer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        chkServiceName = new Button(connectIdentifer, SWT.RADIO);
        GridData dGd = new GridData (SWT.CENTER, SWT.CENTER, false, false);
        dGd.widthHint=325;
        chkServiceName.setLayoutData(dGd);
        chkServiceName.setSelection(true);
        chkServiceName.setText("Servic&e Name:");

        chkSid = new Button(connectIdentifer, SWT.RADIO | SWT.RIGHT);
        chkSid.setText("SI&D:");
        // Service name stays the default choice for a new connection; only when a host is stored
        // does the stored flag choose between service name and SID.
        if (!"".equals(ocp.getHost())) {
            chkServiceName.setSelection(ocp.isServiceName());
            chkSid.setSelection(!ocp.isServiceName());
        }
        txSID = createTextControl(dataSource211Composite, ocp.getSID());
        txSID.addKeyListener(cKeyAdapter);
        txSID.addKeyListener( nKeyAdapter );


		// Splits a stored role suffix off the user name. For "scott AS SYSDBA", indexOf on the
		// upper-cased name gives 6, so substring(0, 5) yields "scott"; the minus one drops the
		// separating space, and Connect-as shows SYSDBA.
		if (cn.getUserName().toUpperCase().endsWith("AS SYSDBA")) {
			cbConnectAs.setText("SYSDBA");
			txUser.setText(cn.getUserName().substring(0, cn.getUserName().toUpperCase().indexOf("AS SYSDBA") - 1));
		} else if (cn.getUserName().toUpperCase().endsWith("AS SYSOPER")) {
			cbConnectAs.setText("SYSOPER");
			txUser.setText(cn.getUserName().substring(0, cn.getUserName().toUpperCase().indexOf("AS SYSOPER") - 1));
		}

		// Starts empty; the handleConnectionKeyReleased call near the end of this method fills it
		// from host, port and identifier.
		txString = createControl(dataSource21Composite, "Connection &String:", null);

		// Editing the string directly works the other way round: it is parsed back into user,
		// password, host, port and identifier, and the name is then rebuilt from those.
		txString.addKeyListener( new KeyAdapter() {
            @Override
			public void keyReleased(KeyEvent e) {
			    handleStringKeyReleased();
			    setNameDirect();
			}
        });

		// Dolna czesc

		Composite bottomComposite = new Composite(composite, SWT.NONE);
		bottomComposite.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0, 0, 0));
		bottomComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

// ==============
//		Connection Properties GROUP:

		new Label(bottomComposite, SWT.FLAT);

		this.txName = createControl(bottomComposite, "&Name:", cn.getDisplayName());

		new Label(bottomComposite, SWT.FLAT);

		chkSavePassword = new Button(bottomComposite, SWT.CHECK);
		chkSavePassword.setText("Save password (encrypted)");
		chkSavePassword.setSelection(cn.isSavePassword());

		// Connect on startup depends on a saved password, so clearing the save box also disables
		// and unticks auto-logon.
		chkSavePassword.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean selection = chkSavePassword.getSelection();
				chkAutoLogon.setEnabled(selection);
				if ( !selection ) {
					chkAutoLogon.setSelection(false);
				}
			}
		});

		chkAutoLogon = new Button(bottomComposite, SWT.CHECK);
		chkAutoLogon.setText("Connect on startup");
		// Sets the initial enabled state to match the saved-password flag, mirroring the listener
		// above.
		if ( chkSavePassword.getSelection() ) {
			chkAutoLogon.setEnabled(true);
		}
		else {
			chkAutoLogon.setEnabled(false);
		}
		chkAutoLogon.setSelection(cn.isAutoLogon());

// ==============

		// Composite to add your components to
		Composite clientDataSourceComposite = new Composite(folder, SWT.FILL);
		clientDataSourceComposite.setLayout(LayoutFactory.createGridLayout(1, 7, 0, 5, 5));
		clientDataSourceComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		itemTC.setControl(clientDataSourceComposite);

		Composite dataSourceDesc1Composite = new Composite(clientDataSourceComposite, SWT.FILL);

		dataSourceDesc1Composite.setLayout(LayoutFactory.createGridLayout(1, 5, 0, 0, 10));
		dataSourceDesc1Composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Label ds1Desc = new Label(dataSourceDesc1Composite, SWT.WRAP);
		ds1Desc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		ds1Desc.setText("Connection to your Oracle server through installed Oracle Client (ojdbc OCI).");

		// Choosing a home refills the net service combo with that home's aliases and updates the
		// TNS path field.
		cbOracleHomes = createComboControl(clientDataSourceComposite, "Oracle &Home:", "Select oracle home", true);
		cbOracleHomes.addSelectionListener(new SelectionAdapter() {

            @Override
			public void widgetSelected(SelectionEvent e) {
				fillCbNetServiceNames();
            }
		});

		// The dialog is only opened by the "..." button; the first filter matches only files named
		// tnsnames.ora, and the second shows all files.
		fdTnsPath = new FileDialog(getShell(), SWT.OPEN);
		fdTnsPath.setText("TNS File");
		fdTnsPath.setFilterExtensions(new String[] {"tnsnames.ora", "*.*"});
		fdTnsPath.setFilterNames(new String[] {"tnsnames.ora", "All files"});
		fdTnsPath.setFileName("tnsnames.ora");

		new Label(clientDataSourceComposite, SWT.FLAT).setText("&TNS File:");
		Composite tnsPathComposite = new Composite(clientDataSourceComposite, SWT.NONE);
		tnsPathComposite.setLayout(LayoutFactory.createGridLayout(2, 7, 2, 0, 0));
		tnsPathComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		txTnsPath = new Text(tnsPathComposite, SWT.BORDER);
		// Backslashes become forward slashes so paths compare the same way as the normalised paths
		// in restoreTnsConnection.
		txTnsPath.setText(ocp.getTnsPath().replaceAll("\\\\", "/"));
		GridData gdTtnsPath = new GridData(GridData.FILL_HORIZONTAL);
		gdTtnsPath.widthHint = 300;
		txTnsPath.setLayoutData(gdTtnsPath);

		btnFileDialog = new Button(tnsPathComposite, SWT.RIGHT);
		btnFileDialog.setText("...  ");

		btnFileDialog.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
			    String oldTnsPath = txTnsPath.getText();
				String result = fdTnsPath.open();
				// FileDialog.open returns null on cancel, which clears the field and so counts as
				// a change below if a path was set.
				txTnsPath.setText(result != null ? result.replaceAll("\\\\", "/") : "");
				// Only a changed path resets the Oracle Home combo to its placeholder and reloads
				// aliases, so reopening and choosing the same file keeps the current selection.
				if (!oldTnsPath.equals(txTnsPath.getText())) {
					cbNetServiceName.removeAll();
    				cbNetServiceName.add("Select Net Service Name");
    				cbNetServiceName.select(0);
    				cbOracleHomes.select(0);
                    String tns = txTnsPath.getText();
                    // The home directory is the text before "tnsnames.ora" minus one separator:
                    // "/opt/db/admin/tnsnames.ora" gives "/opt/db/admin". A path without that file
                    // name yields an empty directory.
                    int indexOf = tns.toLowerCase().indexOf("tnsnames.ora");
                    String path = indexOf > 0 ? tns.substring(0, indexOf - 1) : "";
				    IOracleHome temp = new OracleHome(null,null,path);
                    List<INetService> result1 = getNetServices(temp);
                    for ( INetService e1: result1) {
                        cbNetServiceName.add(e1.getAlias());
                    }
				}
			}
		});

		// Loads host, port and identifier from the chosen alias@home entry. The loop does not stop
		// at the first match, so when several entries match, the last one's values remain.
		cbAliasName.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				for (IOracleHome home: oracleHomes) {
					for (INetService ns : getNetServices(home)) {
						// Items were built as alias + "@" + home name in fillCbSelectConnection,
						// so the same concatenation identifies the entry.
						if ((ns.getAlias() + "@" + home.getName()).equals(cbAliasName.getText())) {
							txPort.setText(String.valueOf(ns.getPort()));
							txHost.setText(ns.getHost());
							if (ns.getSID() != null) {
							    txSID.setText(ns.getSID());
								chkServiceName.setSelection(false);
								chkSid.setSelection(true);
							}
							else {
							    txSID.setText(ns.getServiceName());
								chkServiceName.setSelection(true);
								chkSid.setSelection(false);
							}
							// Passes false so the alias just chosen stays selected while the
							// connection string is rebuilt.
							handleConnectionKeyReleased(false);
						}
					}
				}
				setNameDirect();
			}
		});



		// Not read-only, but validateClient and setNameTns treat the placeholder text as "nothing
		// chosen".
		cbNetServiceName = createComboControl(clientDataSourceComposite , "Net &Service Name:", "Select Net Service Name", false);

		cbNetServiceName.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				setNameTns();
			}
		});

		// Composite to add your components to
		Composite customConnectionComposite = new Composite(folder, SWT.FILL);
		customConnectionComposite.setLayout(LayoutFactory.createGridLayout(1, 7, 0, 5, 15));
		customConnectionComposite.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
		itemCC.setControl(customConnectionComposite);

		createLabelControl(customConnectionComposite, "Custom Connection &String:");
		// Multi-line and wrapping because a custom URL may be long; it is seeded with the stored
		// JDBC connect string.
		txCustomString = createTextControl(customConnectionComposite, ocp.getJdbcConnectString(), 120, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);

		// rozpoczecie dzialan

		setReadOnly();
		// Builds the initial connection string from the seeded host, port and identifier, and puts
		// the alias combo on its placeholder.
		handleConnectionKeyReleased(true);

		// Homes and aliases are listed only when the connection's adapter has a driver; otherwise
		// the Oracle Home and alias combos keep just their placeholders.
		if (cn.getDatabaseAdapter().getDriver() != null) {
	        fillCbSelectConnection();
			OracleConnectionProperties oracleConnectionProperties = new OracleConnectionProperties(cn.getProperties());
			// A stored string of the thin form with no host, port 0 and no identifier is treated
			// as a new connection and opens the direct tab.
			if (oracleConnectionProperties.getJdbcConnectString().equalsIgnoreCase("jdbc:oracle:thin:@:0:" )) {
                folder.setSelection(0);
			}
			else if (!"".equals(oracleConnectionProperties.getTnsPath()) && !"".equals(oracleConnectionProperties.getJdbcConnectString())) {
				restoreTnsConnection( oracleConnectionProperties );
				folder.setSelection(1);
			}
			else if ("".equals(oracleConnectionProperties.getHost()) && "".equals(oracleConnectionProperties.getTnsPath()) && !"".equals(oracleConnectionProperties.getJdbcConnectString())) {
				folder.setSelection(2);
			}
		}

		return composite;
	}

	/**
	 * Collects a home's net services without letting a failure escape: SafeRunnable handles the
	 * exception, and since addAll never runs, an empty list is returned.
	 */
	private List<INetService> getNetServices(final IOracleHome home) {
		final ArrayList<INetService> netServices = new ArrayList<INetService>();
		SafeRunnable.run(new SafeRunnable() {
			@Override
			public void run() throws Exception {
				netServices.addAll(home.getNetServices());
			}
		});
		return netServices;
	}

	@Override
	protected void okPressed() {
		try {
			// A logged-on connection skips validation and keeps its connection values; only the
			// name and the two flags below are updated.
			if (!cn.isLoggedOn()) {
				doValidate();
    			OracleConnectionProperties oracleConnectionProperties = new OracleConnectionProperties(cn.getProperties());
				// Each case stores the selected tab's values and blanks the others', so later
				// loads can tell which kind of connection was saved.
				switch (folder.getSelectionIndex()) {
				case 0: // direct connection

					// delete other connections parameters

					oracleConnectionProperties.setSID(txSID.getText());
					oracleConnectionProperties.setServiceName(chkServiceName.getSelection());
					oracleConnectionProperties.setHost(txHost.getText());
					oracleConnectionProperties.setTnsPath("");
                    oracleConnectionProperties.setCustomJdbcConnectString("");
					break;
				case 1: // tns connection
					oracleConnectionProperties.setCustomJdbcConnectString(getConnectionString());
					oracleConnectionProperties.setPort(1521);

					// delete other connections parameters

					oracleConnectionProperties.setTnsPath(txTnsPath.getText());
					oracleConnectionProperties.setSID("");
					oracleConnectionProperties.setServiceName(false);
					oracleConnectionProperties.setHost("");
					break;
				case 2: // custom connection
					oracleConnectionProperties.setSID("");
					oracleConnectionProperties.setServiceName(false);
					oracleConnectionProperties.setHost("");
					oracleConnectionProperties.setTnsPath("");
					oracleConnectionProperties.setCustomJdbcConnectString(txCustomString.getText());
					break;
				default:
					break;
				}
				if (cbConnectAs.getText().equals("Normal")) {
					cn.setUserName(txUser.getText());
				}
				else {
					// Builds names like "scott AS SYSDBA", the form the dialog area splits back
					// into user and role.
					cn.setUserName(txUser.getText() + " AS " + cbConnectAs.getText());
				}
				cn.setPassword(txPassword.getText());
			}
			// Applies to every connection, logged on or not.
			cn.setDisplayName(txName.getText());
			cn.setAutoLogon(false);
			cn.setSavePassword(chkSavePassword.getSelection());
			cn.setAutoLogon(chkAutoLogon.getSelection());
			super.okPressed();
		} catch (InputVerificationException err) {
			// Shows the message and focuses the control carried by the exception, so the user
			// lands on the field to fix.
			MessageDialog.openError(getShell(), "Error", err.getMessage());
			err.getControl().setFocus();
		}
	}

	/**
	 * Tab-specific checks run first, so their errors are reported before an empty password is.
	 */
	protected void doValidate() throws InputVerificationException {
		switch (folder.getSelectionIndex()) {
		case 0: // direct connection
			validateDirect();
			break;
		case 1: // Client connection
			validateClient();
			break;
		case 2: // Custom connection
			validateCustom();
			break;
		default:
			break;
		}
		if (txPassword.getText().trim().equals("")) {
			throw new InputVerificationException("Password must not be empty", txPassword);
		}
	}

	// walidacja pol przy bezposrednim polaczeniu
	private void validateDirect() throws InputVerificationException {
		if (txSID.getText().trim().equals("")) {
			throw new InputVerificationException("Database name must not be empty", txSID);
		}
		if (txHost.getText().trim().equals("")) {
			throw new InputVerificationException("Host must not be empty", txHost);
		}
		try {
			// Whitespace is trimmed before parsing; non-numeric text and values outside 0..65535
			// give the same message.
			int port = Integer.parseInt(txPort.getText().trim());
			if (port < 0 || port > 65535) {
				throw new InputVerificationException("Port must be an integer between 0 and 65535", txPort);
			}
			// The port goes into the snapshot object, not into the properties object that
			// okPressed fills.
			this.ocp.setPort(port);
		} catch (NumberFormatException err) {
			throw new InputVerificationException("Port must be an integer between 0 and 65535", txPort);
		}
		validateName();
	}

	// walidacja pol przy polaczeniu przez Oracle Clienta
	private void validateClient() throws InputVerificationException {
		// Compares against the placeholder that fillCbNetServiceNames and the file-button handler
		// put at index 0.
		if (cbNetServiceName.getText().trim().equals("Select Net Service Name")) {
			throw new InputVerificationException("Net Service Name must be selected", cbNetServiceName);
		}
		validateName();
	}

	// walidacja pol przy przy polaczeniu przez Custom Connection string
	private void validateCustom() throws InputVerificationException {
		if (txCustomString.getText().equals("")) {
			throw new InputVerificationException("Connection string must not be empty", txCustomString);
		}
		validateName();
	}


	// walidacja pola Name - wspolna dla wszystkich trzech metod
	private void validateName() throws InputVerificationException {
		if (txName.getText().trim().equals("")) {
			throw new InputVerificationException("Display name must not be empty", txName);
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Tags the shell with its class name under the key SWTBot reads, so UI tests can locate
		// this dialog.
		newShell.setData("org.eclipse.swtbot.widget.key", getClass().getSimpleName());
		newShell.setText(title);
		newShell.setImage(IconFactory.getImage("connections"));
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Composite buttonBar = (Composite) super.createButtonBar(parent);
		buttonBar.setLayout( LayoutFactory.createGridLayout(2, 5, 5, 4, 3) );
		return buttonBar;
	}

	private Text createControl(Composite parent, String text, String tooltip) {
		createLabelControl(parent, text);
		return createTextControl(parent, tooltip);

	}

	private Text createTextControl(Composite parent, String tooltip) {
		Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);
		GridData data = new GridData( GridData.FILL_HORIZONTAL);
		data.widthHint = 440;
		text.setLayoutData(data);
		text.addFocusListener(SelectTextListener.instance);
		// The argument named tooltip becomes the initial text, not a tooltip; null gives an empty
		// field.
		text.setText(tooltip == null ? "" : tooltip);
		return text;

	}

	private Text createTextControl(Composite parent, String tooltip, int width, int style) {
		Text text = new Text(parent, style);
		GridData data = new GridData( GridData.FILL_BOTH );
		data.widthHint = width;
		text.setLayoutData(data);
		text.addFocusListener(SelectTextListener.instance);
		text.setText(tooltip == null ? "" : tooltip);
		return text;

	}

	private Combo createComboControl(Composite parent, String text, String tooltip, boolean readOnly) {
		createLabelControl(parent, text);
		return createComboControl(parent, tooltip, readOnly);

	}

	private Combo createComboControl(Composite parent, String tooltip, boolean readOnly) {
		// Read-only combos allow only listed items; editable ones also accept typed text.
		Combo combo = new Combo(parent, readOnly ? SWT.BORDER | SWT.READ_ONLY : SWT.BORDER);
		GridData data = new GridData( GridData.FILL_HORIZONTAL);
		data.widthHint = 410;
		combo.setLayoutData(data);
		// The argument named tooltip becomes the first, selected item, a placeholder that other
		// methods compare against by its exact text.
		combo.add(tooltip == null ? "" : tooltip);
		combo.select(0);
		return combo;

	}

	private Label createLabelControl(Composite parent, String text) {
		Label label = new Label(parent, SWT.RIGHT);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		label.setText(text);
		return label;
	}

	/**
	 * Disables the control and copies its parent's background so it looks inactive;
	 * txUserWithProfile undoes the background by setting it to null.
	 */
	protected static void setReadOnly(Control ctrl) {
		ctrl.setEnabled(false);
		ctrl.setBackground(ctrl.getParent().getBackground());
	}


	private void handleConnectionKeyReleased(boolean selectFirstItem) {

		if (txPort.getText().length() > 0) {
			txString.setText("jdbc:oracle:thin:@" + txHost.getText() + ":" + txPort.getText() + ":" + txSID.getText());
		} else {
			txString.setText("jdbc:oracle:thin:@" + txHost.getText() + ":" + txSID.getText());
		}

		// Callers pass false only when an alias was just chosen, so that choice is not overwritten
		// by the placeholder.
		if (selectFirstItem) {
			cbAliasName.select(0);
		}
	}

    /**
     * Name for the direct tab: user "scott", host "db1" and SID "ORCL" give "scott@db1/ORCL".
     */
    private void setNameDirect() {
        txName.setText(txUser.getText() + "@" + txHost.getText() + "/" + txSID.getText());
    }

    /**
     * With no alias chosen the name becomes "user@/"; otherwise "user@alias".
     */
    private void setNameTns() {
        if (cbNetServiceName.getText().equals("Select Net Service Name") ) {
            txName.setText(txUser.getText() + "@/" );
        }
        else {
            txName.setText(txUser.getText() + "@" + cbNetServiceName.getText());
        }
	}

	/**
	 * When the user field itself ends with a role suffix, Connect-as is forced to "Normal" and
	 * locked, so okPressed does not append a second role.
	 */
	private void txUserWithProfile() {
		if (txUser.getText().toUpperCase().trim().endsWith("AS SYSDBA") ||
		        txUser.getText().toUpperCase().trim().endsWith("AS SYSOPER") ) {
			cbConnectAs.select(0);
			setReadOnly(cbConnectAs);
		}
		else {
			// A logged-on connection keeps the combo disabled as set by setReadOnly, but the
			// background is still restored.
			if (!cn.isLoggedOn()) {
				cbConnectAs.setEnabled(true);
			}
			cbConnectAs.setBackground(null);
		}
	}

	/**
	 * Parses a typed thin URL back into fields; 17 is the length of "jdbc:oracle:thin:". For
	 * "jdbc:oracle:thin:scott/tiger@h1:1521:ORCL" the user is "scott", the password "tiger", the
	 * host "h1" (29..33), the port "1521" (34..38) and the SID "ORCL".
	 */
	private void handleStringKeyReleased() {

		String str = txString.getText();
		if ("".equals(str)) {
			txHost.setText("");
			txSID.setText("");
			txPort.setText("");
		}
		// User and password are taken only when both "/" and "@" come after the prefix and "/"
		// precedes "@".
		if (str.indexOf("@") > 17 && str.indexOf("/") > 17 && str.indexOf("/") < str.indexOf("@"))  {
			txUser.setText( str.substring(17, str.indexOf("/") ));
			txPassword.setText( str.substring(str.indexOf("/") + 1, str.indexOf("@")) );
		}
		// Zero begin and end values mean an empty substring, so a part the branches below leave
		// unset ends up blank.
		int hostBegin = 0, hostEnd = 0, portBegin = 0, portEnd = 0, sidBegin = 0;
		// The "@//host:port/service" form. "@///svc" has no host or port and only sets where the
		// service name starts.
		if (str.contains("@//")) {
			if (str.contains("@///")) {
				sidBegin = str.indexOf("@///") + 4;
			} else {
				hostBegin = str.indexOf("@//") + 3;
				if (str.substring(str.indexOf("@//")).contains(":")) {
					hostEnd = str.indexOf(":", str.indexOf("@//"));
					portBegin = hostEnd + 1;
				} else {
					hostEnd = str.indexOf("/", str.indexOf("@//") + 3);
					portBegin = hostEnd;
				}
				portEnd = str.indexOf("/", portBegin);
				if (hostEnd - hostBegin == 0) {
					portBegin = str.indexOf("@//") + 4;
				}
				sidBegin = portEnd + 1;
			}
		} else {
			// "@:SID" with no further colon has no host or port. Otherwise, with one colon after
			// the host, as in "@h1:ORCL", portBegin equals portEnd, so the port becomes empty and
			// the SID is "ORCL".
			if (str.contains("@:") && !str.substring(str.indexOf("@:") + 2).contains(":")) {
				sidBegin = str.indexOf("@:") + 2;
			} else {
				hostBegin = str.indexOf("@") + 1;
				hostEnd = str.indexOf(":", str.indexOf("@") + 1);
				if (str.substring(str.indexOf(":", str.indexOf("@")) + 1).contains(":")) {
					portBegin = hostEnd + 1;
				} else {
					portBegin = hostEnd;
				}
				portEnd = str.indexOf(":", portBegin);
				// An empty host (as in "@:1521:ORCL") moves the port start past the colon right
				// after "@".
				if (hostEnd - hostBegin == 0) {
					portBegin = str.indexOf("@") + 2;
				}
				sidBegin = portEnd + 1;
			}
		}
		// Empty text or a missing separator leaves negative or reversed indexes; returning early
		// keeps the fields as they were instead of throwing on substring.
		if (hostEnd < hostBegin || portEnd < portBegin) {
			return;
		}
		txHost.setText(str.substring(hostBegin, hostEnd));
		txPort.setText(str.substring(portBegin, portEnd));
		txSID.setText(str.substring(sidBegin));
		cbAliasName.select(0);
	}

    /**
     * Fills both combos from the detected homes, appending after their placeholders; an alias
     * appears once for each home that lists it.
     */
    private void fillCbSelectConnection() {
        for (IOracleHome home : oracleHomes) {
            cbOracleHomes.add(home.getName());
            for (INetService ns : getNetServices(home)) {
                cbAliasName.add(ns.getAlias() + "@" + home.getName());
            }
        }
    }

    /**
     * Reselects the home and alias for a saved Oracle Client connection. The stored string is
     * "jdbc:oracle:oci:@" plus an address name, as built by getConnectionString, and that address
     * is matched against each net service's address name.
     */
    private void restoreTnsConnection(OracleConnectionProperties oracleConnectionProperties) {
        String tnstPath = oracleConnectionProperties.getTnsPath();
        String address = oracleConnectionProperties.getCustomJdbcConnectString();
        // Keeps the text after the first "@", which is the address name.
        address = address.substring(address.indexOf("@") + 1);
        String netAlias = "";
        for (IOracleHome home : oracleHomes) {
            // A home matches when its normalised tnsnames directory is contained in the stored
            // path; that home is then selected by its position among the combo items.
            if (tnstPath.replaceAll("\\\\", "/").contains(home.getTnsNamesPath().replaceAll("\\\\", "/"))) {
            	int i = 0;
                for (String s : cbOracleHomes.getItems())  {
                    if (s.equals(home.getName()) ) {
                        cbOracleHomes.select(i);
                        for (INetService net : getNetServices(home)) {
                            if (net.getAddressName().equals(address) ) {
                                netAlias = net.getAlias();
                                break;
                            }
                        }
                        break;
                    }
                    i++;
                }
            }

        }
        // When no detected home matched, the aliases are read from the directory of the stored TNS
        // path instead.
        if (cbOracleHomes.getText().equals("Select oracle home") ) {
            IOracleHome home = createTemporaryOracleHome();
            for (INetService net : getNetServices(home)) {
                if (net.getAddressName().equals(address) ) {
                    netAlias = net.getAlias();
                    break;
                }
            }
        }

        // Must run after the home is selected, because it clears and refills the alias list for
        // the current home; the matching alias is selected afterwards.
        fillCbNetServiceNames();
        int  i = 0;
        for (String s: cbNetServiceName.getItems()) {
            if (s.equals(netAlias) ) {
                cbNetServiceName.select(i);
            }
            i++;
        }
    }

    /**
     * Always resets to the placeholder first, then loads aliases from the selected home, or from
     * the stored TNS path when the home combo still shows its placeholder.
     */
    private void fillCbNetServiceNames() {
        cbNetServiceName.removeAll();
        cbNetServiceName.add("Select Net Service Name");
        cbNetServiceName.select(0);
        if (!cbOracleHomes.getText().equals("Select oracle home") ) {
            for (IOracleHome temp: oracleHomes) {
                if (temp.getName().equals (cbOracleHomes.getText()) ) {
                    fillCbNetServiceNames(temp);
                }
            }
        }
        else {
            IOracleHome temp = createTemporaryOracleHome();
            fillCbNetServiceNames(temp);
        }
    }

    /**
     * Wraps the directory of the stored TNS path: "C:/oracle/network/admin/tnsnames.ora" gives
     * "C:/oracle/network/admin". If "tnsnames.ora" is missing or starts before index 2, the
     * directory is empty.
     */
    private IOracleHome createTemporaryOracleHome() {
        OracleConnectionProperties oracleConnectionProperties = new OracleConnectionProperties(cn.getProperties());
        String tns = oracleConnectionProperties.getTnsPath();
        int indexOf = tns.toLowerCase().indexOf("tnsnames.ora");
        String path = "";
        if (indexOf > 1 ) {
            path = tns.substring(0, indexOf - 1);
        }
        return new OracleHome(null,null,path);
    }

    /**
     * Appends the home's aliases and rewrites the TNS path field: the file path when any alias was
     * found, otherwise a not-found message.
     */
    private void fillCbNetServiceNames(IOracleHome temp) {
        boolean oracleHomeExists = false;
        List<INetService> result = getNetServices(temp);
        for ( INetService e: result) {
            cbNetServiceName.add(e.getAlias());
            oracleHomeExists = true;
        }
        if (oracleHomeExists )  {
            txTnsPath.setText(temp.getTnsNamesPath().replaceAll("\\\\", "/") + "/" + "tnsnames.ora");
        }
        else {
            txTnsPath.setText("File tnsnames.ora not found");
        }
    }

    /**
     * Looks up the address of the chosen alias in the selected home, or, with no home selected, in
     * the directory taken from the TNS path field. An empty string comes back when the selected
     * home name or the alias is not found.
     */
    private String getConnectionString() {
        if (!cbOracleHomes.getText().equals("Select oracle home") ) {
            for (IOracleHome temp: oracleHomes) {
                if (temp.getName().equals(cbOracleHomes.getText()) ) {
                    return getConnectionString(temp);
                }
            }
        }
        else {
            String tns = txTnsPath.getText();
            int indexOf = tns.toLowerCase().indexOf("tnsnames.ora");
            String path = indexOf > 0 ? tns.substring(0, indexOf - 1) : "";
            IOracleHome temp = new OracleHome(null,null,path);
            return getConnectionString(temp);
        }
        return "";
    }

    private String getConnectionString(IOracleHome temp) {
        List<INetService> result = getNetServices(temp);
        for ( INetService e: result) {
            if (cbNetServiceName.getText().equals(e.getAlias()) ) {
                // The OCI URL refers to the alias by its address name; restoreTnsConnection
                // reverses this by cutting at "@".
                return "jdbc:oracle:oci:@" + e.getAddressName();
            }
        }
        return "";
    }

    /**
     * Suggests a display name for the active tab. The custom tab gives just "user@" because no
     * host or alias applies to it.
     */
    private void setDbName() {
        switch (folder.getSelectionIndex()) {
        case 0:
            setNameDirect();
            break;
        case 1:
            setNameTns();
            break;
        case 2:
            txName.setText(txUser.getText() + "@");
            break;
        default:
            break;
        }
    }

    /**
     * Two independent locks: a logged-on connection freezes the connection fields and password but
     * leaves the name editable. Both can apply at once.
     */
    private void setReadOnly() {
        if (cn.isLoggedOn()) {
            setReadOnly(txSID);
            setReadOnly(txUser);
            setReadOnly(txPassword);
            setReadOnly(txHost);
            setReadOnly(txPort);
            setReadOnly(txString);
            setReadOnly(txCustomString);
            setReadOnly(cbConnectAs);
            setReadOnly(cbAliasName);
            setReadOnly(cbOracleHomes);
            setReadOnly(chkServiceName);
            setReadOnly(chkSid);
            setReadOnly(txTnsPath);
            setReadOnly(cbNetServiceName);
            setReadOnly(btnFileDialog);
        }

        // A connection without the default origin freezes the connection fields and the name, but
        // leaves the password editable.
        if (cn.getOrigin() != Origin.DEFAULT) {
            setReadOnly(txSID);
            setReadOnly(txUser);
            setReadOnly(txHost);
            setReadOnly(txPort);
            setReadOnly(txString);
            setReadOnly(txCustomString);
            setReadOnly(cbConnectAs);
            setReadOnly(cbAliasName);
            setReadOnly(cbOracleHomes);
            setReadOnly(chkServiceName);
            setReadOnly(chkSid);
            setReadOnly(txTnsPath);
            setReadOnly(cbNetServiceName);
            setReadOnly(txName);
            setReadOnly(btnFileDialog);
        }
    }

}
