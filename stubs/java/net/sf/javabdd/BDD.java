/*
 * Stand-in for the BDD class of the JavaBDD library (net.sf.javabdd), which no registry here
 * serves. Each object holds one referenced JDD node, so JDD's garbage collection never reuses it;
 * JDD's nodes are canonical, so two BDDs of the same function are equal and hash alike.
 */
package net.sf.javabdd;

public class BDD {

	private final BDDFactory factory;

	private final int node;

	BDD(BDDFactory factory, int node) {
		this.factory = factory;
		this.node = factory.jdd.ref(node);
	}

	public BDD and(BDD that) {
		return new BDD(factory, factory.jdd.and(node, that.node));
	}

	public BDD or(BDD that) {
		return new BDD(factory, factory.jdd.or(node, that.node));
	}

	public BDD not() {
		return new BDD(factory, factory.jdd.not(node));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BDD && ((BDD) o).factory == factory && ((BDD) o).node == node;
	}

	@Override
	public int hashCode() {
		return node;
	}

	/**
	 * T for true, F for false, otherwise one cube per path from the root to true, such as
	 * "<0:0, 1:1><0:1>": variable index and value, in variable order, skipped variables left out.
	 */
	@Override
	public String toString() {
		if (node == factory.jdd.getOne()) {
			return "T";
		}
		if (node == factory.jdd.getZero()) {
			return "F";
		}
		StringBuilder cubes = new StringBuilder();
		appendCubes(node, "", cubes);
		return cubes.toString();
	}

	private void appendCubes(int n, String path, StringBuilder cubes) {
		if (n == factory.jdd.getZero()) {
			return;
		}
		if (n == factory.jdd.getOne()) {
			cubes.append('<').append(path).append('>');
			return;
		}
		String prefix = path.isEmpty() ? "" : path + ", ";
		int var = factory.jdd.getVar(n);
		appendCubes(factory.jdd.getLow(n), prefix + var + ":0", cubes);
		appendCubes(factory.jdd.getHigh(n), prefix + var + ":1", cubes);
	}
}
