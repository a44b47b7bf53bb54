package unity.operators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;
import unity.util.HashFunc;

/**
* Represents a simple implementation of chained
* hash table.
*/

public class ChainedHashTable<K,T> {
	
	private LinkedList<HashEntry>[] buckets;
	private int tableSize;
	
	/**
	 * Constructor 
	 * @param size - table size
	 */
	@SuppressWarnings("unchecked")
	public ChainedHashTable(int size) {
		// The bucket count is the prime returned by HashFunc.nextPrime for the requested size, not
		// size itself.
		int primeSize = HashFunc.nextPrime(size);
		buckets = new LinkedList[primeSize];
		tableSize = buckets.length;
		// initialize buckets with linked list
		for(int i=0;i<tableSize;i++) 
			buckets[i] = new LinkedList<HashEntry>(); 		
	}
	
	/**
	 *  Get non matched data
	 * @return - Value of non matched data.
	 */
	public ArrayList<T> getNonMatched() {
		// Returns data for entries that no find call has matched since insertion. Matched flags
		// persist until clear.
		ArrayList<T> res = new ArrayList<T>();
		for (int b=0;b<buckets.length;b++) 
			for (int i =0;i<buckets[b].size();i++) {
				HashEntry h = buckets[b].get(i);
				if (!h.isMatched())
					res.add(h.getData());  
			}
		return res;
	}
	
	/**
	 * Clear - Empty the whole hash table 
	 */
	public void clear() {
		for(int i=0;i<tableSize;i++) 
			buckets[i].clear();
	}
	
	/**
	 * Insert - Insert an element into the hash table 
	 * @param key - Hash Key
	 * @param o - Value
	 */
	public void insert(String key, T o) {
		int bucket = HashFunc.hash(key,tableSize);
		// Duplicate keys are allowed: every insert adds a new entry, and find returns all of them.
		buckets[bucket].add(new HashEntry((K)key,o));		
	}

	/**
	 * Insert an element with an int key
	 * @param key - Hash Key
	 * @param o - Value
	 */
	public void insert(int key, T o) {
		int bucket = HashFunc.hash(key,tableSize);
		// The int key is boxed so that getIntKey can unbox it. A table should use one key kind
		// only, since find casts every entry in the bucket to that kind.
		buckets[bucket].add(new HashEntry((K) new Integer(key),o));		
	}

	/**
	 * Insert sequence of key
	 * @param keys - A sequence of key
	 * @param o - Value
	 */
	public void insert(Object[] keys, T o) {
		int bucket = HashFunc.hash(keys,tableSize);
		// The array is stored as given. getObjectKey copies it into a list when comparing.
		buckets[bucket].add(new HashEntry((K)keys,o));		
	}
	
	/**
	 * Find - Find an element in the hash table 
	 * @param key - Value of the key
	 * @return - a list of data with matching key
	 */
	public ArrayList<Object> find(String key) {
		int bucket = HashFunc.hash(key,tableSize);
		ArrayList<Object> res = new ArrayList<Object>();
		for (int i =0;i<buckets[bucket].size();i++) {
			HashEntry h = buckets[bucket].get(i);
			// Other keys that hash to the same bucket are filtered out by equals.
			if (h.getStringKey().equals(key)) {
				res.add(h.getData());
				// Marking the entry excludes it from later getNonMatched results.
				h.setMatched(true);
			}
		}
		return res;
	}

	/**
	 * Find elements with an int key 
	 * @param key - Value of the key
	 * @return - a list of data with matching key
	 */
	public ArrayList<Object> find(int key) {
		int bucket = HashFunc.hash(key,tableSize);
		ArrayList<Object> res = new ArrayList<Object>();
		for (int i =0;i<buckets[bucket].size();i++) {
			HashEntry h = buckets[bucket].get(i);
			if (h.getIntKey() == key) {
				res.add(h.getData());
				h.setMatched(true);
			}
		}
		return res;
	}
	
		
	/**
	 * Find sequence of key 
	 * @param key - Value of the sequence key
	 * @return - a list of data with matching key
	 */
	public ArrayList<Object> find(Object[] key) {
		int bucket = HashFunc.hash(key,tableSize);
		ArrayList<Object> res = new ArrayList<Object>();
		for (int i =0;i<buckets[bucket].size();i++) {
			HashEntry h = buckets[bucket].get(i);
			ArrayList<Object> keyVals = h.getObjectKey();
			boolean matched = true;
			// Only as many positions as the stored key has are compared, so the probe array must
			// be at least that long.
			for (int j=0;j<keyVals.size();j++)  
				if (!keyVals.get(j).equals(key[j])) {
					matched = false;
					break; 
				}
			if (matched) {
				res.add(h.getData());
				h.setMatched(true);
			}
		}
		return res;
	}
		
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		String st = "";
		for (int i =0;i<tableSize;i++) {
			st += "Contents of bucket "+i+" Num: "+ buckets[i].size()+" "+buckets[i]+"\n";
		}
		return st;
	}
		
	/**
	 *  Representation of a bucket.
	 */
	private class HashEntry {

		private K key;
		private T data;
		private boolean matched;

		public HashEntry(K k, T d) {
			key = k;
			data = d;
			matched = false;
		}

		public int getIntKey() {
			return ((Integer)key).intValue();
		}

		public String getStringKey() {
			return (String)key;
		}

		public ArrayList<Object> getObjectKey() {
			// keys inserted as a sequence are stored as an array
			if (key instanceof Object[])
				return new ArrayList<Object>(Arrays.asList((Object[])key));
			return (ArrayList<Object>)key;
		}
		
		public T getData() { 
			return data; 
		}
		
		public boolean isMatched() {
			return matched;
		}
		
		public void setMatched(boolean b) {
			matched = b;
		}

		public String toString() {
			return "("+key+",["+data+"])";
		}
	}
	
	
	/**
	 * Test: 90 random keys in 1..100 are inserted into a table requested at size 100, so repeated
	 * keys are likely.
	 */
	public static void main(String[] args) {
		// Testing the implementation 
		ChainedHashTable<Integer, Tuple> H = new ChainedHashTable<Integer, Tuple>(100);
		long seed = System.currentTimeMillis();
		Random generator = new Random(seed);   
		// Add data to the hash table
		Relation r = new Relation(new Attribute[]{
				new Attribute("key",Attribute.TYPE_STRING,0)
		});
		for (int i=0;i<90;i++) {
			int key = generator.nextInt(100)+1;
			ArrayList v = new ArrayList();
			v.add(""+key);
			Tuple t = new Tuple(v.toArray(),r);
			H.insert(key,t);
		}
		// Probe the hash table for some values as a test
		for (int i =0;i<5;i++) {
			int key = generator.nextInt(100)+1;
			ArrayList<Object> a = H.find(key);
			System.out.println("Probe for key: "+key+" found "+a.size()+" tuples.");
		}
		
	}

}
