/*
 * Writes tuples and pages through a buffered stream into a byte array, then reads the same bytes
 * back in the same order and compares what comes out. Pages are written in blocks and read back
 * one block per call; a third test checks the expressions Relation.unionCompatible builds for two
 * relations whose numeric columns swap types. REL, a single string column, is the relation for
 * every tuple and page in the first two tests.
 */
package unity.relational;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import unity.functions.Expression;
import unity.io.Page;

/**
 * Tuples written to a temporary file by a spilling operator are read back unchanged, page by page
 * or tuple by tuple.
 */
public class TupleStreamTest {

	private static final Relation REL = new Relation(new Attribute[] { new Attribute("v", Attribute.TYPE_STRING, 10) });

	@Test
	public void tuplesOfEveryValueKindReadBackUnchanged() throws Exception {
		// Carries nanoseconds beyond milliseconds, which the check on index 12 below confirms.
		Timestamp ts = Timestamp.valueOf("2020-01-31 23:30:00.123456789");
		// List equality uses equals, so each read value must keep its exact class: Integer 7 never
		// equals Long 7, and BigDecimal -12.340 equals only a value with the same scale of 3.
		Object[] vals = { null, "Zoë", 7, 8L, 1.5, 2.5f, (short) 3, (byte) 4, true, new BigDecimal("-12.340"), Date.valueOf("2020-02-29"),
				Time.valueOf("13:05:00"), ts, new java.util.Date(5), new ArrayList<Object>(Arrays.asList("Ann", null)) };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BufferedOutputStream out = new BufferedOutputStream(bytes);
		new Tuple(vals, REL).write(out);
		// A byte array has no value equality, so it goes in its own tuple and is compared with
		// assertArrayEquals.
		new TupleTS(new Object[] { new byte[] { 1, 2 } }, REL, 42).write(out);
		// Closing flushes the buffer; without it toByteArray could miss the last bytes.
		out.close();

		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		Tuple t = new Tuple(REL);
		assertTrue(t.read(in));
		assertEquals(Arrays.asList(vals), Arrays.asList(t.getValues()));
		// The cast also checks that index 12 comes back as a Timestamp, not as a plain Date.
		assertEquals(123456789, ((Timestamp) t.getObject(12)).getNanos());
		TupleTS ts2 = new TupleTS(REL, 0);
		assertTrue(ts2.read(in));
		assertEquals(42, ts2.getTimestamp());
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) ts2.getObject(0));
		// Both tuples are consumed, so read reports false at the end of the stream.
		assertFalse(t.read(in));
	}

	@Test
	public void pagesAreReadBackInBlocks() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BufferedOutputStream out = new BufferedOutputStream(bytes);
		Page p = new Page(3, REL);
		// With room for three tuples, t0 to t2 fill the page, i = 3 finds no space and flushes
		// them, then t3 and t4 go into the emptied page.
		for (int i = 0; i < 5; i++) {
			if (!p.hasSpace())
				p.flush(out);
			p.addTuple(new Tuple(new Object[] { "t" + i }, REL));
		}
		// Writes the two tuples still held after the last flush.
		p.write(out);
		out.close();

		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// Each read loads one block and returns its tuple count: 3, then 2, then 0 at the end of
		// the stream.
		assertEquals(3, p.read(in));
		assertEquals(2, p.read(in));
		// The page now holds only the last block, so iteration starts at t3.
		p.initIterator();
		assertEquals("t3", p.next().getString(0));
		assertEquals("t4", p.next().getString(0));
		assertFalse(p.hasNext());
		assertEquals(0, p.read(in));
	}

	@Test
	public void unionExtractsUnconvertedColumnsInTheirOwnType() throws Exception {
		// (s, INT, DOUBLE) UNION (s, DOUBLE, INT): the left side converts from column 1, the right from column 2
		Relation left = new Relation(new Attribute[] { new Attribute("s", Attribute.TYPE_STRING, 10), new Attribute("a", Attribute.TYPE_INT, 4),
				new Attribute("b", Attribute.TYPE_DOUBLE, 8) });
		Relation right = new Relation(new Attribute[] { new Attribute("s", Attribute.TYPE_STRING, 10), new Attribute("a", Attribute.TYPE_DOUBLE, 8),
				new Attribute("b", Attribute.TYPE_INT, 4) });
		Expression[] leftExpr = new Expression[3];
		Expression[] rightExpr = new Expression[3];
		boolean[] typeConvert = new boolean[2];
		// Fills the two expression arrays and both conversion flags as output parameters.
		Relation.unionCompatible(left, right, leftExpr, rightExpr, typeConvert);
		assertTrue(typeConvert[0] && typeConvert[1]);
		assertEquals(Attribute.TYPE_STRING, leftExpr[0].getReturnType());
		assertEquals(Attribute.TYPE_STRING, rightExpr[0].getReturnType());
		// Column 1 of the right side is already DOUBLE, so its expression keeps that type.
		assertEquals(Attribute.TYPE_DOUBLE, rightExpr[1].getReturnType());
	}
}
