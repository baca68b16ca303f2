/*
 * Stand-in for the factory of the JavaBDD library (net.sf.javabdd), which no registry here serves.
 * It holds only the members this program calls and hands the BDD work to JDD's jdd.bdd.BDD.
 */
package net.sf.javabdd;

public class BDDFactory {

	final jdd.bdd.BDD jdd;

	private int[] vars;

	private BDDFactory(int nodenum, int cachesize) {
		jdd = new jdd.bdd.BDD(nodenum, cachesize);
	}

	/**
	 * Every package name gets the same JDD-backed factory.
	 */
	public static BDDFactory init(String bddpackage, int nodenum, int cachesize) {
		return new BDDFactory(nodenum, cachesize);
	}

	/**
	 * Creates num variables; variable i is the i-th created and is ordered before every later one.
	 */
	public void setVarNum(int num) {
		vars = new int[num];
		for (int i = 0; i < num; i++) {
			vars[i] = jdd.createVar();
		}
	}

	public BDD ithVar(int var) {
		return new BDD(this, vars[var]);
	}

	public BDD one() {
		return new BDD(this, jdd.getOne());
	}

	public BDD zero() {
		return new BDD(this, jdd.getZero());
	}
}
