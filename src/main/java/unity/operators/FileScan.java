package unity.operators;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import unity.io.FileManager;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * FileScan is a very simple operator that sequentially streams all
 * tuples in file, using a buffered stream, to output.
 */
public class FileScan
        extends Operator {
    private static final long serialVersionUID = 1L;
    protected String inFileName; //input file
    protected BufferedInputStream inFile;
    protected Relation inputRelation; //relation of the tuples in the file
	
	public FileScan(String inName, Relation r){
		inFileName = inName;
		inputRelation = r;
		setOutputRelation(r);
	}
	
	/**
	 * Opens file for input file
	 */
	public void init() throws FileNotFoundException, IOException
	{
		inFile = FileManager.openInputFile(inFileName);
	}
	
	//returns null once no more tuples can be read from the file
	public Tuple next() throws IOException
	{
		// A new tuple per call, so returned tuples are not overwritten by later reads.
		Tuple t = new Tuple(inputRelation);
		if(!t.read(inFile)) return null;
		incrementTuplesRead();
		return t;
	}
	
	public boolean hasNext() throws IOException
	{
		// Peeks one byte; mark/reset puts it back so next() still reads the full tuple. The
		// 100-byte read limit covers the single byte read.
		inFile.mark(100);
		boolean hasMore = inFile.read()!=-1;
		inFile.reset();
		return hasMore;
	}
	
	public void close() throws IOException{
		FileManager.closeFile(inFile);
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer(250);
		sb.append("FILE SCAN: (FileName=" + inFileName+")");
		return sb.toString();
	}

}
