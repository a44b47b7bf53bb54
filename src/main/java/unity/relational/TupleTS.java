package unity.relational;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

import unity.util.Convert;

/**
 *
 * TupleTS can represent one row from a table with a timestamp stored along the
 * elements of the row.
 */
public class TupleTS extends Tuple {

  private int timestamp;

  /**
   * Constructs a new TupleTS for the given relation and sets the timestamp of
   * the row.
   */
  public TupleTS(Relation r, int TS) {
    super(r);
    timestamp = TS;
  }

  public TupleTS(Object[] vals, Relation r, int TS) {
    super(vals, r);
    timestamp = TS;
  }

  public TupleTS(Tuple t, int TS) {
    super(t.relation);
    // Shares t's values array rather than copying it.
    values = t.values;
    timestamp = TS;
  }

  public TupleTS(TupleTS t) {
    super(t);
    timestamp = t.timestamp;
  }

  public int getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(int TS) {
    timestamp = TS;
  }

  public void negateTimestamp() {
      // The result is never positive, and calling this again leaves it unchanged.
      timestamp = -1 * Math.abs(timestamp);
  }

  
  /**
   * Stream layout is a 4-byte big-endian timestamp followed by the tuple body. Returns false if
   * the stream ends before the end of the timestamp.
   */
  public boolean read(BufferedInputStream in) throws IOException {
    byte[] tsBytes = new byte[4];
    if (in.readNBytes(tsBytes, 0, 4) < 4)
      return false;
    timestamp = Convert.toInt(tsBytes);
    return super.read(in);
  }

  /**
   * Must write in the same order that read expects.
   */
  public void write(BufferedOutputStream out) throws IOException {
    out.write(Convert.toByte(timestamp));
    super.write(out);
  }

  @Override
  public String toString() {
      return new StringBuilder("TS: ").
              append(timestamp).append("\tTuple: ").
              append(super.toString()).
              toString();
  }
  
}
