/*
 * Searches depth-first for a winning strategy over determinized states (Detstate) keyed by the
 * BigInteger rank of their ID under the bound alphaLimit, then exports the result as a NuSMV model
 * and a minimized automaton in dot format. synthesize calls initialize, runs spawnRecursive from
 * the initial state and, on success, calls printModel and moore2automaton. spawnRecursive tries
 * system signals in order and recurses into unseen successors in priority order. It shares
 * bi2detstate, castAway, preorder and order with killDescendants, which rolls back states explored
 * under a failed choice. Ranks proven losing go to castAway, so later searches reject them at
 * once.
 */
package alraTix;

import dk.brics.automaton.Automaton;
import dk.brics.automaton.State;
import dk.brics.automaton.Transition;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Vector;

import net.sf.javabdd.BDD;

public class TgbaForStrategySearch extends TGBA{
	
	
	
	
	protected PriorityQueue<Detstate> queue;
	/**
	 * Rank of the initial ID; it is the key of the initial Detstate and the root of both exports.
	 */
	private BigInteger biInit;
	protected HashMap<BigInteger,Detstate> bi2detstate ; //maps the rank of an id to its detstate
	
	/**
	 * Live Detstates indexed by discovery order; killDescendants truncates it when a choice fails.
	 */
	private Vector<Detstate>preorder;
	/**
	 * For each system signal, an array over automaton states initialized to -1 in initialize.
	 */
	private HashMap<BDD,int[]> highestForSignal;
	/**
	 * Next free preorder index; reset whenever entries are removed.
	 */
	int order;
	
	int numStates;
	
	
	public TgbaForStrategySearch(
			int initial,
			HashMap<Integer, HashMap<Integer, BDD>> guardsArg,
			HashMap<Integer, HashMap<Integer, BDD>> acceGuards,
			int trap,
			List<BDD> ins,
			List<BDD> outs,
			HashMap<String, BDD> varName2var,
			List<String> variableNames,
			List<String> envVarNames,
			List<String> sysVarNames,
			String ltlFormula,
			String formulaFilename, int numOfStates)
	{
		super(initial, guardsArg, acceGuards, trap, ins, outs, varName2var,
				variableNames, envVarNames, sysVarNames, ltlFormula, formulaFilename,
				numOfStates);
		this.numStates = numOfStates;
		
		
		
	}
	
	/**
	 * Must run before spawnRecursive; synthesize does this. It sets the inherited verbose and
	 * alphaLimit fields and Detstate's static limit, builds the initial ID holding the single pair
	 * [initialq, 0], and resets every search table.
	 */
	private void initialize(int upperLimit, int verb)
	{
		
		
		verbose = verb;
		alphaLimit = upperLimit;
		
		Detstate.setLimit(this.alphaLimit);
		
		//initialize ID
		ID initID = new ID();
		int []initTable = new int[2];
		initTable[0] = this.initialq;
		initID.add(initTable);
		System.out.println(initID);
		
		this.biInit = initID.rank(upperLimit);
		increments = new HashMap<HashSet<Integer>,HashMap<BDD,List<List<int[]>>>>();
		castAway = new HashSet<BigInteger>();
		this.bi2detstate = new HashMap<BigInteger,Detstate>();
		Detstate inidetstate = new Detstate(biInit);
		bi2detstate.put(biInit, inidetstate);
		
		// Preallocates room for 100000 states, growing by 30000.
		preorder = new Vector<Detstate>(100000,30000);
		this.order=0;
		
		//initialize highestForSignal
		this.highestForSignal = new HashMap<BDD,int[]>();
		for (BDD sysSignal:this.sysSignals)
		{
			int [] highestArr = new int[this.numStates];
			for (int i=0; i < this.numStates; i++)
				highestArr[i] = -1;
			highestForSignal.put(sysSignal, highestArr);
		}
	}
	
	/**
	 * Returns 0 when a strategy was found (spawnRecursive returned 0) and the outputs were
	 * written, or 1 when the initial state was cast away.
	 */
	public int synthesize(int upperLimit, int verb) 
	{
		initialize(upperLimit, verb);
		long startTime = System.currentTimeMillis();
			
		
		if (spawnRecursive(bi2detstate.get(biInit)) < 2)
		{
			long endTime = System.currentTimeMillis();
			System.out.println();
			System.out.println("done, took "+Long.toString(endTime - startTime)+" milliseconds. ");
			
			System.out.println("detstates: "+bi2detstate.size());
			
			System.out.println("Printing smv model.");
			printModel();
			
			System.out.println("minimizing");
			moore2automaton();
			
			return 0;
		}
		else
			return 1;
	}
	
	
	
