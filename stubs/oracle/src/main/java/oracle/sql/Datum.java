/*
 * Stands in for the Oracle driver's oracle.sql.Datum: a value in its byte form, as the suite's value parser
 * builds and reads it (getBytes, stringValue, timestampValue).
 */
package oracle.sql;

import java.nio.ByteBuffer;
import java.sql.Timestamp;

public abstract class Datum {

	private final byte[] bytes;

	protected Datum(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	public String stringValue() {
		return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}

	public Timestamp timestampValue() {
		ByteBuffer b = ByteBuffer.wrap(bytes);
		Timestamp t = new Timestamp(b.getLong());
		t.setNanos(b.getInt());
		return t;
	}

	/** The value to hand on to the database engine. */
	public Object toJdbc() {
		return timestampValue();
	}

	protected static byte[] bytesOf(Timestamp t) {
		return ByteBuffer.allocate(12).putLong(t.getTime()).putInt(t.getNanos()).array();
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && java.util.Arrays.equals(bytes, ((Datum) o).bytes);
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		return stringValue();
	}
}
