/*
 * Pairs a plan root with a BitSet of joins, one entry in a dynamic-programming search over plans.
 */
package unity.query;

import java.util.BitSet;

public class DPNode
{
    private LQNode root;
    private BitSet joins;
    
    public DPNode(LQNode root,int jsize)
    {
        this.root = root;
        // jsize is only an initial capacity; the BitSet grows as bits are set.
        joins = new BitSet(jsize);
    }
    /**
     * Takes the root from the node's relation and keeps the BitSet returned by getJoins.
     */
    public DPNode(HGNode node)
    {
        this.root = node.getRelation().getNode();
        this.joins = node.getJoins();
    }
    public LQNode getRoot()
    {
        return root;
    }
    public void setRoot(LQNode root)
    {
        this.root = root;
    }
    public BitSet getJoins()
    {
        return joins;
    }
    public void setJoins(BitSet joins)
    {
        this.joins = joins;
    }
}
