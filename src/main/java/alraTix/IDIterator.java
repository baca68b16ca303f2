/*
 * Iterates over a snapshot of an ID's pair list, so later changes to the ID do not affect an
 * iteration already running; remove does nothing.
 */
package alraTix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IDIterator implements Iterator<int[]> {

	protected ArrayList<int[]> data;
	protected int index;

	public IDIterator(List<int[]> l) {
		data = new ArrayList<int[]>(l);
		index = 0;
	}

	@Override
	public boolean hasNext() {
		if (data == null)
			System.out.println("iterator fail");
		if (index < data.size()) {
			return true;
		}
		return false;
	}

	@Override
	public int[] next() {
		if (hasNext()) {
			return data.get(index++);
		}
		// Reading past the end throws IndexOutOfBoundsException rather than
		// NoSuchElementException.
		throw new IndexOutOfBoundsException("only " + data.size() + " elements");
	}

	public void remove() {
		// NOP
	}

}
