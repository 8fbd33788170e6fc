/*
 * Stands in for the Oracle driver's oracle.sql.DATE: a date-time value the suite's value parser builds and reads.
 */
package oracle.sql;

import java.sql.Timestamp;

public class DATE extends Datum {

	public DATE(byte[] bytes) {
		super(bytes);
	}

	public DATE(Timestamp timestamp) {
		super(bytesOf(timestamp));
	}

	@Override
	public String stringValue() {
		return timestampValue().toString();
	}
}
