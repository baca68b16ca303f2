/*
 * Encodes a bounded game over counter IDs as DIMACS CNF, exploring IDs breadth first from the
 * initial state with counter 0, identified by their BigInteger rank. Each reached ID and each
 * usable system signal gets a fresh variable. A state variable implies exactly one of its choice
 * variables, and a choice implies every successor reachable under some environment response; a
 * state with no usable choice is forced false. Clauses go to a temporary file until the header
 * counts are known and are then copied after the header. A side .info file records environment
 * variables, the formula, states, outputs and edges with readable guards.
 */
package alraTix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.sf.javabdd.BDD;

public class TgbaForCNF extends TGBA {
	/**
	 * Ranks discovered but not yet expanded, in first-in, first-out order.
	 */
	protected LinkedList<BigInteger> biqueue;
	/**
	 * Highest DIMACS variable issued so far; every new state or choice takes the next number.
	 */
	protected long varcount;

	/**
	 * Clause count written into the header. It starts at 1 for the unit clause on the initial
	 * state.
	 */
	protected long clauses;

	protected long numOfEdges;
	
	/**
	 * Rank to state variable; it also serves as the visited set, so each ID is enqueued once.
	 */
	protected HashMap<BigInteger, Long> bi2var;
	
	PrintWriter extraInfoWriter;

	public TgbaForCNF(int initial,
			HashMap<Integer, HashMap<Integer, BDD>> guardsArg,
			HashMap<Integer, HashMap<Integer, BDD>> acceGuards, int trap,
			List<BDD> ins, List<BDD> outs, HashMap<String, BDD> varName2var,
			List<String> variableNames, List<String> envVarNames, List<String> sysVarNames, String ltlformula, String formulaFilename, int numOfStates) {
		super(initial, guardsArg, acceGuards, trap, ins, outs, varName2var,
				variableNames, envVarNames, sysVarNames, ltlformula, formulaFilename, numOfStates);
	}

	/*
	 * makes CNF.
	 */
	public int makeCNF(int upperLimit, int verbosity) {

		// A fresh cache per run, because getSuccessors with save set writes into it.
		increments = new HashMap<HashSet<Integer>, HashMap<BDD,List<List<int[]>>>>();
		long l = System.currentTimeMillis();
		verbose = verbosity;
		alphaLimit = upperLimit;
		biqueue = new LinkedList<BigInteger>();
		ID initID = new ID();
		int[] initTable = new int[2];
		initTable[0]=initialq;
		initTable[1]=0;
		initID.add(initTable);
		BigInteger biInit = initID.rank(upperLimit);
		biqueue.add(biInit);
		bi2var = new HashMap<BigInteger, Long>();
		// The initial ID is always variable 1, and the clause "1 0" below forces it true.
		bi2var.put(biInit, 1L);
		varcount = 1L;
		clauses = 1L;
		numOfEdges = 0;

		String fname = outdir+formulaFilename+".cnf.temp";
		try {
			PrintWriter cnfwriter = new PrintWriter(new FileWriter(fname));
			extraInfoWriter= new PrintWriter(new FileWriter(outdir+formulaFilename+".info"));
			for(String vname : this.envVarNames) {
				extraInfoWriter.println("envvar "+vname);
			}
			extraInfoWriter.println("spec ("+ltlFormula+")");
			cnfwriter.println("1 0");
			List<Long> choices = null;
			int counter = 1;
			int counter2 = 1;
			while (!biqueue.isEmpty()) {
				// Prints a progress dot every 8000 expansions, and every 20 dots prints the queue
				// size and flushes the clause file.
				if (verbose>0 && ++counter > 8000) {
					System.out.print(".");
					counter = 0;
					counter2++;
				}
				if (verbose>0 && counter2 > 20) {
					System.out.println(" size of the queue: " + biqueue.size());
					counter2 = 0;
					cnfwriter.flush();
				}
				BigInteger current = biqueue.remove();
				choices = spawnCNF(current, cnfwriter);
				if (!choices.isEmpty()) {
					String s = "-" + bi2var.get(current);
					// Emits "not c or not cc" for each pair of choices; each pair appears twice,
					// once in each order. Together with the final clause, this makes a true state
					// select exactly one choice.
					for (Iterator<Long> it = choices.iterator(); it.hasNext();) {
						long c = it.next();
						s += " " + c;
						for (Iterator<Long> it2 = choices.iterator(); it2
								.hasNext();) {

							long cc = it2.next();
							if (cc == c)
								continue;
							cnfwriter.println("-" + c + " -" + cc + " 0");
							clauses++;
						}
					}
					// Clause "-state c1 c2 ... 0": a true state needs at least one choice.
					cnfwriter.println(s + " 0");
					extraInfoWriter.println("state "+s.substring(1));
				} else {
					// With no usable system signal the state is forced false.
					cnfwriter.println("-" + bi2var.get(current) + " 0");
				}
				clauses++;
			}
			long l2 = System.currentTimeMillis();
			if(verbose>0) {
				System.out.println();
				System.out.println("CNF done, took " + Long.toString(l2 - l)+ " milliseconds");
				System.out.println("number of states: " + bi2var.size());
				System.out.println("number of edges: " + numOfEdges);
				System.out.print("handling output files...");
			}
				extraInfoWriter.close();
			cnfwriter.close();
		} catch (IOException e) {
			e.printStackTrace();
			return 1;
		}
		try {
			// Drops ".temp" (5 characters) to get the final name. The header must come first, but
			// its counts are only known now.
			String realfname = fname.substring(0, fname.length() - 5);
			PrintWriter w = new PrintWriter(new FileWriter(realfname));
			w.println("p cnf " + varcount + " " + clauses);
			File f = new File(fname);
			BufferedReader reader = new BufferedReader(new FileReader(f));
			String line;
			while ((line = reader.readLine()) != null) {
				w.println(line);
			}
			boolean deleteResult = f.delete();
			if(!deleteResult) System.out.println("file deletion failed");
			reader.close();
			w.close();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			System.out.println("done");
		}
		return 1;
	}

