/*
 * Runs join and sort operators with less memory than their input, so tuples go to temporary files.
 * Most inputs come from nums, which TestDb fills with (i * 37) % 100 for i from 0 to 99: each of 0
 * to 99 once, out of order. Hash join output order depends on partitioning, so results are sorted,
 * by the first column or by toString, before they are compared. The tupleIOs counters show that
 * spilling took place, and a count of temporary files shows that sort runs were removed.
 */
package unity.operators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unity.operators.TestDb.row;
import static unity.operators.TestDb.rows;
import static unity.operators.TestDb.scan;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

import unity.predicates.EquiJoinPredicate;
import unity.predicates.SortComparator;

/**
 * Operators given less memory than their input, so that they spill to temporary files, over
 * nums(n): the numbers 0 to 99 in a shuffled order.
 */
public class SpillTest {

	/**
	 * Joins column 0 of each input, comparing int keys.
	 */
	private static final EquiJoinPredicate ON_N = new EquiJoinPredicate(new int[] { 0 }, new int[] { 0 }, EquiJoinPredicate.INT_KEY);

	/**
	 * Rows (n, n) from from up to but not including to. The value to must be reached exactly by
	 * stepping; for example, pairs(99, -1, -1) gives 99 down to 0.
	 */
	private static List<List<Object>> pairs(int from, int to, int step) {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		for (int n = from; n != to; n += step)
			rows.add(row(n, n));
		return rows;
	}

	/**
	 * Counts entries in the JVM's temp directory named prefix, underscore, this process's id,
	 * underscore, so files of other processes are not counted.
	 */
	private static int tempFiles(String prefix) {
		String[] names = new File(System.getProperty("java.io.tmpdir")).list();
		int count = 0;
		for (String name : names) {
			if (name.startsWith(prefix + "_" + ProcessHandle.current().pid() + "_"))
				count++;
		}
		return count;
	}

	@Test
	public void mergeSortMergesSpilledRunsInPasses() throws Exception {
		// 2 blocks of 3 tuples: 17 runs of 6, merged 2 at a time
		SortComparator desc = new SortComparator(new int[] { 0 }, new boolean[] { false });
		// Over 100 tuples, runs of 6 give 16 full runs and one run of 4, sorted descending.
		MergeSort sort = new MergeSort(scan("SELECT n, n FROM nums"), 3, 2, desc);
		assertEquals(pairs(99, -1, -1), rows(sort));
		// More than 100 tuple I/Os means tuples were written out and read back, rather than sorted
		// only in memory.
		assertTrue(sort.tupleIOs > 100);
		// After rows closes the sort, no run file of this process may remain.
		assertEquals(0, tempFiles("sort_run"));
	}

	@Test
	public void earlyHashJoinFlushesPartitionsAndJoinsThemLater() throws Exception {
		Operator[] in = { scan("SELECT n FROM nums"), scan("SELECT n FROM nums") };
		EarlyHashJoin join = new EarlyHashJoin(in, ON_N, 20, 10, 23, true, 1, 1, 10, 1, false, 1.0, false, false);
		// Copied into an ArrayList so that it can be sorted in place.
		List<List<Object>> rows = new ArrayList<List<Object>>(rows(join));
		// Subtracting values between 0 and 99 cannot overflow, so the difference works as a
		// comparator.
		rows.sort((a, b) -> (Integer) a.get(0) - (Integer) b.get(0));
		assertEquals(pairs(0, 100, 1), rows);
		// A nonzero count shows that partitions were flushed to files.
		assertTrue(join.tupleIOs > 0);
	}

	@Test
	public void earlyHashRightOuterJoinPadsSpilledRightTuplesOnTheLeft() throws Exception {
		// nums RIGHT JOIN (n + 100 for n < 10): the left input ends last, after right tuples were flushed
		Operator[] in = { scan("SELECT n FROM nums"), scan("SELECT CAST(n + 100 AS INT) FROM nums WHERE n < 10") };
		// The right input is 100 to 109 and nums holds 0 to 99, so nothing matches; each right
		// tuple appears once, padded with null on the left.
		List<List<Object>> rows = new ArrayList<List<Object>>(rows(new EarlyHashJoin(in, ON_N, 10, 10, 23, true, 1, 1, 10, 1, false, 1.0, false, true)));
		// Sorting by toString orders rows that hold nulls, where the integer comparator used above
		// would fail.
		rows.sort(Comparator.comparing(Object::toString));
		List<List<Object>> expected = new ArrayList<List<Object>>();
		for (int n = 100; n < 110; n++)
			expected.add(row(null, n));
		assertEquals(expected, rows);
	}

	@Test
	public void earlyHashFullOuterJoinPadsEachUnmatchedTupleOnceAfterFlushing() throws Exception {
		// nums FULL JOIN (n + 90 for n < 50), and the other way round: 10 pairs, 90 and 40 padded rows
		String nums = "SELECT n FROM nums", high = "SELECT CAST(n + 90 AS INT) FROM nums WHERE n < 50";
		// The high side is 90 to 139. Values 90 to 99 match, nums' 0 to 89 are padded on the right
		// and 100 to 139 on the left: 140 rows in all.
		List<List<Object>> expected = pairs(90, 100, 1);
		for (int n = 0; n < 90; n++)
			expected.add(row(n, null));
		for (int n = 100; n < 140; n++)
			expected.add(row(null, n));
		expected.sort(Comparator.comparing(Object::toString));
		Operator[] in = { scan(nums), scan(high) };
		assertEquals(expected, sorted(new ArrayList<List<Object>>(rows(new EarlyHashJoin(in, ON_N, 20, 10, 23, true, 1, 1, 10, 1, false, 1.0, true, true)))));

		// Swapping the inputs swaps the columns, so each expected row is reversed in place, which
		// works on the fixed-size lists row returns, and then sorted again.
		for (List<Object> r : expected)
			Collections.reverse(r);
		expected.sort(Comparator.comparing(Object::toString));
		in = new Operator[] { scan(high), scan(nums) };
		assertEquals(expected, sorted(new ArrayList<List<Object>>(rows(new EarlyHashJoin(in, ON_N, 20, 10, 23, true, 1, 1, 10, 1, false, 1.0, true, true)))));
	}

