/*
 * Holds a transition-based automaton whose BDD-guarded edges are split into plain ones (guards)
 * and accepting ones (acceGuards), both keyed by target and then by source. Its main job is to
 * compute the successor of an ID, a list of {state, counter} pairs, under a combined system and
 * environment signal: an accepting edge raises the source's counter by one, a plain edge carries
 * it over, and each target keeps the maximum. Successor relations can be cached as increment
 * vectors per state set and system signal, then replayed without BDD work. The automaton data are
 * static, so each constructor call replaces them for every instance and must come before the
 * static queries. Helpers turn BDDs into readable literal strings and back, and turn an SMV model
 * into a minimized dk.brics automaton.
 */
package alraTix;

import dk.brics.automaton.Automaton;
import dk.brics.automaton.State;
import dk.brics.automaton.Transition;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.javabdd.BDD;

public class TGBA {

	/**
	 * Plain edges: target -> (source -> guard); a matching guard carries the source counter over
	 * unchanged.
	 */
	protected static HashMap<Integer, HashMap<Integer, BDD>> guards;

	/**
	 * Accepting edges, same layout as guards; a matching guard adds one to the source counter.
	 */
	protected static HashMap<Integer, HashMap<Integer, BDD>> acceGuards;

	protected static SortedSet<Integer> states;

	/**
	 * Per source state, the OR of every guard, plain or accepting, that leads into the trap state.
	 */
	protected static HashMap<Integer, BDD> trapGuards;
	
	protected static List<BDD> envSignals;

	protected static List<BDD> sysSignals;
	
	/**
	 * Upper bound on counters; successor sets containing a counter above it are rejected by the
	 * CNF builder.
	 */
	protected int alphaLimit;
	
	protected HashMap<String, BDD> varName2var;
	
	/**
	 * Constant false BDD, taken from the variable named "f"; a conjunction equal to it means two
	 * guards never overlap.
	 */
	protected static BDD FALSE;

	protected HashSet<BigInteger> castAway;
	
	protected int trapstate;
	
	protected HashMap<ID, MooreState> mooreMachine;
	
	protected List<String> allVarNames;
	
	protected List<String> sysVarNames;
	
	protected List<String> envVarNames;
	
	protected PrintWriter logwriter;
	
	protected String ltlFormula;
	
	protected String formulaFilename;
	
	protected int initialq;
	
	protected String outdir = "./";
	
	protected int verbose;
	
	/**
	 * Cache: state set -> system signal -> one list of increment vectors per environment
	 * signal, filled by getSuccessors when save is set.
	 */
	protected static HashMap<HashSet<Integer>, HashMap<BDD, List<List<int[]>>>> increments;

