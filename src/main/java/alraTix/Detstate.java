/*
 * Represents a deterministic state by the BigInteger rank of its ID, and decodes the ID with the
 * shared alphaLimit whenever the state is read, printed or hashed. setLimit must run before any
 * state is built or decoded, and the limit must stay fixed while states exist, because rank and
 * unrank both depend on it. A transition BDD can be attached to the state. It is passed to
 * TGBA.getSuccessors to produce successor IDs or their ranks.
 */
package alraTix;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedList;

import net.sf.javabdd.BDD;

public class Detstate {
		
		/**
		 * Merges two IDs whose pair lists are sorted by state, keeping each state once with the
		 * larger alpha; [(0,1),(2,0)] merged with [(0,0),(1,2)] gives [(0,1),(1,2),(2,0)]. Both
		 * IDs must be non-empty, because getFirst is called before any emptiness check.
		 */
		public Detstate merge(Detstate other) {
			
			LinkedList<int[]> otherslist = new LinkedList<int[]>(other.getID().getList());
			LinkedList<int[]> mylist = new LinkedList<int[]>(this.getID().getList());
			LinkedList<int[]> newlist = new LinkedList<int[]>();
			
			int [] otherPair = null;
			int [] myPair = null;
			
			while(true) {
				int [] t = new int[2];
				otherPair = otherslist.getFirst();
				myPair = mylist.getFirst();
				if (otherPair[0] == myPair[0]) {
					t[0] = otherPair[0];
					t[1] = Math.max(otherPair[1], myPair[1]);
					otherslist.removeFirst();
					mylist.removeFirst();
				}
				else if (otherPair[0] < myPair[0]){
					t[0] = otherPair[0];
					t[1] = otherPair[1];
					otherslist.removeFirst();
				}
				else {
					t[0] = myPair[0];
					t[1] = myPair[1];
					mylist.removeFirst();
				}
				
				newlist.addLast(t);
				if (otherslist.isEmpty()) {
					newlist.addAll(mylist);
					break;
				}
				if (mylist.isEmpty()) {
					newlist.addAll(otherslist);
					break;
				}
			}
			return new Detstate(new ID(newlist).rank(alphaLimit));
		}
		
		public BDD getTransition(){
			return transition;
		}
		
		@Override
		public int hashCode(){
			return ID.unrank(rank, alphaLimit).hashCode();
		}
		
		public static void setLimit(int i) {
			alphaLimit = i;
		}
				
		@Override
		public boolean equals(Object o){
			// Equality is by rank alone, and the cast assumes o is a Detstate.
			Detstate other = (Detstate) o;
			return rank.equals(other.getRank());
		}
		
		public ID getID(){
			return ID.unrank(rank, alphaLimit);
		}
		
		@Override
		public String toString(){
			return ID.unrank(rank, alphaLimit).toString();
		}
		
		public Detstate(BigInteger r){
			rank = r;
			transition = null;
		}
		
		private BigInteger rank;
		private static int alphaLimit;
		private BDD transition;

		public void setTransition(BDD syssig) {
			transition = syssig;
		}

		public HashMap<BigInteger, BDD> getSuccessorMap() {
			// Successors are computed from the transition BDD, which is null until setTransition
			// has been called.
			HashMap<ID, BDD> successors = TGBA.getSuccessors(this.getID(), transition, false);
			HashMap<BigInteger,BDD> map = new HashMap<BigInteger, BDD>();
			for (ID id : successors.keySet()){
				BigInteger succerank = id.rank(alphaLimit);
				map.put(succerank, successors.get(id));
			}
			return map;
		}

		public HashMap<ID, BDD> getSuccessors() {
			return TGBA.getSuccessors(this.getID(), transition, false);
		}

		public BigInteger getRank() {
			return rank;
		}

	}
