/*
 * Stands in for the Oracle JDBC driver and the Oracle server behind it (oracle.jdbc.OracleDriver of ojdbc).
 * Accepts jdbc:oracle:thin:@host:port:SID, jdbc:oracle:thin:@//host:port/service and, thin or oci, a connect descriptor
 * @(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=p))(CONNECT_DATA=(SID=s))) (or SERVICE_NAME=s) on this machine only and
 * hands the work on to an H2 database (MODE=Oracle) per SID, shared between processes with AUTO_SERVER.
 * System properties: oracle.standin.dir (folder of the databases, default ~/.oracle-standin),
 * oracle.standin.user / oracle.standin.password (first user of a new database, default SCOTT / tiger).
 */
package oracle.jdbc;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.standin.Catalog;
import oracle.jdbc.standin.Errors;
import oracle.jdbc.standin.Session;

public class OracleDriver implements Driver {

	private static final Pattern URL = Pattern.compile(
			"jdbc:oracle:thin:(?:([^/@]*)/([^@]*))?@(?://([^:/]+)(?::(\\d+))?/([\\w.$#-]+)|([^:/]+):(\\d+):([\\w.$#-]+))(?:\\?.*)?",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern DESCRIPTOR = Pattern.compile("jdbc:oracle:(?:thin|oci):(?:([^/@]*)/([^@]*))?@\\s*(\\(\\s*DESCRIPTION\\s*=.*\\))\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	static {
		if (System.getProperty("h2.bindAddress") == null) {
			System.setProperty("h2.bindAddress", "127.0.0.1");
		}
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		Matcher m = url == null ? null : URL.matcher(url.trim());
		String host;
		String sid;
		if (m != null && m.matches()) {
			host = m.group(3) != null ? m.group(3) : m.group(6);
			sid = (m.group(5) != null ? m.group(5) : m.group(8)).toUpperCase(Locale.ROOT);
		} else if (url != null && (m = DESCRIPTOR.matcher(url.trim())).matches()) {
			host = part(m.group(3), "HOST");
			sid = part(m.group(3), "SID") != null ? part(m.group(3), "SID") : part(m.group(3), "SERVICE_NAME");
			if (host == null || sid == null) {
				throw Errors.ora(12154, "TNS:could not resolve the connect identifier specified");
			}
			sid = sid.toUpperCase(Locale.ROOT);
		} else {
			return null;
		}
		if (!isLocal(host)) {
			throw Errors.ora(12545, "Connect failed because target host or object does not exist (" + host + ")");
		}
		Properties props = info == null ? new Properties() : info;
		String user = m.group(1) != null ? m.group(1) : props.getProperty("user");
		String password = m.group(2) != null ? m.group(2) : props.getProperty("password");
		if (user == null || user.isBlank() || password == null) {
			throw Errors.ora(1017, "invalid username/password; logon denied");
		}
		user = user.replaceAll("(?i)\\s+as\\s+sys(dba|oper)\\s*$", "").trim();
		if (user.startsWith("\"")) {
			user = user.substring(1, user.length() - 1);
		} else {
			user = user.toUpperCase(Locale.ROOT);
		}
		Path dir = Paths.get(System.getProperty("oracle.standin.dir", Paths.get(System.getProperty("user.home"), ".oracle-standin").toString()))
				.toAbsolutePath();
		String h2url = "jdbc:h2:file:" + dir.resolve(sid) + ";MODE=Oracle;AUTO_SERVER=TRUE;DEFAULT_NULL_ORDERING=HIGH"
				+ ";NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,TOP";
		synchronized (OracleDriver.class) {
			if (!Files.exists(dir.resolve(sid + ".mv.db"))) {
				try {
					Files.createDirectories(dir);
				} catch (java.io.IOException e) {
					throw Errors.ora(27040, "file create error, unable to create file (" + dir + ")");
				}
				try {
					Catalog.create(h2url, sid, System.getProperty("oracle.standin.user", "SCOTT").toUpperCase(Locale.ROOT),
							System.getProperty("oracle.standin.password", "tiger"));
				} catch (SQLException e) {
					try {
						Files.deleteIfExists(dir.resolve(sid + ".mv.db"));
					} catch (java.io.IOException x) {
						e.addSuppressed(x);
					}
					throw Errors.map(e);
				}
			}
		}
		Properties h2 = new Properties();
		h2.setProperty("user", user);
		h2.setProperty("password", password);
		Connection c;
		try {
			c = new org.h2.Driver().connect(h2url, h2);
		} catch (SQLException e) {
			throw Errors.map(e);
		}
		return Session.open(c, url, sid, props);
	}

	private static String part(String descriptor, String key) {
		Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=\\s*([^)\\s]+)\\s*\\)", Pattern.CASE_INSENSITIVE).matcher(descriptor);
		return m.find() ? m.group(1) : null;
	}

	private static boolean isLocal(String host) {
		if (host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1") || host.equals("::1") || host.equals("[::1]")) {
			return true;
		}
		try {
			if (host.equalsIgnoreCase(InetAddress.getLocalHost().getHostName())) {
				return true;
			}
			if (host.matches("[0-9.]+|\\[?[0-9a-fA-F:]+\\]?")) {
				InetAddress a = InetAddress.getByName(host.replace("[", "").replace("]", ""));
				return a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && (URL.matcher(url.trim()).matches() || DESCRIPTOR.matcher(url.trim()).matches());
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[] { new DriverPropertyInfo("user", info.getProperty("user")),
				new DriverPropertyInfo("password", null) };
	}

	@Override
	public int getMajorVersion() {
		return 19;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