	public void setOutdir(String s) { this.outdir = s; }
	// constructor
	public TGBA(int initial,
			HashMap<Integer, HashMap<Integer, BDD>> guardsArg,
			HashMap<Integer, HashMap<Integer, BDD>> acceGuards, int trap,
			List<BDD> ins, List<BDD> outs, HashMap<String, BDD> varName2var,
			List<String> variableNames, List<String> envVarNames, List<String> sysVarNames, String ltlformula, String formulaFilename, int numOfStates) {
		trapstate = trap;
		ltlFormula=ltlformula;
		this.formulaFilename = formulaFilename;
		guards = guardsArg;
		allVarNames = variableNames;
		this.sysVarNames = sysVarNames;
		this.envVarNames = envVarNames;
		// Static assignment, so the most recently constructed automaton is the one all static
		// methods use.
		TGBA.acceGuards = acceGuards;
		HashSet<Integer> tempSet = new HashSet<Integer>();
		for(int i = 0; i<numOfStates; i++) tempSet.add(i);
		states = new TreeSet<Integer>(tempSet);
		TGBA.FALSE = varName2var.get("f");
		initialq = initial;

		this.varName2var = varName2var;

		envSignals = ins;
		sysSignals = outs;
		trapGuards = new HashMap<Integer, BDD>();
		// Trap guards start as the plain edges into the trap state; accepting edges into it are
		// ORed in below, so one BDD per source covers every way into the trap.
		if(guards.containsKey(trap)) { 
			trapGuards.putAll(guards.get(trap));
		}
		for (Iterator<Integer> t = states.iterator(); t.hasNext();) {
			int target = t.next();
			if (acceGuards.containsKey(target)) {
				// Gives every accepting target a plain-guard map, so guards.get(target) in the
				// successor methods finds one even when the target has only accepting incoming
				// edges.
				if (!guards.containsKey(target)) {
					guards.put(target, new HashMap<Integer, BDD>());
				}
				HashMap<Integer, BDD> acceGuardsToTarget = acceGuards.get(target); 
				for (Iterator<Integer> s = states.iterator(); s.hasNext();) {
					int from = s.next();
					if(acceGuardsToTarget.containsKey(from)) {
						BDD bdd = acceGuardsToTarget.get(from);
						if(target == trap) {
							if(trapGuards.containsKey(from)) {
								trapGuards.put(from, trapGuards.get(from).or(bdd));
							}else{
								trapGuards.put(from, bdd);
							}
						}
					}
				}
			}
		}

	}
	/**
	 * Rebuilds successor IDs from cached vectors {target, inc1..incn}, where inc k refers to the
	 * k-th pair of id. The target's counter is the max of counter+inc over slots that are not -1,
	 * or 0 if there are none. Example: id [(2,3),(5,1)] and vector {4,0,1} give (4, max(3+0, 1+1))
	 * = (4,3). One ID is built per inner list, and the set merges duplicates.
	 */
	protected HashSet<ID> getSuccessorsByIncrements(ID id, List<List<int[]>> succeRel) {
		HashSet<ID> succeset = new HashSet<ID>();
		List<int[]> qaList = id.getList(); 
		for(Iterator<List<int[]>> it = succeRel.iterator(); it.hasNext(); ) {
			ID succeid = new ID();
			List<int[]> sublist = it.next();
			for(Iterator<int[]> is = sublist.iterator(); is.hasNext(); ) {
				int[] qqa = new int[2];
				int[] incrementVector = is.next();
				qqa[0] = incrementVector[0];
				int m = 0;
				// Slot i+1 of the vector refers to pair i of the list, because slot 0 holds the
				// target.
				for(int i = 0; i < incrementVector.length -1; i++) {
					int inc = incrementVector[i+1];
					if(inc > -1) {
						m = Math.max(m, qaList.get(i)[1] + inc);
					}
				}
				qqa[1] = m;
				succeid.add(qqa);
			}
			succeset.add(succeid);
		}
		return succeset;
	}

	/**
	 * Groups all environment signals by the successor they produce together with sysSig, ORing the
	 * env BDDs of each group. The values therefore partition the environment signals, and the keys
	 * are the distinct successors.
	 */
	public static HashMap<ID, BDD> getSuccessors(ID id, BDD sysSig,boolean save) {

		HashMap<ID, BDD> successors = new HashMap<ID, BDD>();
		for (Iterator<BDD> e = envSignals.iterator(); e.hasNext();) {
			BDD envSig = e.next();
			BDD signal = sysSig.and(envSig);
			ID successor = TGBA.getSuccessor(id, signal);
			if (successors.containsKey(successor)) {
				successors.put(successor, successors.get(successor).or(envSig));
			} else {
				successors.put(successor, envSig);
			}
		}
		// With save set, each env signal's relation is stored as increment vectors under the ID's
		// state set and sysSig, overwriting any earlier entry for that pair. The increments table
		// must already exist, which makeCNF ensures.
		if(save) {
			HashSet<Integer> stateSet = id.stateSet();
			HashMap<BDD,List<List<int[]>>> sysSig2incVectorMaps =  null;
			if(!increments.containsKey(stateSet)) {
				sysSig2incVectorMaps = new HashMap<BDD, List<List<int[]>>>();
				increments.put(stateSet, sysSig2incVectorMaps);
			}else{
				sysSig2incVectorMaps = increments.get(stateSet);
			}
			LinkedList<List<int[]>> incVectorMaps = new LinkedList<List<int[]>>();
			for(Iterator<BDD> y = envSignals.iterator(); y.hasNext();) {
				BDD envsig = y.next();
				// One relation per env signal: signals that share a successor here may part under
				// other counters, so a group's combined BDD would join edges of different members.
				List<int[]> succeRel = TGBA.getSucceRel(id, envsig.and(sysSig));
				incVectorMaps.add(succeRel);
			}
			sysSig2incVectorMaps.put(sysSig, incVectorMaps);
		}
		return successors;
	}

