/*
 * Writes an SMT-LIB benchmark in the QF_IDL logic whose constraints link automaton states to up to
 * programMaxSize numbered controller states, and writes a side file that lists the signals. The
 * setters supply the automaton data: transition and accepting guards (keyed by target state, then
 * source state), environment and system signal BDDs with their SMT names, variable names and the
 * FALSE constant. All of them must be called before makeFormula. makeFormula declares the
 * predicates and integer functions for each controller state. It then asks makeTransitionString
 * for a per-environment-signal template with i/j placeholders, instantiates it for every pair of
 * controller states, adds exactly-one constraints and finally calls writeInfofile.
 */
package alraTix;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.sf.javabdd.BDD;

public class TgbaForSMT 
{

	private int initialBuchiState;
	private int trap;
	private int numOfStates;
	/**
	 * Outer key is the target automaton state and inner key the source state, as read by
	 * makeTransitionString through guards.get(to).get(from).
	 */
	private HashMap<Integer, HashMap<Integer, BDD>> guards;
	/**
	 * Same layout as guards; edges taken through these guards require a strictly larger counter in
	 * the emitted clauses instead of a larger-or-equal one.
	 */
	private HashMap<Integer, HashMap<Integer, BDD>> acceGuards;
	private List<BDD> envSignals, sysSignals;
	/**
	 * Supplies the name fragment embedded in every SMT identifier built for a signal, such as
	 * as<name>s<i> or ts<i>s<name>s<j>.
	 */
	private HashMap<BDD,String> bdd2smtvar;
	private HashMap<String,BDD> smtvar2bdd;
	private BDD FALSE;
	private List<String> envVars,sysVars;
	
	
	public void setEnvVars(List<String> envVars)
	{
		this.envVars = envVars;
	}
	
	public void setSysVars(List<String> sysVars)
	{
		this.sysVars = sysVars;
	}
	public void setInitialBuchiState(int initialBuchiState) 
	{
		this.initialBuchiState = initialBuchiState;
	}

	public void setTrap(int trap) 
	{
		this.trap = trap;
	}


	public void setNumOfStates(int numOfStates) 
	{
		this.numOfStates = numOfStates;
	}

	public void setGuards(HashMap<Integer, HashMap<Integer, BDD>> guards) 
	{
		this.guards = guards;
	}

	public void setAcceGuards(HashMap<Integer, HashMap<Integer, BDD>> acceGuards) 
	{
		this.acceGuards = acceGuards;
	}

	public void setEnvSignals(List<BDD> insignals) 
	{
		this.envSignals = insignals;
	}

	public void setSysSignals(List<BDD> syssignals) 
	{
		this.sysSignals = syssignals;
	}
	
	/**
	 * Also builds the inverse map; if two BDDs share one name, whichever is iterated last wins.
	 */
	public void setBdd2smtvar(HashMap<BDD,String> bdd2smtvar)
	{
		this.bdd2smtvar = bdd2smtvar;
		this.smtvar2bdd = new HashMap<String,BDD>();
		for (BDD key:bdd2smtvar.keySet())
		{
			String value = bdd2smtvar.get(key);
			smtvar2bdd.put(value, key);
		}
	}
	
	public void setFALSE(BDD false1)
	{
		this.FALSE = false1;
	}
	
