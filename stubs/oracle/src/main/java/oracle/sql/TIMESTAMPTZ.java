/*
 * Stands in for the Oracle driver's oracle.sql.TIMESTAMPTZ: a date-time value the suite's value parser builds and reads.
 */
package oracle.sql;

import java.sql.Timestamp;

public class TIMESTAMPTZ extends Datum {

	public TIMESTAMPTZ(byte[] bytes) {
		super(bytes);
	}

	public TIMESTAMPTZ(Timestamp timestamp) {
		super(bytesOf(timestamp));
	}

	@Override
	public String stringValue() {
		return timestampValue().toString();
	}
}