	/**
	 * Visits automaton states in ascending order and adds a target if some pair of id has an edge
	 * to it, plain or accepting, whose guard meets signal. Example: from [(0,2),(1,4)], an
	 * accepting edge 0->3 and a plain edge 1->3 give (3, max(2+1, 4)) = (3,4).
	 */
	protected static ID getSuccessor(ID id, BDD signal) {
		ID succeID = new ID();
		for (Iterator<Integer> t = states.iterator(); t.hasNext();) {
			int target = t.next();
			int[] targetAlphas = new int[2];
			targetAlphas[0] = target;
			boolean isReachable = false;
			int m = 0;
			if (acceGuards.containsKey(target)) {
				HashMap<Integer, BDD> guardsToTarget = acceGuards.get(target);
				for(Iterator<int[]> i = id.iterator(); i.hasNext();) {
					int[] q = i.next();
					int from = q[0];
					if (guardsToTarget.containsKey(from)) {
						BDD guard = guardsToTarget.get(from);
						int a = q[1] + 1;
						// A guard applies when its conjunction with the signal is not the constant
						// false.
						if (!signal.and(guard).equals(FALSE)) {
							m = Math.max(m, a);
							isReachable = true;
						}
					}
				}
			}
			targetAlphas[1] = m;
			// Relies on guards holding a map for every target.
			HashMap<Integer, BDD> R = guards.get(target);
			for(Iterator<int[]> i = id.iterator(); i.hasNext();) {
				int[] q = i.next();
				int from = q[0];
				if (R.containsKey(from)) {
					BDD guard = R.get(from);
					if (!guard.and(signal).equals(FALSE)) {
						isReachable = true;
						int a = q[1];
						int b = targetAlphas[1];
						targetAlphas[1] = Math.max(a, b);
					}
				}
			}
			if(isReachable) {
				succeID.add(targetAlphas);
			}
		}
		return succeID;
	}
	
	//returns succe rel. in form of increment vector.
	protected static List<int[]> getSucceRel(ID id, BDD signal) {
		List<int[]> list = new LinkedList<int[]>();
		int sizeOfId = id.getList().size();
		for (Iterator<Integer> t = states.iterator(); t.hasNext();) {
			int target = t.next();
			int[] target2array = new int[sizeOfId + 1];
			target2array[0] = target;
			for(int i = 1; i <= sizeOfId; i++) {
				target2array[i] = -1;
			}
			boolean isReachable = false;
			if (acceGuards.containsKey(target)) {
				HashMap<Integer, BDD> guardsToTarget = acceGuards.get(target);
				int i = 0;
				for(Iterator<int[]> ii = id.iterator(); ii.hasNext();) {
					i++;
					int[] qa = ii.next();
					int from = qa[0];
					if (guardsToTarget.containsKey(from)) {
						BDD guard = guardsToTarget.get(from);
						if (!signal.and(guard).equals(FALSE)) {
							target2array[i] = 1;
							isReachable = true;
						}
					}
				}
			}
			HashMap<Integer, BDD> R = guards.get(target);
			int j = 0;
			for(Iterator<int[]> i = id.iterator(); i.hasNext();) {
				int[] q = i.next();
				j++;
				// The slot already holds 1 from an accepting edge; a plain edge would add nothing,
				// because q+1 exceeds q.
				if(target2array[j] > 0) continue;
				int from = q[0];
				if (R.containsKey(from)) {
					BDD guard = R.get(from);
					if (!guard.and(signal).equals(FALSE)) {
						isReachable = true;
						target2array[j] = 0;
					}
				}
			}
			if(isReachable) {
				list.add(target2array);
			}
		}
		return list;
	}
	/**
	 * Returns true as soon as one of fromStates has a trap edge whose guard meets signal.
	 */
	public static boolean leadsToTrap(Collection<Integer> fromStates, BDD signal) {
		for (Iterator<Integer> iterator = fromStates.iterator(); iterator.hasNext();) {
			int state = iterator.next();
			if(TGBA.trapGuards.containsKey(state)) {
				BDD tempBDD = signal.and(trapGuards.get(state));
				if(!tempBDD.equals(TGBA.FALSE)) return true;
			}
		}
		return false;
	}
	/**
	 * Same test as leadsToTrap, but collects every offending source instead of stopping at the
	 * first.
	 */
	protected Set<Integer> leadToTrap(Set<Integer> fromStates, BDD signal) {
		HashSet<Integer> r = new HashSet<Integer>();
		for (Iterator<Integer> iterator = fromStates.iterator(); iterator.hasNext();) {
			int state = iterator.next();
			if(TGBA.trapGuards.containsKey(state)) {
				BDD tempBDD = signal.and(trapGuards.get(state));
				if(!tempBDD.equals(TGBA.FALSE)) r.add(state);
			}
		}
		return r;
	}

