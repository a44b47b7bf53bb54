/*
 * Reports JVM heap figures from Runtime and sizes operator buffers, in tuples, for a logical plan.
 * allocateQueryMemory pops nodes off a stack and skips listed local query roots together with
 * their subtrees. It sizes ORDERBY nodes on the spot and sizes JOIN nodes in a second pass from
 * their first child.
 */
package unity.operators;

import java.util.ArrayList;
import java.util.Stack;

import unity.jdbc.UnityDriver;
import unity.query.LQNode;
import unity.query.LQTreeConstants;

public class MemoryManager {
	public static long getFreeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	public static long getTotalMemory() {
		return Runtime.getRuntime().totalMemory();
	}

	public static long getMaxMemory() {
		return Runtime.getRuntime().maxMemory();
	}

	public static long getQueryMemory() {
		// This is half of the free space within the heap already allocated, which can be far less
		// than maxMemory allows.
		long freeMem = getFreeMemory();
		if (UnityDriver.DEBUG)
			System.out.println("Memory free in system: " + freeMem);
		//allocate half of the free memory for the query
		return (long) (0.5 * freeMem);
	}

	/**
	 * Walks the plan tree depth-first. ORDERBY nodes are sized during the walk; nodes collected in
	 * joinNodes are sized afterwards from child 0.
	 */
	public static void allocateQueryMemory(LQNode root, ArrayList<LQNode> localQueryRootNodes) {
		double FUDGE_FACTOR = 2.0;
		int OPERATOR_MEMORY_SIZE = 10000000;
		
		ArrayList<LQNode> joinNodes = new ArrayList<LQNode>();
		Stack<LQNode> opStack = new Stack<LQNode>();
		opStack.push(root);
		while (!opStack.empty()) {
			LQNode curNode = opStack.pop();
			if (localQueryRootNodes.contains(curNode)) continue;
			//join nodes get their memory allocated afterwards
			if (curNode.getType() == LQTreeConstants.JOIN)
				joinNodes.add(curNode);

			int tupleSize = curNode.tupleSize();
			int numTuples = curNode.numTuples();
			long requestedMemorySize = 
				(long)(((long)tupleSize) * numTuples * FUDGE_FACTOR);

			//operators of this type get their own memory allocation
			if (curNode.getType() == LQTreeConstants.ORDERBY) {
				long memAllocated = OPERATOR_MEMORY_SIZE;
				// Estimated bytes are tuple size times rows, doubled: 100-byte tuples and 20000
				// rows request 4000000, under the cap, so the buffer holds 40000 tuples.
				if ( requestedMemorySize < memAllocated) {
					memAllocated = requestedMemorySize;
					numTuples *= FUDGE_FACTOR;
				} else {
					// Over the cap the buffer is the cap divided by tuple size: 200000 rows of 100
					// bytes request 40000000, giving 100000 tuples, never fewer than 1000.
					numTuples = (int) (memAllocated / tupleSize);
					if (numTuples < 1000)
						numTuples = 1000;
				}
				curNode.setMemorySizeTuples(numTuples);
			}

			for (int i = 0; i < curNode.getNumChildren(); i++)
				opStack.push(curNode.getChild(i));
		}

		if (joinNodes.size() == 0)
			return;
		
		long memPerJoin = OPERATOR_MEMORY_SIZE;
		for (int i = 0; i < joinNodes.size(); i++) {
			LQNode n = joinNodes.get(i);
			int tupleSize = n.getChild(0).tupleSize();
			int numTuples = n.getChild(0).numTuples();
			long requestedMemorySize = 
				(long)(((long)tupleSize) * numTuples * FUDGE_FACTOR);
			
			// The rule matches ORDERBY, but it uses the first child's estimates and the join
			// minimum as the floor.
			if (requestedMemorySize > memPerJoin) {
				numTuples = (int) (memPerJoin / tupleSize);
				if (numTuples < LQTreeConstants.MINIMUM_JOIN_BUFFER_SIZE)
					numTuples = LQTreeConstants.MINIMUM_JOIN_BUFFER_SIZE;
			} else
				numTuples = (int) (numTuples * FUDGE_FACTOR);

			if (UnityDriver.DEBUG)
				System.out.println("Join size in tuples: " + numTuples);
			
			n.setMemorySizeTuples(numTuples);
		}
	}
}