    /**
     * Writes "initial", "states n" and then one line per signal of the form "env <name> : var=val
     * & ...". The line is built by reading the BDD's printed form as one bracketed cube of
     * index:value pairs, so "<0:1, 1:0>" with envVars [a, b] becomes "a=1 & b=0".
     */
    private void writeInfofile(int n, String fname)
	{
		PrintWriter infout =null;
		try {
			infout = new PrintWriter(new FileWriter(fname));
		} catch (Exception e) {
			System.err.println("exception with the logfile");
			System.exit(1);
		}
		infout.println("initial "+initialBuchiState);
		infout.println("states "+n);
		for (BDD envsig:envSignals)
		{
			String envsmt = bdd2smtvar.get(envsig);
			infout.print("env "+envsmt+" : ");
			String s = envsig.toString();
			s = s.substring(1,s.length()-1);
			String nusmvformula = "";
			String [] vars2vals = s.split(", ");
			for (String var2val:vars2vals)
			{
				String [] splitvar2val = var2val.split(":");
				String var =envVars.get(Integer.parseInt(splitvar2val[0]));
				String val =splitvar2val[1];
				nusmvformula+=var+"="+ val+" & ";
			}
			// Drops the trailing " & " (three characters) left by the loop.
			infout.println(nusmvformula.substring(0, nusmvformula.length()-3));
		}
		
		for (BDD syssig:sysSignals)
		{
			String syssmt = bdd2smtvar.get(syssig);
			infout.print("sys "+syssmt+" : ");
			String s = syssig.toString();
			s = s.substring(1,s.length()-1);
			String nusmvformula = "";
			String [] vars2vals = s.split(", ");
			for (String var2val:vars2vals)
			{
				String [] splitvar2val = var2val.split(":");
				// System variable indices follow the environment ones; with two env vars, BDD
				// index 3 maps to sysVars.get(1).
				String var =sysVars.get(Integer.parseInt(splitvar2val[0])-envVars.size());
				String val =splitvar2val[1];
				nusmvformula+=var+"="+ val+" & ";
			}
			infout.println(nusmvformula.substring(0, nusmvformula.length()-3));
		}
		infout.close();
	}
	
