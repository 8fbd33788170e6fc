/*
 * Stands in for the Oracle driver's oracle.sql.INTERVALDS: a day-to-second interval kept as its text.
 */
package oracle.sql;

public class INTERVALDS extends Datum {

	public INTERVALDS(byte[] bytes) {
		super(bytes);
	}

	public INTERVALDS(String interval) {
		super(interval.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	@Override
	public Object toJdbc() {
		return stringValue();
	}
}
