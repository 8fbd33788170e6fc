/*
 * Stands in for the Oracle driver's oracle.sql.TIMESTAMP: a date-time value the suite's value parser builds and reads.
 */
package oracle.sql;

import java.sql.Timestamp;

public class TIMESTAMP extends Datum {

	public TIMESTAMP(byte[] bytes) {
		super(bytes);
	}

	public TIMESTAMP(Timestamp timestamp) {
		super(bytesOf(timestamp));
	}

	@Override
	public String stringValue() {
		return timestampValue().toString();
	}
}