	public void makeFormula(int programMaxSize, String outfname)
	{
		PrintWriter out =null;
		try {
			out = new PrintWriter(new FileWriter(outfname));
		} catch (Exception e) {
			System.err.println("exception with the logfile");
			System.exit(1);
		}
		
		out.println("(benchmark synthesis\n:logic QF_IDL");
		
		// Per controller state i this declares one predicate per system signal and one Int plus
		// one predicate per automaton state. It also declares programMaxSize predicates per
		// environment signal, one for each possible target j.
		for (int i = 0; i < programMaxSize; i++)
		{
			for (BDD syssig:sysSignals)
			{
				out.println(":extrapreds ((as"+bdd2smtvar.get(syssig)+"s"+i+"))");
			}
			for (int q = 0; q < numOfStates; q++)
			{
				out.println(":extrafuns ((xs"+q+"s"+i+" Int))");
				out.println(":extrapreds ((vs"+q+"s"+i+"))");
			}
			for (BDD envsig:envSignals)
			{
				for (int j = 0; j < programMaxSize; j++)
				{
					out.println(":extrapreds ((ts"+i+"s"+bdd2smtvar.get(envsig)+"s"+j+"))");
				}
			}
		}
		// With the v and x prefixes this names vs<q0>s0 and xs<q0>s0: the pair (initial automaton
		// state, controller state 0) is asserted and its counter is forced nonnegative.
		String init = "s"+initialBuchiState+"s0";
		out.println(":formula \n(and   v"+init+" (>= x"+init+" 0) ");
		for (int i = 0; i < programMaxSize; i++)
		{
			//build the transition string for each env signal, then fill in the numbers for i and j
			for (BDD envsig:this.envSignals)
			{
				// The template uses "i" and "j" as placeholders; j is substituted first, so tvar
				// with i=2, j=5 becomes "ts2s<name>s5".
				String t = makeTransitionString(envsig);
				String tvar = "tsis"+bdd2smtvar.get(envsig)+"sj";
				for (int j = 0; j < programMaxSize; j++)
				{
					String reptvar = tvar.replace("j", Integer.toString(j));
					reptvar = reptvar.replace("i", Integer.toString(i));
					String rept = t.replace("j", Integer.toString(j));
					rept = rept.replace("i", Integer.toString(i));
					// Each transition predicate implies the instantiated template for that pair of
					// controller states.
					out.println("(or (not "+reptvar+") "+rept+")");
				}
			}
		}
		// Together with the next loop, this makes exactly one ts predicate true per (i, env
		// signal): the or gives at least one target, and the following clauses exclude every other
		// j.
		for (int i = 0; i < programMaxSize; i++)
		{
			for (BDD envsig:envSignals)
			{	
				String envsmt = bdd2smtvar.get(envsig);
				out.print("\t\t(or ");
				for (int j = 0; j < programMaxSize; j++)
				{
					out.print(" ts"+i+"s"+envsmt+"s"+j);
				}
			    out.println(")");
			}
			
			for (BDD envsig:envSignals)
			{
				String envsmt = bdd2smtvar.get(envsig);
				for (int j = 0; j < programMaxSize; j++)
				{
					out.print("(or (not ts"+i+"s"+envsmt+"s"+j+") (and ");
					for (int jj = 0; jj< programMaxSize; jj++)
					{
						if (j != jj)
						{
							out.print(" (not ts"+i+"s"+envsmt+"s"+jj+") ");
						}
					}
					out.println(")) ");
					
				}
			}
		}

		// Each controller state must emit exactly one system signal; the mutex clauses are written
		// for both orders of every pair.
		for (int i = 0; i < programMaxSize; i++)
		{
			String chooseOne = "\t\t (or";
			String mutex = "\t\t";
			for (BDD syssig:sysSignals)
			{
				chooseOne+=" as"+bdd2smtvar.get(syssig)+"s"+Integer.toString(i);
				for (BDD syssig2:sysSignals)
				{
					if (!syssig2.equals(syssig))
					{
						mutex+="(not (and as"+bdd2smtvar.get(syssig)+"s"+Integer.toString(i)+" as"+bdd2smtvar.get(syssig2)+"s"+Integer.toString(i)+"))"+" ";
					}
				}
			}
			out.println(chooseOne+")");
			out.println(mutex);
		}
		
		// Closes the top-level and of :formula, then the benchmark.
		out.print("\n)\n");
		out.println(")");
		// The info file always goes to "info" in the working directory, and programMaxSize is
		// reported as its state count.
		writeInfofile(programMaxSize,"info");
		out.close();
	}
	
	
	/**
	 * For every automaton edge from→to whose guard intersects envsignal, and every system signal
	 * compatible with that intersection, the method emits: if vs<from>si and as<sig>si then
	 * vs<to>sj with xs<to>sj ≥ xs<from>si. For accepting edges the comparison is strict. If no
	 * edge qualifies, the result is just "(and )".
	 */
	private String  makeTransitionString(BDD envsignal)
	{
		String t ="\t\t\t(and \n";
		LinkedList<String> list = new LinkedList<String>();

		for (int to = 0; to < this.numOfStates; to++)
		{
			// When a target has no ordinary guards, only that block is skipped; its accepting
			// guards are still processed below.
			HashMap<Integer, BDD>guards2to = guards.get(to);
			if (guards2to != null)
			{
				for (int from = 0; from < numOfStates; from++)
				{
					BDD guard = guards2to.get(from);
					if (guard == null)
						continue;
					guard = guard.and(envsignal);
					
					if (guard.equals(FALSE) || guard == null)
						continue;
					
					for (BDD syssig:sysSignals)
					{
						// Signals whose conjunction with the guard is FALSE cannot fire on this
						// edge and produce no clause.
						if (guard.and(syssig).equals(FALSE))
							continue;
						String syssmtsig = bdd2smtvar.get(syssig);
						list.add("\t\t\t(or (not (and vs"+from+"si as"+syssmtsig+"si)) (and  " +
									"vs"+to+"sj (>= xs"+to+"sj xs"+from+"si )))");
					}
							
				}
			}
		
			HashMap<Integer, BDD>acceGuards2to = acceGuards.get(to);
			if (acceGuards2to == null)
				continue;
			for (int from = 0; from < numOfStates; from++)
			{
				BDD acceGuard = acceGuards2to.get(from);
				if (acceGuard == null)
					continue;
				acceGuard = acceGuard.and(envsignal);
				
				if ( acceGuard.equals(FALSE) || acceGuard == null)
					continue;
				
				for (BDD syssig:sysSignals)
				{
					if (acceGuard.and(syssig).equals(FALSE))
						continue;
					String syssmtsig = bdd2smtvar.get(syssig);
					list.add("\t\t\t(or (not (and vs"+from+"si as"+syssmtsig+"si)) (and  vs"+to+"sj "
							+"(> xs"+to+"sj xs"+from+"si )))" 
							);
				}
			}
		}
		for (String s:list)
			t += s+"\n";
		t+="\t\t\t)";
		return t;
	}
	
}