	/**
	 * Tries each system signal. A signal is skipped if any current state can reach the trap under
	 * it, if it has no successors, or if any successor counter exceeds alphaLimit. Otherwise it
	 * gets a choice variable, and each successor gets its existing or a new state variable, with
	 * new ones enqueued. Clause "-choice succ 0" makes the choice imply every successor, since the
	 * environment picks the response.
	 */
	private List<Long> spawnCNF(BigInteger current, PrintWriter cnfwriter) {
		ID cid = ID.unrank(current, alphaLimit);
		LinkedList<Long> choices = new LinkedList<Long>();
		for (Iterator<BDD> ss = sysSignals.iterator(); ss.hasNext();) {

			BDD syssig = ss.next();
			if (leadsToTrap(cid.stateSet(), syssig)) {

				continue;
			}

			// Passing true stores the increment vectors for this state set, even when the checks
			// below reject the signal.
			HashMap<ID, BDD> successors = getSuccessors(cid, syssig, true);
			if (successors.isEmpty())
				continue;
			boolean toohigh = false;
			for (Iterator<ID> it = successors.keySet().iterator(); it.hasNext();) {
				ID succeid = it.next();
				if (succeid.highest() > alphaLimit) {
					toohigh = true;
					break;
				}
			}
			if (toohigh)
				continue;

			numOfEdges += successors.size();
			long syssigvar = ++varcount;
			extraInfoWriter.println("output "+syssigvar+" "+vars2varnames(syssig));
			choices.add(syssigvar);
			for (Iterator<ID> it = successors.keySet().iterator(); it.hasNext();) {
				ID succeid = it.next();
				BigInteger succerank = succeid.rank(alphaLimit);
				long succevar;
				if (!(bi2var.containsKey(succerank))) {
					succevar = ++varcount;
					bi2var.put(succerank, succevar);
					biqueue.add(succerank);
				} else {
					succevar = bi2var.get(succerank);
				}
				// syssigvar -> succevar
				extraInfoWriter.println("edge "+syssigvar+" "+vars2varnames(successors.get(succeid))+" "+succevar);
				cnfwriter.println("-" + syssigvar + " " + succevar + " 0");
				clauses++;
			}
		}
		return choices;
	}
	
	/**
	 * Replays the cached increment vectors for stateset instead of evaluating BDDs. It needs a
	 * cache entry for that set, filled by an earlier spawnCNF call on an ID with the same states.
	 * The cache only holds signals that passed the trap check, so no trap test is repeated here,
	 * and no .info lines are written.
	 */
	private List<Long> spawnCNFByIncrements(BigInteger current, PrintWriter cnfwriter, Set<Integer> stateset) {
		ID cid = ID.unrank(current, alphaLimit);
		LinkedList<Long> choices = new LinkedList<Long>();
		HashMap<BDD, List<List<int[]>>> incmap = increments.get(stateset);
		for (Iterator<BDD> ss = incmap.keySet().iterator(); ss.hasNext();) {
			BDD syssig = ss.next();
			List<List<int[]>> list = incmap.get(syssig);
			HashSet<ID> successors = getSuccessorsByIncrements(cid, list);
			if(successors.isEmpty()) System.err.println("empty successors? should not happen here.");
			boolean toohigh = false;
			for (Iterator<ID> it = successors.iterator(); it.hasNext();) {
				ID succeid = it.next();
				if (succeid.highest() > alphaLimit) {
					toohigh = true;
					break;
				}
			}
			if (toohigh)
				continue;
			numOfEdges += successors.size();
			long syssigvar = ++varcount;
			choices.add(syssigvar);
			for (Iterator<ID> it = successors.iterator(); it.hasNext();) {
				ID succeid = it.next();
				BigInteger succerank = succeid.rank(alphaLimit);
				long succevar;
				if (!(bi2var.containsKey(succerank))) {
					succevar = ++varcount;
					bi2var.put(succerank, succevar);
					biqueue.add(succerank);
				} else {
					succevar = bi2var.get(succerank);
				}
				// syssigvar -> succevar
				cnfwriter.println("-" + syssigvar + " " + succevar + " 0");
				clauses++;
			}
		}
		return choices;
	}
}