	@Test
	public void bufferedEarlyHashJoinProbesFlushedRightTuplesWithLeftTuplesThatJoinedInMemory() throws Exception {
		// MOD(n, 10) on both sides, as joinType 303 buffers them: the left input ends first
		Operator[] in = { new BufferOperator(scan("SELECT MOD(n, 10) FROM nums"), 5000, 2500, 1666),
				new BufferOperator(scan("SELECT MOD(n, 10) FROM nums"), 5000, 2500, 1666) };
		// MOD(n, 10) gives ten rows of each value 0 to 9 on each side, so each value joins 10 x 10
		// ways: 1000 rows.
		List<List<Object>> rows = new ArrayList<List<Object>>(rows(new EarlyHashJoin(in, ON_N, 50, 10, 23, true, 1, 1, 10, 1, false, 1.0, false, false)));
		List<List<Object>> expected = new ArrayList<List<Object>>();
		for (int i = 0; i < 1000; i++)
			expected.add(row(i % 10, i % 10));
		rows.sort(Comparator.comparing(Object::toString));
		expected.sort(Comparator.comparing(Object::toString));
		assertEquals(expected, rows);
	}

	private static List<List<Object>> dynamicHashJoin(String inner, String outer, EquiJoinPredicate p, boolean left) throws Exception {
		// 5 pages of 10 tuples for 23 buckets: most buckets are frozen to files
		Operator[] in = { scan(inner), outer.isEmpty() ? new Limit(scan(inner), 0, 0) : scan(outer) };
		List<List<Object>> rows = new ArrayList<List<Object>>(rows(new DynamicHashJoin(in, p, 5, 10, 23, left, false)));
		rows.sort(Comparator.comparing(Object::toString));
		return rows;
	}

	/**
	 * Sorts the given list in place and returns that same list.
	 */
	private static List<List<Object>> sorted(List<List<Object>> rows) {
		rows.sort(Comparator.comparing(Object::toString));
		return rows;
	}

	@Test
	public void dynamicHashJoinOnStringAndMultiAttributeKeysWithFrozenBuckets() throws Exception {
		List<List<Object>> expected = new ArrayList<List<Object>>();
		for (int n = 0; n < 100; n++)
			expected.add(row(String.valueOf(n), n, String.valueOf(n), n));
		// Every n fits in VARCHAR(2), so the text keys are the decimal strings of 0 to 99.
		String text = "SELECT CAST(n AS VARCHAR(2)), n FROM nums";
		EquiJoinPredicate onText = new EquiJoinPredicate(new int[] { 0 }, new int[] { 0 }, EquiJoinPredicate.STRING_KEY);
		assertEquals(sorted(expected), dynamicHashJoin(text, text, onText, false));

		expected.clear();
		for (int n = 0; n < 100; n++)
			expected.add(row(n, n, n, n));
		// Both columns together form the key, compared as objects.
		EquiJoinPredicate onBoth = new EquiJoinPredicate(new int[] { 0, 1 }, new int[] { 0, 1 }, EquiJoinPredicate.OBJECT_KEY);
		assertEquals(sorted(expected), dynamicHashJoin("SELECT n, n FROM nums", "SELECT n, n FROM nums", onBoth, false));
	}

	@Test
	public void dynamicHashJoinSkipsAFrozenBucketWithoutOuterTuplesOnce() throws Exception {
		// bucket 0, frozen first, gets no outer tuple
		List<List<Object>> expected = new ArrayList<List<Object>>();
		// The outer side lacks 0, 23, 46, 69 and 92, so those inner tuples have no partner and the
		// inner join drops them.
		for (int n = 0; n < 100; n++)
			if (n % 23 != 0)
				expected.add(row(n, n));
		assertEquals(sorted(expected), dynamicHashJoin("SELECT n FROM nums", "SELECT n FROM nums WHERE MOD(n, 23) <> 0", ON_N, false));
	}

	@Test
	public void dynamicHashLeftOuterJoinPadsInnerTuplesOfFrozenBuckets() throws Exception {
		List<List<Object>> expected = new ArrayList<List<Object>>();
		for (int n = 0; n < 100; n++)
			expected.add(row(n, n % 2 == 0 ? n : null));
		// Inner nums is joined with the even numbers only, so each odd n is padded with a null
		// after it.
		assertEquals(sorted(expected), dynamicHashJoin("SELECT n FROM nums", "SELECT n FROM nums WHERE MOD(n, 2) = 0", ON_N, true));

		expected.clear();
		for (int n = 0; n < 100; n++)
			expected.add(row(n, null));
		// With no outer tuples at all, every inner tuple comes out padded.
		assertEquals(sorted(expected), dynamicHashJoin("SELECT n FROM nums", "", ON_N, true));
	}

	@Test
	public void nestedLoopJoinRereadsTheRightSideFromItsFile() throws Exception {
		Operator[] in = { scan("SELECT n FROM nums"), scan("SELECT n FROM nums") };
		// Each of the 100 left tuples matches exactly one right tuple.
		List<List<Object>> rows = new ArrayList<List<Object>>(rows(new NestedLoopJoin(in, ON_N, 7)));
		rows.sort((a, b) -> (Integer) a.get(0) - (Integer) b.get(0));
		assertEquals(pairs(0, 100, 1), rows);
	}
}
