package unity.relational;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

/**
 * One row of a relation: an array of values (null for SQL NULL) and the relation that describes
 * them. Tuples can be written to and read back from a stream, for operators that spill to
 * temporary files.
 *
 * <p>Stream layout: the number of values (4 bytes), then for each value a one-byte tag naming its
 * class, followed by the value's bytes. Values of other classes are written with Java
 * serialization.</p>
 */
public class Tuple implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These tags are written into the stream. Writer and reader must use the same numbers.
	 */
	private static final int NULL = 0, STRING = 1, INTEGER = 2, LONG = 3, DOUBLE = 4, FLOAT = 5, SHORT = 6,
			BYTE = 7, BOOLEAN = 8, DECIMAL = 9, DATE = 10, TIME = 11, TIMESTAMP = 12, UTILDATE = 13, BYTES = 14,
			OBJECT = 15;

	protected Relation relation;

	protected Object[] values;

	/**
	 * Constructs an empty tuple with no relation and no values.
	 */
	public Tuple() {
		values = new Object[0];
	}

	/**
	 * Constructs a tuple of the given relation with every value null.
	 */
	public Tuple(Relation r) {
		relation = r;
		values = new Object[r.getNumAttributes()];
	}

	/**
	 * Constructs a tuple holding a copy of the given values, so the caller may reuse its array.
	 */
	public Tuple(Object[] vals, Relation r) {
		relation = r;
		// Cloned so the caller may reuse its array, but the values themselves are shared.
		values = vals.clone();
	}

	/**
	 * Copy constructor. The values array is copied; the values themselves are shared.
	 */
	public Tuple(Tuple t) {
		this(t.values, t.relation);
	}

	/**
	 * Constructs the join of two tuples: the values of left followed by the values of right.
	 */
	public Tuple(Tuple left, Tuple right, Relation r) {
		relation = r;
		// copyOf fills the tail with nulls, which the right values then overwrite.
		values = Arrays.copyOf(left.values, left.values.length + right.values.length);
		System.arraycopy(right.values, 0, values, left.values.length, right.values.length);
	}

	public Object getObject(int i) {
		return values[i];
	}

	/**
	 * Returns value i as an int: a number is narrowed, any other value is parsed from its text.
	 */
	public int getInt(int i) {
		// Requires a non-null value. A larger number wraps: 4294967297L gives 1, and 3.9 gives 3.
		Object o = values[i];
		if (o instanceof Number)
			return ((Number) o).intValue();
		return Integer.parseInt(o.toString().trim());
	}

	/**
	 * Returns value i as a long: a number is narrowed, any other value is parsed from its text.
	 */
	public long getLong(int i) {
		Object o = values[i];
		if (o instanceof Number)
			return ((Number) o).longValue();
		return Long.parseLong(o.toString().trim());
	}

	/**
	 * Returns the text of value i, or null for a null value.
	 */
	public String getString(int i) {
		Object o = values[i];
		return o == null ? null : o.toString();
	}

	public boolean isNull(int i) {
		return values[i] == null;
	}

	/**
	 * Returns the values array itself, not a copy.
	 */
	public Object[] getValues() {
		return values;
	}

	public void setValue(int i, Object o) {
		values[i] = o;
	}

	/**
	 * Replaces this tuple's values with the next tuple in the stream.
	 *
	 * @return false if the stream was at its end
	 */
	public boolean read(BufferedInputStream in) throws IOException {
		// DataInputStream keeps no buffer of its own, so a new wrapper per call loses no bytes.
		DataInputStream din = new DataInputStream(in);
		// Only an end of stream before the first byte is a clean end. Running out later throws
		// EOFException.
		int first = din.read();
		if (first < 0)
			return false;
		// Rebuilds the big-endian int that writeInt wrote. Example: a count of 3 is the bytes 00
		// 00 00 03.
		int count = (first << 24) | (din.readUnsignedByte() << 16) | din.readUnsignedShort();
		values = new Object[count];
		for (int i = 0; i < count; i++)
			values[i] = readValue(din);
		return true;
	}

	/**
	 * Writes this tuple's values to the stream, in the layout read() expects.
	 */
	public void write(BufferedOutputStream out) throws IOException {
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeInt(values.length);
		for (int i = 0; i < values.length; i++)
			writeValue(dout, values[i]);
	}

	private static void writeValue(DataOutputStream out, Object v) throws IOException {
		if (v == null) {
			out.writeByte(NULL);
		} else if (v instanceof String) {
			out.writeByte(STRING);
			writeBytes(out, ((String) v).getBytes(StandardCharsets.UTF_8));
		} else if (v instanceof Integer) {
			out.writeByte(INTEGER);
			out.writeInt((Integer) v);
		} else if (v instanceof Long) {
			out.writeByte(LONG);
			out.writeLong((Long) v);
		} else if (v instanceof Double) {
			out.writeByte(DOUBLE);
			out.writeDouble((Double) v);
		} else if (v instanceof Float) {
			out.writeByte(FLOAT);
			out.writeFloat((Float) v);
		} else if (v instanceof Short) {
			out.writeByte(SHORT);
			out.writeShort((Short) v);
		} else if (v instanceof Byte) {
			out.writeByte(BYTE);
			out.writeByte((Byte) v);
		} else if (v instanceof Boolean) {
			out.writeByte(BOOLEAN);
			out.writeBoolean((Boolean) v);
		} else if (v instanceof BigDecimal) {
			out.writeByte(DECIMAL);
			// The text form, which the BigDecimal(String) constructor reads back with the same
			// scale.
			writeBytes(out, v.toString().getBytes(StandardCharsets.UTF_8));
		} else if (v instanceof java.sql.Date) {
			out.writeByte(DATE);
			out.writeLong(((Date) v).getTime());
		} else if (v instanceof Time) {
			out.writeByte(TIME);
			out.writeLong(((Date) v).getTime());
		} else if (v instanceof Timestamp) {
			out.writeByte(TIMESTAMP);
			out.writeLong(((Date) v).getTime());
			// getTime holds only the milliseconds. The nanos are written separately, so for
			// .123456789 setNanos restores the whole fraction on reading.
			out.writeInt(((Timestamp) v).getNanos());
		} else if (v.getClass() == Date.class) {
			out.writeByte(UTILDATE);
			out.writeLong(((Date) v).getTime());
		} else if (v instanceof byte[]) {
			out.writeByte(BYTES);
			writeBytes(out, (byte[]) v);
		} else {
			// The value must be Serializable, or writeObject throws.
			out.writeByte(OBJECT);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			ObjectOutputStream oout = new ObjectOutputStream(buf);
			oout.writeObject(v);
			oout.close();
			writeBytes(out, buf.toByteArray());
		}
	}

	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		out.writeInt(b.length);
		out.write(b);
	}

	private static Object readValue(DataInputStream in) throws IOException {
		int tag = in.readUnsignedByte();
		switch (tag) {
		case NULL:
			return null;
		case STRING:
			return new String(readBytes(in), StandardCharsets.UTF_8);
		case INTEGER:
			return in.readInt();
		case LONG:
			return in.readLong();
		case DOUBLE:
			return in.readDouble();
		case FLOAT:
			return in.readFloat();
		case SHORT:
			return in.readShort();
		case BYTE:
			return in.readByte();
		case BOOLEAN:
			return in.readBoolean();
		case DECIMAL:
			return new BigDecimal(new String(readBytes(in), StandardCharsets.UTF_8));
		case DATE:
			return new java.sql.Date(in.readLong());
		case TIME:
			return new Time(in.readLong());
		case TIMESTAMP:
			Timestamp ts = new Timestamp(in.readLong());
			ts.setNanos(in.readInt());
			return ts;
		case UTILDATE:
			return new Date(in.readLong());
		case BYTES:
			return readBytes(in);
		case OBJECT:
			try (ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(readBytes(in)))) {
				return oin.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException("Unable to read tuple value: " + e);
			}
		default:
			throw new IOException("Unknown value tag in tuple stream: " + tag);
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	/**
	 * Returns the values separated by commas, with NULL for a null value.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(values[i] == null ? "NULL" : values[i]);
		}
		return sb.toString();
	}
}
