/*
 * Orders deterministic states by the highest alpha in their ID, ascending; states whose highest
 * alpha is equal compare as 0.
 */
package alraTix;

import java.util.Comparator;

public class Detcomparator implements Comparator<Detstate> {

	public int compare(Detstate o1, Detstate o2) {
		ID id1 = o1.getID();
		ID id2 = o2.getID();
		
		if (id1.highest() > id2.highest()){
			return 1;
		}
		if (id1.highest() < id2.highest()){
			return -1;
		}
		return 0;
	}

}