	/**
	 * Returns 0 if some system signal works, meaning each of its successors is already in
	 * bi2detstate or wins recursively; otherwise returns 2. The current state is registered first,
	 * so a cycle back to it counts as already seen.
	 */
	protected int spawnRecursive(Detstate current)
    {
		bi2detstate.put(current.getRank(), current);
		int mypreorder = order;
		order++;
		preorder.add(mypreorder, current);
		
		ID cid = current.getID();
		BigInteger myrank = cid.rank(alphaLimit);
		HashSet<Integer> mystates = cid.stateSet();
		// Precomputed increments for this automaton state set; when present for a signal, they
		// supply the successors and the trap check is skipped.
		HashMap<BDD,List<List<int[]>>> incmap = increments.get(mystates);
			
		boolean debug = false;
		if (debug)
		{
			System.out.println("cid "+cid+" order "+mypreorder+" rank "+myrank+" size "+bi2detstate.size());
		}
		
		for (BDD syssig:this.sysSignals)
		{
			Set<ID> successors = null;
			if (incmap != null && incmap.containsKey(syssig))
			{
				List<List<int[]>> list = incmap.get(syssig);
				successors = this.getSuccessorsByIncrements(cid, list);
			}
			else
			{
				if (this.leadsToTrap(mystates, syssig))
					continue;
				successors = this.getSuccessors(cid, syssig,true).keySet(); 
			}
				
			
			// An empty successor set, or one containing a successor over the limit or already cast
			// away, rejects this signal without search.
			if (successors.isEmpty() || successorsBad(successors))
				continue;

			int syssigOK = 0;
			//run over the successor ids in priority order
			PriorityQueue<ID> ordSucces = new PriorityQueue<ID>(successors);
			successors.clear();
			while (!ordSucces.isEmpty())
			{
				ID succeid = ordSucces.poll();
				BigInteger succerank = succeid.rank(alphaLimit);
				
				// A successor cast away by a deeper search makes this signal fail.
				if (this.castAway.contains(succerank))
				{
					syssigOK = 2;
					break;
				}
				Detstate succe = new Detstate(succerank);
					
								
				// Seen states, whether still on the search path or finished, are accepted as they
				// are.
				if (bi2detstate.containsKey(succerank))
					continue; //just go on searching other alternatives
				else
				{		
					//bi2detstate.put(succerank, succe) is called in the recursive call
					syssigOK = spawnRecursive(succe);
				}
				if (syssigOK > 1)
					break;
			}
			// Success records the chosen output on the state and stops trying further signals.
			if (syssigOK < 2)
			{
				current.setTransition(syssig);
				return 0;
			}
			else
			{
				// After a failed signal, every state discovered later than this one was explored
				// under that choice and is discarded.
				killDescendants(mypreorder);
			}
		}
		
		//no system signal works for this state
		if (debug)
		{
			System.out.println(current+" dangerous rank "+current.getRank());
		}
		
		
		// Every signal failed: the rank is marked losing and its preorder slot freed. After
		// killDescendants, current is the last entry, so order returns to mypreorder.
		bi2detstate.remove(myrank);
		castAway.add(myrank);
		
		preorder.remove(mypreorder);
		this.order = mypreorder;
		
		
		return 2;
    }
	
	/**
	 * Removes entries after mypreorder from both preorder and bi2detstate, working from the back.
	 * For example, with size 10 and mypreorder 3 it removes indices 9 down to 4 and sets order to
	 * 4.
	 */
	private void killDescendants(int mypreorder)
	{
		int m = this.preorder.size();
		for (int i = m-1; i > mypreorder; i--) //delete descendants which cannot be winner strats
		{
			Detstate state = preorder.get(i);
			BigInteger myrank = state.getID().rank(alphaLimit);

			bi2detstate.remove(myrank);
			preorder.remove(i);
		}
		this.order = mypreorder+1;
	}
		
