package unity.operators;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unity.io.FileManager;
import unity.predicates.SortComparator;
import unity.query.LQTreeConstants;
import unity.relational.Tuple;

/**
 * External merge sort. The memory holds blockingFactor blocks of bufferSize tuples. An input that
 * fits is sorted in memory; a larger one is cut into sorted runs of that size, written to
 * temporary files, and merged blockingFactor runs at a time until one merge of the remaining runs
 * can stream the output. Equal tuples keep their input order.
 */
public class MergeSort extends Operator {

	private static final long serialVersionUID = 1L;

	private SortComparator sorter;

	/** The sorted input, when it fits in memory. */
	private ArrayList<Tuple> buffer;

	private int bufferLoc;

	/** The temporary files of the sorted runs still to be merged. */
	private ArrayList<String> runFiles;

	private BufferedInputStream[] runInputs;

	/** The next tuple of each run being merged, null once the run is done. */
	private Tuple[] runHeads;

	/**
	 * Constructs a sort of the input.
	 *
	 * @param in the input operator
	 * @param bufferSize the number of tuples in a block; 0 or less gives
	 *            LQTreeConstants.MINIMUM_JOIN_BUFFER_SIZE
	 * @param blockingFactor the number of blocks in memory, and the number of runs merged at once
	 *            (at least 2)
	 * @param sorter the order of the output
	 */
	public MergeSort(Operator in, int bufferSize, int blockingFactor, SortComparator sorter) {
		// At least two runs are merged at once, so each merge pass lowers the run count and the
		// loop in init() ends.
		super(new Operator[] { in }, Math.max(blockingFactor, 2),
				bufferSize > 0 ? bufferSize : LQTreeConstants.MINIMUM_JOIN_BUFFER_SIZE);
		this.sorter = sorter;
		setOutputRelation(in.getOutputRelation());
	}

	/**
	 * Reads and sorts the whole input, spilling sorted runs to temporary files when it does not fit
	 * in memory.
	 */
	public void init() throws IOException {
		input[0].init();
		// Multiplied as long so a large product cannot overflow int, then clamped; for example
		// 1000-tuple blocks times 4 blocks gives runs of 4000 tuples.
		long memory = (long) BUFFER_SIZE * BLOCKING_FACTOR;
		int runSize = (int) Math.min(memory, Integer.MAX_VALUE);
		runFiles = new ArrayList<String>();
		ArrayList<Tuple> run = new ArrayList<Tuple>();
		Tuple t;
		while ((t = input[0].next()) != null) {
			incrementTuplesRead();
			// A full run is written only when one more tuple arrives, so an input of exactly
			// runSize tuples stays in memory and the last run is never empty.
			if (run.size() == runSize) {
				runFiles.add(writeRun(run));
				run.clear();
			}
			run.add(t);
		}
		// Nothing was spilled: the whole input, possibly empty, is sorted and served from memory.
		if (runFiles.isEmpty()) {
			run.sort(sorter);
			buffer = run;
			bufferLoc = 0;
			return;
		}
		runFiles.add(writeRun(run));
		buffer = null;
		// Each pass merges the first BLOCKING_FACTOR runs into one appended at the end, removing
		// BLOCKING_FACTOR - 1 runs; 10 runs with a factor of 4 go 10, 7, 4, then the last merge
		// streams the output.
		while (runFiles.size() > BLOCKING_FACTOR) {
			List<String> merged = runFiles.subList(0, BLOCKING_FACTOR);
			openRuns(merged);
			String fileName = FileManager.createTempFileName("sort_run");
			BufferedOutputStream out = FileManager.openOutputFile(fileName);
			while ((t = nextMerged()) != null) {
				t.write(out);
				// Counts one read of the tuple from its run and one write here.
				incrementTupleIOs(2);
			}
			FileManager.closeFile(out);
			// merged is a view of runFiles, so clearing it here also drops those names from
			// runFiles before the new run is added.
			deleteRuns(merged);
			runFiles.add(fileName);
		}
		openRuns(runFiles);
	}

	public Tuple next() throws IOException {
		Tuple t;
		if (buffer != null)
			t = bufferLoc < buffer.size() ? buffer.get(bufferLoc++) : null;
		else
			t = nextMerged();
		if (t != null)
			incrementTuplesOutput();
		return t;
	}

	/**
	 * Closes and deletes the temporary files, then closes the input.
	 */
	public void close() throws IOException {
		// runFiles is null before init() and after a first close(), so a second close() leaves the
		// files alone.
		if (runFiles != null) {
			closeRuns();
			deleteRuns(runFiles);
			runFiles = null;
		}
		buffer = null;
		super.close();
	}

	/**
	 * Sorts a run and writes it to a new temporary file, whose name is returned.
	 */
	private String writeRun(ArrayList<Tuple> run) throws IOException {
		run.sort(sorter);
		String fileName = FileManager.createTempFileName("sort_run");
		BufferedOutputStream out = FileManager.openOutputFile(fileName);
		for (int i = 0; i < run.size(); i++)
			run.get(i).write(out);
		FileManager.closeFile(out);
		incrementTupleIOs(run.size());
		return fileName;
	}

	/**
	 * Opens the given run files for merging and reads the first tuple of each.
	 */
	private void openRuns(List<String> files) throws IOException {
		runInputs = new BufferedInputStream[files.size()];
		runHeads = new Tuple[files.size()];
		for (int i = 0; i < runInputs.length; i++) {
			runInputs[i] = FileManager.openInputFile(files.get(i));
			runHeads[i] = readRun(i);
		}
	}

	/**
	 * Returns the next tuple of run i, or null (closing the run) at its end.
	 */
	private Tuple readRun(int i) throws IOException {
		// A fresh tuple per read, since the previous one is still held by the caller or by
		// runHeads.
		Tuple t = new Tuple(outputRelation);
		if (t.read(runInputs[i]))
			return t;
		FileManager.closeFile(runInputs[i]);
		// Null marks the run as closed, so closeRuns() skips it.
		runInputs[i] = null;
		return null;
	}

	/**
	 * Returns the smallest head of the open runs (the earliest run on a tie) and advances that
	 * run, or null when all runs are done.
	 */
	private Tuple nextMerged() throws IOException {
		int min = -1;
		for (int i = 0; i < runHeads.length; i++) {
			// Strict less-than keeps the earliest run on a tie.
			if (runHeads[i] != null && (min < 0 || sorter.compare(runHeads[i], runHeads[min]) < 0))
				min = i;
		}
		if (min < 0)
			return null;
		Tuple t = runHeads[min];
		runHeads[min] = readRun(min);
		return t;
	}

	private void closeRuns() throws IOException {
		if (runInputs == null)
			return;
		for (int i = 0; i < runInputs.length; i++) {
			if (runInputs[i] != null)
				FileManager.closeFile(runInputs[i]);
		}
		runInputs = null;
	}

	/**
	 * Deletes the given run files and removes them from the list they belong to.
	 */
	private void deleteRuns(List<String> files) {
		for (int i = 0; i < files.size(); i++)
			FileManager.deleteFile(files.get(i));
		files.clear();
	}

	public String toString() {
		return "MERGE SORT: " + sorter.toString(outputRelation) + "   (BufferSizeInTuples=" + BUFFER_SIZE
				+ " ; Buffers=" + BLOCKING_FACTOR + ")";
	}
}
