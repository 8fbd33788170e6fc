/*
 * Stands in for the Oracle server's error reporting: every failure reaches the caller as an ORA-nnnnn
 * SQLException whose error code is the Oracle number, as the Oracle driver reports them.
 */
package oracle.jdbc.standin;

import java.sql.SQLException;

public final class Errors {

	private Errors() {
	}

	public static SQLException ora(int code, String text) {
		return new SQLException(String.format("ORA-%05d: %s", code, text), code == 1017 ? "72000" : "99999", code);
	}

	public static SQLException pls(int column, String text) {
		return new SQLException(String.format("ORA-06550: line 1, column %d:%nPLS-%s", column, text), "65000", 6550);
	}

	/** Turns an H2 error into the ORA error Oracle gives for the same fault. */
	public static SQLException map(SQLException e) {
		if (e.getMessage() != null && e.getMessage().startsWith("ORA-")) {
			return e;
		}
		String msg = e.getMessage() == null ? "" : e.getMessage();
		int cut = msg.indexOf("; SQL statement:");
		String detail = cut > 0 ? msg.substring(0, cut) : msg;
		SQLException o;
		switch (e.getErrorCode()) {
			case 42101: case 42111: case 90045: case 90017: case 90119: case 90131:
				o = ora(955, "name is already used by an existing object (" + detail + ")");
				break;
			case 42102: case 42103: case 42104: case 90079: case 90036:
				o = ora(942, "table or view does not exist (" + detail + ")");
				break;
			case 42122: case 42121:
				o = ora(904, "invalid identifier (" + detail + ")");
				break;
			case 90022:
				o = ora(904, "invalid identifier (" + detail + ")");
				break;
			case 23505:
				o = ora(1, "unique constraint violated (" + detail + ")");
				break;
			case 23502:
				o = ora(1400, "cannot insert NULL (" + detail + ")");
				break;
			case 23503:
				o = ora(2291, "integrity constraint violated - parent key not found (" + detail + ")");
				break;
			case 23506:
				o = ora(2292, "integrity constraint violated - child record found (" + detail + ")");
				break;
			case 23513: case 23514:
				o = ora(2290, "check constraint violated (" + detail + ")");
				break;
			case 22001:
				o = ora(12899, "value too large for column (" + detail + ")");
				break;
			case 22012:
				o = ora(1476, "divisor is equal to zero");
				break;
			case 22018: case 22007:
				o = ora(1722, "invalid number (" + detail + ")");
				break;
			case 57014:
				o = ora(1013, "user requested cancel of current operation");
				break;
			case 28000:
				o = ora(1017, "invalid username/password; logon denied");
				break;
			case 90121: case 90067: case 90098:
				o = ora(28, "your session has been killed");
				break;
			case 40001: case 50200:
				o = ora(54, "resource busy and acquire with NOWAIT specified or timeout expired (" + detail + ")");
				break;
			case 90012:
				o = ora(1008, "not all variables bound");
				break;
			case 42000: case 42001: case 42602:
				o = ora(900, "invalid SQL statement (" + detail + ")");
				break;
			case 90043: case 90016: case 90054:
				o = ora(979, "not a GROUP BY expression (" + detail + ")");
				break;
			default:
				o = ora(604, "error occurred at recursive SQL level 1 (" + detail + ")");
		}
		o.initCause(e);
		return o;
	}
}
