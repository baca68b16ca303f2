/*
 * Unit tests for the spec-reading and automaton rules. SpotReader turns a .part file into ordered
 * BDD variables, environment and system signal lists and prefix-notation guards, and builds a
 * TGBA, while ID holds (state, alpha) pairs that TGBA steps forward. The checks on TGBA's static
 * members (getSuccessor, getSuccessors, leadsToTrap, increments) run only after a TGBA has been
 * built in the same test. The static increments map is cleared before it is used.
 */
package alraTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sf.javabdd.BDD;
import net.sf.javabdd.BDDFactory;

public class AutomatonRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final SpotReader reader = new SpotReader();

	/**
	 * Each call builds its own factory, and BDD equality requires the same factory, so BDDs from
	 * two calls never compare equal; all BDDs in one test must come from one call.
	 */
	private HashMap<String, BDD> variables(List<String> inputs, List<String> outputs) {
		return reader.makeVariables(Arrays.asList(inputs, outputs), BDDFactory.init("java", 10000, 1000));
	}

	/**
	 * One ID entry: a TGBA state number and its alpha counter.
	 */
	private static int[] pair(int state, int alpha) {
		return new int[] {state, alpha};
	}

	@Test
	public void variablesPutInputsFirstAndSignalsRunFromAllTrueToAllFalse() throws Exception {
		File part = tmp.newFile("spec.part");
		Files.writeString(part.toPath(), ".outputs c\n.inputs a b\n");
		List<List<String>> names = reader.readVariables(part.getPath());
		// Inputs come first, whatever the order of the .inputs and .outputs lines.
		assertEquals(Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("c")), names);

		BDDFactory fact = BDDFactory.init("java", 10000, 1000);
		HashMap<String, BDD> var = reader.makeVariables(names, fact);
		// Variables are numbered in that order (a is 0, b is 1, c is 2), and t and f name the
		// constants true and false.
		assertEquals(fact.ithVar(0), var.get("a"));
		assertEquals(fact.ithVar(2), var.get("c"));
		assertEquals(fact.one(), var.get("t"));
		assertEquals(fact.zero(), var.get("f"));

		BDD a = var.get("a");
		BDD b = var.get("b");
		// Signals list every assignment of the inputs, with the first input most significant and
		// true before false; for a and b that gives ab, a!b, !ab, !a!b.
		assertEquals(Arrays.asList(a.and(b), a.and(b.not()), a.not().and(b), a.not().and(b.not())),
				reader.makeSignals(names.get(0), var));
	}

	@Test
	public void prefixGuardsAreEvaluatedFromTheRight() {
		HashMap<String, BDD> var = variables(Arrays.asList("a"), Arrays.asList("b"));
		BDD a = var.get("a");
		BDD b = var.get("b");
		// Guards are prefix formulas, so "& a ! b" reads as a and not b; spaces around a guard are
		// ignored.
		assertEquals(a.and(b.not()), reader.readGuard("& a ! b", var));
		assertEquals(a.not().or(b), reader.readGuard(" | ! a b ", var));
		assertEquals(var.get("t"), reader.readGuard("t", var));
	}

	@Test
	public void rankAndUnrankRoundTrip() {
		ID id = new ID();
		id.add(pair(0, 1));
		id.add(pair(2, 0));
		// For this ID and argument 1 the rank is 11, and unrank with the same argument rebuilds an
		// equal ID.
		assertEquals(BigInteger.valueOf(11), id.rank(1));
		assertEquals(id, ID.unrank(BigInteger.valueOf(11), 1));
	}

	@Test
	public void subIdNeedsEachStateWithAnAlphaAsHigh() {
		ID sub = new ID();
		sub.add(pair(2, 0));
		ID other = new ID();
		other.add(pair(0, 1));
		other.add(pair(2, 1));
		// (2,0) is covered by (2,1). Adding state 3, which is absent from other, breaks this, and
		// so does alpha 2 for state 2, which is above 1.
		assertTrue(sub.isSubID(other));
		sub.add(pair(3, 0));
		assertFalse(sub.isSubID(other));
		sub = new ID();
		sub.add(pair(2, 2));
		assertFalse(sub.isSubID(other));
	}

	@Test
	public void acceptingEdgesCountPlainEdgesCarryAndTargetsKeepTheMaximum() {
		HashMap<String, BDD> var = variables(Arrays.asList("a"), Arrays.asList("b"));
		BDD a = var.get("a");
		BDD b = var.get("b");
		// 0 -a-> 1 accepting, 1 -true-> 1 plain, 1 -!b-> 2 accepting, 2 the trap
		HashMap<Integer, HashMap<Integer, BDD>> guards = new HashMap<Integer, HashMap<Integer, BDD>>();
		HashMap<Integer, HashMap<Integer, BDD>> acceGuards = new HashMap<Integer, HashMap<Integer, BDD>>();
		for (int q = 0; q < 3; q++) {
			guards.put(q, new HashMap<Integer, BDD>());
			acceGuards.put(q, new HashMap<Integer, BDD>());
		}
		acceGuards.get(1).put(0, a);
		guards.get(1).put(1, var.get("t"));
		acceGuards.get(2).put(1, b.not());
		acceGuards.get(2).put(2, var.get("t"));
		List<BDD> ins = reader.makeSignals(Arrays.asList("a"), var);
		List<BDD> outs = reader.makeSignals(Arrays.asList("b"), var);
		TGBA tgba = new TGBA(0, guards, acceGuards, 2, ins, outs, var, Arrays.asList("a", "b"),
				Arrays.asList("a"), Arrays.asList("b"), "spec", "spec.ltl", 3);

		ID carried = new ID();
		carried.add(pair(0, 2));
		carried.add(pair(1, 4));
		ID expected = new ID();
		expected.add(pair(1, 4));
		// From (0,2) the accepting edge a gives (1,3), and the plain loop from (1,4) gives (1,4);
		// target 1 keeps the larger value, 4. The edge into 2 needs !b, so a&b never reaches it.
		assertEquals(expected, TGBA.getSuccessor(carried, a.and(b)));

		ID counted = new ID();
		counted.add(pair(0, 5));
		counted.add(pair(1, 4));
		expected = new ID();
		expected.add(pair(1, 6));
		// Here the accepting edge wins: 5 + 1 = 6 against 4.
		assertEquals(expected, TGBA.getSuccessor(counted, a.and(b)));

		ID none = new ID();
		none.add(pair(0, 0));
		// No edge leaves 0 under !a, so the successor is empty.
		assertTrue(TGBA.getSuccessor(none, a.not()).isEmpty());

		// Under b both env signals lead from [(0,0),(1,1)] to (1,1), but from [(0,3),(1,1)] a gives
		// (1,4) and !a gives (1,1); the cached relation must replay both.
		TGBA.increments = new HashMap<HashSet<Integer>, HashMap<BDD, List<List<int[]>>>>();
		ID cached = new ID();
		cached.add(pair(0, 0));
		cached.add(pair(1, 1));
		TGBA.getSuccessors(cached, b, true);
		ID replayed = new ID();
		replayed.add(pair(0, 3));
		replayed.add(pair(1, 1));
		// Only the successor IDs, the keys of the map from getSuccessors, are compared with the
		// replay.
		assertEquals(TGBA.getSuccessors(replayed, b, false).keySet(),
				tgba.getSuccessorsByIncrements(replayed, TGBA.increments.get(cached.stateSet()).get(b)));

		// State 1 has the !b edge into trap 2, while state 0 alone has only the a edge.
		assertTrue(TGBA.leadsToTrap(Set.of(0, 1), b.not()));
		assertFalse(TGBA.leadsToTrap(Set.of(0, 1), b));
		assertFalse(TGBA.leadsToTrap(Set.of(0), b.not()));
	}

	@Test
	public void translatedViolationLeadsToTheTrap() throws Exception {
		File part = tmp.newFile("spec.part");
		Files.writeString(part.toPath(), ".inputs r\n.outputs g\n");
		File ltl = tmp.newFile("spec.ltl");
		Files.writeString(ltl.toPath(), "G (r -> g)\n");
		List<List<String>> names = reader.readVariables(part.getPath());
		HashMap<String, BDD> var = reader.makeVariables(names, BDDFactory.init("java", 10000, 1000));
		List<BDD> ins = reader.makeSignals(names.get(0), var);
		List<BDD> outs = reader.makeSignals(names.get(1), var);
		// State numbers come from the translation and are not fixed, so the checks start from
		// tgba.initialq.
		TGBA tgba = reader.readAutomaton(ltl.getPath(), var, names, ins, outs, Arrays.asList("r", "g"), 0);

		BDD r = var.get("r");
		BDD g = var.get("g");
		ID initial = new ID();
		initial.add(pair(tgba.initialq, 0));
		assertTrue(TGBA.leadsToTrap(initial.stateSet(), r.and(g.not())));
		assertFalse(TGBA.leadsToTrap(initial.stateSet(), r.not().or(g)));
		ID violated = TGBA.getSuccessor(initial, r.and(g.not()));
		// Once r has held without g, the trap stays reachable even when g is then set.
		assertTrue(TGBA.leadsToTrap(violated.stateSet(), g));
		ID kept = TGBA.getSuccessor(initial, r.and(g));
		assertFalse(TGBA.leadsToTrap(kept.stateSet(), g));
	}
}
