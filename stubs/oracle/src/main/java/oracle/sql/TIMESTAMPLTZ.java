/*
 * Stands in for the Oracle driver's oracle.sql.TIMESTAMPLTZ: a date-time value the suite's value parser builds and reads.
 */
package oracle.sql;

import java.sql.Timestamp;

public class TIMESTAMPLTZ extends Datum {

	public TIMESTAMPLTZ(byte[] bytes) {
		super(bytes);
	}

	public TIMESTAMPLTZ(Timestamp timestamp) {
		super(bytesOf(timestamp));
	}

	@Override
	public String stringValue() {
		return timestampValue().toString();
	}
}