	/**
	 * Reports true if any successor's highest() exceeds alphaLimit or its rank is already cast
	 * away.
	 */
	private boolean successorsBad(Collection<ID> successors)
	{
		boolean toohigh = false;
		for (ID succeid:successors)
		{
			if (succeid.highest()>this.alphaLimit)
			{
				toohigh = true;
				break;
			}
			BigInteger succerank = succeid.rank(alphaLimit);
			if (this.castAway.contains(succerank))
			{
				toohigh = true;
				break;					
			}
		}
		return toohigh;
	}
		
	
	protected void printModel()
	{
		// Replaces the last three characters of formulaFilename with "smv", so "spec.ltl" yields
		// outdir + "spec.smv".
		String fname = outdir+formulaFilename.substring(0, formulaFilename.length()-3)+"smv";
		
		// Ranks are renumbered 0..n-1 in HashMap iteration order so that NuSMV can declare state
		// as a bounded range.
		HashMap<BigInteger,String> newnames = new HashMap<BigInteger,String>();
		int i=0;
		for (BigInteger b:bi2detstate.keySet())
		{
			newnames.put(b, Integer.toString(i));
			i++;
		}

		PrintWriter output=null;
		
		try
		{
			output = new PrintWriter(new FileWriter(fname));
			output.println("MODULE main");
			output.println("VAR");
			for (String vname:envVarNames)
			{
				output.println(vname+" : boolean;");
			}
			output.print("state : 0..");
			output.print(newnames.size()-1);
			output.println(";");
			output.println("ASSIGN");
			output.println("init(state) := "+newnames.get(this.biInit)+";");
			//start making transitions
			output.println("next(state) := case");
			HashMap<String,List<String>> sysVar2states = new HashMap<String,List<String>>();
			for (BigInteger b:bi2detstate.keySet())
			{
				String strID = newnames.get(b);
				if (!bi2detstate.containsKey(b))
				{
					System.out.println("no b "+b);
				}
				Detstate state = bi2detstate.get(b);
				// A system variable is true in a state when its BDD intersects the state's chosen
				// signal; these states feed the DEFINE section.
				BDD sysSig = state.getTransition();
				for (String vname:sysVarNames)
				{
					BDD v = this.varName2var.get(vname);
					if (!v.and(sysSig).equals(FALSE))
					{
						if (!sysVar2states.containsKey(vname))
							sysVar2states.put(vname,new LinkedList<String>());
						sysVar2states.get(vname).add(strID);
					}
				}
				
				// Each successor rank comes with an environment guard, and one case line is
				// written per environment signal compatible with it. The bracket characters around
				// the vars2varnames text are removed first.
				HashMap<BigInteger,BDD> transitions = state.getSuccessorMap();
				for (BigInteger succeb:transitions.keySet())
				{
					BDD envguard = transitions.get(succeb);
	
					LinkedList<String> inputs = new LinkedList<String>();	
					for (BDD envsig:this.envSignals)
					{
						if (!envguard.and(envsig).equals(FALSE))
							inputs.add(vars2varnames(envsig));
					}
					String strSucce = newnames.get(succeb);
					for (String s:inputs)
					{
						s = s.substring(1,s.length()-1);
						output.println("\tstate = "+strID+" & "+s+" : "+strSucce+";");
					}
				}
			}
			output.println("esac;");
			output.println("DEFINE");
			for (String vname:this.sysVarNames)
			{
				List<String> list = sysVar2states.get(vname);
				if (list != null)
				{
					output.print("\t"+vname+" := ");
					// Writes the states as a disjunction, for example "state = 0 | state = 4;".
					for (int j=0; j < list.size()-1; j++)
					{
						output.print("state = "+list.get(j)+" | ");
					}
					output.println("state = "+list.get(list.size()-1)+";");
				}
				else
				{
					// The strategy keeps this variable false in every state.
					output.println("\t"+vname+" := FALSE;");
				}
			}
			output.println("LTLSPEC ("+ltlFormula+")");
		    
			output.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}

		System.out.println();
		System.out.println("you may verify the result in \""+fname+"\" with NuSMV model checker");
		

	}
	
	
	///////////////////////////////////BELOW:   Minimizing Moore machines
	
	public void moore2automaton ()
	{
		// Builds a brics automaton in which every state is accepting. A breadth-first walk from
		// the initial rank uses the seen set so each reachable state is queued once.
		HashMap<BigInteger,State> id2autstate = new HashMap<BigInteger,State>();
		Automaton aut = new Automaton();

		for (BigInteger id:this.bi2detstate.keySet())
		{
			State state = new State();
			state.setAccept(true);
			id2autstate.put(id, state);
			if (this.biInit.equals(id))
			     aut.setInitialState(state); 
		}
		
		LinkedList<BigInteger> mstateQueue = new LinkedList<BigInteger>();
		Set<BigInteger> seenMooreStates = new HashSet<BigInteger>();

		BigInteger m;
		seenMooreStates.add(this.biInit);
		mstateQueue.add(this.biInit);

		while (!mstateQueue.isEmpty())
		{
			m = mstateQueue.removeFirst();

			HashMap<BigInteger,BDD> transitions = bi2detstate.get(m).getSuccessorMap();
			State autstate = id2autstate.get(m);
			for (BigInteger id:transitions.keySet())
			{
				State target = id2autstate.get(id);
				Detstate mtarget = bi2detstate.get(id);

				if (!seenMooreStates.contains(id))
				{
					mstateQueue.addLast(id);
					seenMooreStates.add(id);
				}
				
				BDD envGuard = transitions.get(id);
				// The label combines the environment input with the target state's chosen output,
				// so each Moore output is carried on the edges entering that state.
				BDD output = mtarget.getTransition();
	
				for (BDD envsig:this.envSignals)
				{
					if ( envsig.and(envGuard).equals(FALSE))
						continue;
					char c = this.bdd2char(envsig.and(output));
					autstate.addTransition(new Transition(c,target));
				}
			}
		}
		try
		{
			// The dot file name appends ".smv.dot" to the full formula file name under outdir.
			String fname = outdir+formulaFilename+".smv"+".dot";
			PrintWriter output = new PrintWriter(new FileWriter(fname));
			Automaton minimized = Automaton.minimize(aut);
			output.println(minimized.toDot());
			output.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
}
