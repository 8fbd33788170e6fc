/*
 * Stands in for the Oracle driver's oracle.sql.ROWID: the address of a row, here the H2 row key as text.
 */
package oracle.sql;

public class ROWID extends Datum {

	public ROWID(byte[] bytes) {
		super(bytes);
	}

	public ROWID(String rowid) {
		super(rowid.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	@Override
	public Object toJdbc() {
		return Long.valueOf(stringValue());
	}
}
