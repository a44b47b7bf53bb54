package unity.query;

import java.util.BitSet;

public class DPTable
{
    private DPNode[] table;
    private int size;
	
    /**
     * One slot per subset of the relations, so size 20 gives 1,048,576 slots. size must stay below
     * 31, or the int shift overflows.
     */
    public DPTable(int size)
    {
        //creates fixed size table of 2^relations
        table = new DPNode[1<<size];
        this.size = 1<<size;
    }
	
    public void insert(BitSet key,DPNode plan)
    {
        table[keyToIndex(key)] = plan;
    }
	// given a key with bits set to its relations
	// give out the index
    public static int keyToIndex(BitSet key)
    {
        int index = 0;
        for (int i = key.nextSetBit(0); i >= 0; i = key.nextSetBit(i+1))
        {
            index+=1<<i;
        }
        return index;
    }
	// given an index find the key back
    public static BitSet indexToKey(int index)
    {
    	BitSet res = new BitSet();
    	int count = 0;
    	while(index>0) {
    		if(index%2==1)
    			res.set(count);
    		count++;
			index/=2;
    	}
    	return res;
    }
    public DPNode find(BitSet key)
    {
        //find current plan
        return table[keyToIndex(key)];
    }
    /**
     * A plan must already exist at key, or this throws NullPointerException.
     */
    public void update(BitSet key, LQNode root)
    {
        table[keyToIndex(key)].setRoot(root);
    }
    public int size()
    {
        return size;
    }
	
	// find max index i of dptable s.t table[i] is not null
	public int findMax() {
		for(int i=table.length-1;i>=0;i--)
			if(table[i]!=null)
				return i;
		return 0;
	}
}