	/**
	 * Parses the bracketed var:value form of the BDD string: clauses are split on "><", then on
	 * ",", then on ":". Each literal becomes name=value, literals are joined with " & ", and
	 * clauses are joined with " | ". Example: "<0:1, 2:0>" gives "(a=1 & c=0)" when allVarNames
	 * starts with a, b, c. Strings shorter than 3 characters are rendered as "(True)".
	 */
	protected String vars2varnames(BDD bdd) {
		String s = bdd.toString();
		if(s.length()<3) return "(True)";
		s = s.substring(1,s.length()-1);
		String result = "(";
		String[] outersplit = s.split("><");
		for(String clause : outersplit) {
			String[] innersplit = clause.split(",");
			for(String numAndVal : innersplit) {
               String[] tempSplit = numAndVal.split(":");
               int n = Integer.parseInt(tempSplit[0].trim());
               result += allVarNames.get(n)+"="+tempSplit[1].trim()+" & ";
			}
			// Removes the trailing " & " and opens the next clause; the final substring then
			// strips the last " | (".
			result = result.substring(0,result.length()-3)+") | (";
		}
		return result.substring(0,result.length()-4);
	}
	
	/**
	 * Inverse of the literal format: each " & "-separated literal loses its last two characters to
	 * give the variable name, and its final '1' or '0' selects the positive or negated variable.
	 * The literal "True" gives the constant true. A literal ending in another character is
	 * reported and left out of the conjunction.
	 */
	public BDD str2bdd(String sbdd) {
		BDD bdd = TGBA.FALSE.not();
		if(sbdd.equals("True")) {
			return bdd;
		}
		String[] split = sbdd.split(" & ");
		for (String s : split) {
			

			BDD bdd2 = varName2var.get(s.substring(0, s.length() - 2));
			if(bdd2 == null) System.out.println("not found "+s.substring(0,s.length()-2));
			if (s.charAt(s.length() - 1) == '1') {
				bdd = bdd.and(bdd2);
			} else if (s.charAt(s.length() - 1) == '0') {
				bdd = bdd.and(bdd2.not());
			} else {
				System.err.println("bad literal");
			}
		}
		return bdd;
	}
	/**
	 * Makes two passes over the SMV text. The first reads the state range from the "state :
	 * lo..hi;" line, so "0..7;" gives 8 states, and then reads each DEFINE entry, whose digits
	 * list the states where that variable is true. The second pass reads the init line and the
	 * transition lines, turning each guard, conjoined with the target state's outputs, into one
	 * character label. The automaton is then minimized and written to fname plus ".mini".
	 */
	public void smv2automaton(String fname) {
		HashMap<Integer, State> smvstate2autstate = new HashMap<Integer, State>();
		Automaton aut = new Automaton();
		BufferedReader in = null;
		try {
			int numOfStates = -1;
			in = new BufferedReader(new FileReader(fname));
			String l = "";
			while (((l = in.readLine()) != null) && (!l.startsWith("DEFINE"))) {
				if (l.startsWith("state : ")) {
					String[] split = l.split("\\.\\.");
					numOfStates = Integer.parseInt(split[1].substring(0,
							split[1].length() - 1)) + 1;
				}
			}
			HashMap<BDD, List<Integer>> var2states = new HashMap<BDD, List<Integer>>();
			while (((l = in.readLine()) != null) && !(l.startsWith("LTLSPEC"))) {
				String[] split = l.split(" := ");
				BDD var = varName2var.get(split[0].trim());
				Scanner sc = new Scanner(split[1])
						.useDelimiter("[^0-9]+");
				LinkedList<Integer> statesWithVarTrue = new LinkedList<Integer>();
				while (sc.hasNextInt()) {
					statesWithVarTrue.add(sc.nextInt());
				}
				var2states.put(var, statesWithVarTrue);
			}
			// Builds, for each state, the full conjunction of every defined variable, positive
			// where the state appears in that variable's list and negated otherwise.
			HashMap<Integer, BDD> outputs = new HashMap<Integer, BDD>();
			for (BDD var : var2states.keySet()) {
				List<Integer> list = var2states.get(var);
				for (int i = 0; i < numOfStates; i++) {
					if (!outputs.containsKey(i))
						outputs.put(i,TGBA.FALSE.not());
					if (list.contains(i)) {
						outputs.put(i, var.and(outputs.get(i)));
					} else {
						outputs.put(i, var.not().and(outputs.get(i)));
					}
				}
			}
			in.close();
			for (int i = 0; i < numOfStates; i++) {
				State state = new State();
				// Every state is accepting, so the automaton's language depends only on the labels
				// along its paths.
				state.setAccept(true);
				smvstate2autstate.put(i, state);
			}
			in = new BufferedReader(new FileReader(fname));
			while (((l = in.readLine()) != null) && !(l.startsWith("init"))) {
			}
			// The first number on the init line is the initial state.
			Scanner sc = new Scanner(l).useDelimiter("[^0-9]+");
			aut.setInitialState(smvstate2autstate.get(sc.nextInt()));
			l = in.readLine();
			while (((l = in.readLine()) != null) && l.trim().startsWith("state")) {
				l = l.trim();
				// Each transition line has the form "from-part & guard : to;", where the last
				// character after the colon is dropped before parsing the target.
				String[] split = l.split(" : ");
				int to = Integer.parseInt(split[1].substring(0,
						split[1].length() - 1));
				// The limit of 2 keeps every " & " after the first inside the guard string.
				split = split[0].split(" & ", 2);
				sc = new Scanner(split[0]).useDelimiter("[^0-9]+");
				int from = sc.nextInt();
				String guardstr = split[1];
				BDD guard = str2bdd(guardstr);
				guard = guard.and(outputs.get(to));
				char guardchar = this.bdd2char(guard);
				smvstate2autstate.get(from).addTransition(
						new Transition(guardchar, smvstate2autstate.get(to)));
			}
			in.close();
		} catch (Exception e1) {

			e1.printStackTrace();
			System.exit(1);
		}
		try {
			fname+=".mini";
			PrintWriter output = new PrintWriter(new FileWriter(fname));
			System.out.print("starting minimization...");
			Automaton.setMinimization(1);
			aut.minimize();
			System.out.println("done");
			output.println(aut);
			output.close();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Concatenates the 0/1 value after each ':' in the BDD string, in order, and reads the result
	 * as binary. Example: "<0:1, 1:0, 2:1>" gives "101" = 5, which becomes char 5. The cast keeps
	 * only the low 16 bits.
	 */
	protected char bdd2char(BDD b) {
		Pattern bit = Pattern.compile(":[01]");
		String s = b.toString();
		String sigbits = "";
		Matcher matcher = bit.matcher(s);
		while (matcher.find()) {
			sigbits += s.charAt(matcher.start() + 1);
		}
		int i = Integer.parseInt(sigbits, 2);
		return (char) i;
	}

}
