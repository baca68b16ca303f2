/*
 * Holds a list of (state, alpha) pairs and encodes it into a BigInteger with rank and unrank,
 * using alpha+1 as the digit in base maxalphas+2 at position state. The encoding round-trips as
 * long as each state appears once and each alpha lies between 0 and maxalphas. Pairs are compared,
 * hashed and printed by content. The other methods compare IDs by their largest alpha, test a
 * pairwise dominance relation and collect the set of states.
 */
package alraTix;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/*
 * ID of detstate is list of (state, alpha) pairs
 */
public class ID implements Iterable<int[]>, Comparable {
	public List<int[]> getList() {
		return me;
	}

	private List<int[]> me;

	public ID(){
		me = new LinkedList<int[]>();
	}
	
	public boolean isEmpty() {
		return me.isEmpty();
	}

	public ID(List<int[]> l) {
		me = l;
	}

	public HashMap<Integer,Integer> getState2count(){
		HashMap<Integer, Integer> state2count = new HashMap<Integer, Integer>();

		return state2count;
	}
	
	/* each pair contributes (alpha+1) * (maxalphas+2)^state */
	public BigInteger rank(int maxalphas) {
		// With maxalphas=1 the base is 3, so [(0,1),(2,0)] ranks to 2*1 + 1*9 = 11.
		BigInteger r = BigInteger.valueOf(0);
		BigInteger base = BigInteger.valueOf(maxalphas+2);
		for (int[] pair : me) {
				r = r.add(base.pow(pair[0]).multiply(BigInteger.valueOf(pair[1]+1)));
		}
		return r;
	}

	/**
	 * Reads base-(maxalphas+2) digits from the least significant upward; a zero digit means that
	 * state is absent, so the result lists states in ascending order. 11 in base 3 has digits
	 * 2,0,1 and decodes to [(0,1),(2,0)].
	 */
	public static ID unrank(BigInteger r, int maxalphas){
		ID id = new ID();
		BigInteger base = BigInteger.valueOf(maxalphas+2);
		int i=0;
		while (r.compareTo(BigInteger.ZERO) > 0) {
			BigInteger remainder = r.mod(base);
			if (remainder.compareTo(BigInteger.ZERO) > 0){
				int[]a = new int[2];
				a[0] = i;
				a[1] = remainder.intValue()-1;
				id.add(a);
			}
			r = r.divide(base);
			i++;
		}
		return id;
	}
	
	/**
	 * For each own pair in order, scans forward through a copy of other to the first pair with the
	 * same state, and returns false if that pair's alpha is smaller or the copy holds no such pair;
	 * an empty ID on either side also gives false.
	 */
	public boolean isSubID(ID other) {
		if (me.isEmpty()) {
			return false;
		}
		List<int[]> b = other.getList();
		
		if (b.isEmpty()) {
			return false;
		}
		
		// List equality compares the int[] elements by reference, so this only matches lists that
		// hold the same array objects.
		if (me.equals(b)){
			return false;
		}
		
		LinkedList<int[]> c =  new LinkedList<int[]>(b);
		
		for (int[] myl : me) {
			int qq = -1;
			int q = myl[0];
			if (c.isEmpty()) {
				return false;
			}
			int[] l = c.removeFirst();
			qq = l[0];
			while (!c.isEmpty() && qq != q) {
				l = c.removeFirst();
				qq = l[0];
			}
			if (qq != q) {
				return false;
			}
			if (myl[1] > l[1]) {
				return false;
			}
		}
		return true;

	}
	
	public HashSet<Integer> stateSet(){
		HashSet<Integer> set = new HashSet<Integer>();
		for (int[] p : me) {
			set.add(p[0]);
		}
		return set;
	}
	
	/*biggest alpha, counted from 0 */
	public int highest() {
		// An empty ID yields 0.
		int m = 0;
		for (int [] l : me) {
			for (int i = 1; i < l.length; i++){
			int j = l[i];
			if (j > m){
				m = j;
			}
			}
		}
		return m;
	}
	
	/* counted from 0 */
	public static int least(int[] a) {
		// Scanning starts at index 1, so the state entry is ignored; an array of length 1 gives
		// Integer.MAX_VALUE.
		int m = Integer.MAX_VALUE;
		for (int i = 1; i < a.length; i++){
		int j = a[i];
		if (j < m){
			m = j;
		}
		}
		return m;
	}
	
	@Override
	public Iterator<int[]> iterator() {
		return new IDIterator(me);
	}

	@Override
	public boolean equals(Object o) {
		ID a = (ID) o;
		if (a.getList().size() != me.size())
			return false;

		Iterator<int[]> otherit = a.getList().iterator();
		Iterator<int[]> myit = me.iterator();
		int [] x;
		int [] y;
		while (myit.hasNext()) {
			x = myit.next(); 
			y = otherit.next(); 
			if (!Arrays.equals(x,y))
				return false;
		}

		return true;
	}

	public boolean add(int[] p) {
		me.add(p);
		return true;
	}

	public boolean add(int i, int[] p) {
		me.add(i, p);
		return true;
	}

	public void remove(int i) {
		me.remove(i);
	}

	@Override
	public String toString() {
		if (me.isEmpty())
			return "[ ]";

		String s = "[";
		for (int[] alphas : me) {
			s += "(";
			for (int a : alphas) {
				s += Integer.toString(a) + ",";
			}
			s = s.substring(0, s.length() - 1) + "), ";
		}
		return s.substring(0, s.length() - 2) + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		for (Iterator<int[]> i = me.iterator(); i.hasNext();) {
			int[] next = i.next();
			result = prime * result
					+ ((next == null) ? 0 : Arrays.hashCode(next));
		}
		return result;
	}

	@Override
	public int compareTo(Object arg0) {
		// The order runs opposite to Detcomparator: the ID with the larger highest alpha compares
		// as smaller, and on a tie the ID with more pairs at that alpha compares as smaller.
		ID other = (ID) arg0;
		
		int oh = other.highest();
		int th = this.highest();
		
		if (oh > th) {
			return 1;
		}
		if (oh < th) {
			return -1;
		}
		
		List<int[]> olist = other.getList();
		
		int ohSum = 0;
		
		for (int[] a : olist) {
			if (a[1] == oh)
				ohSum++;
		}
		
		int thSum = 0;

		for (int[] a : me) {
			if (a[1] == th)
				thSum++;
		}
		
		if (ohSum > thSum)
			return 1;
 
		if (ohSum < thSum)
			return -1;
		
		return 0;
	}
}
