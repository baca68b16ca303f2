/*
 * Runs an external script that turns an LTL formula into an automaton whose acceptance sets lie on
 * transitions, saves its output as a .tgba file and parses that file. The result is kept as guard
 * maps keyed first by target state and then by source state. readGuard turns each prefix-notation
 * edge label into a BDD over the variables in varName2var. readAutomaton and readForSMT share the
 * same parsing loop; they differ in the script command and in the object they fill. readGlobals
 * runs the script with different arguments and reads a single guard from its output.
 */
package alraTix;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.sf.javabdd.BDD;

public class SpotReader extends AutReader {
	
	/**
	 * Scans the tokens from right to left. Operands are pushed; "&" and "|" pop two values and
	 * push their conjunction or disjunction; "!" pops one value and pushes its negation. For "& a
	 * ! b" the stack holds b, then not b, then a and not b, and finally a AND not b. Tokens must
	 * be separated by single spaces, and every operand must be a key of varName2var.
	 */
	protected BDD readGuard(String s, HashMap<String, BDD> varName2var){
		// guard is in prefix notation; evaluate it from the end with a stack
		String[] split = s.trim().split(" ");
		LinkedList<BDD> stack = new LinkedList<BDD>();
		for(int i = split.length - 1; i >= 0; i--){
			String str = split[i].trim();
			if(str.equals("&")){
				BDD one = stack.removeLast();
				BDD another = stack.removeLast();
				stack.addLast(one.and(another));			
			}else if(str.equals("|")){
				BDD one = stack.removeLast();
				BDD another = stack.removeLast();
				stack.addLast(one.or(another));			
			}else if(str.equals("!")){
				BDD one = stack.removeLast();
				stack.addLast(one.not());
			}else{
				stack.addLast(varName2var.get(str));
			}
		}
		BDD guard =  stack.removeLast();
		// A well-formed prefix expression leaves exactly one BDD on the stack. Leftover operands
		// print the label and exit with status 1.
		if(!stack.isEmpty()){
			System.out.print("error reading guard ");
			System.out.println(s);
			System.exit(1);
		}
		return guard;
	}
	
	
	/**
	 * Runs the custom script with trailing arguments "1 1 0 0", skips to the third line of its
	 * output and parses one guard from it. Because the return sits in the finally block, a read
	 * error prints a message and returns whatever guard holds, which is null if parsing was not
	 * reached.
	 */
	public BDD readGlobals(String formulaFilename, HashMap<String, BDD> varName2var){

		BDD guard = null;
		Process process = null;

		try { // run ltl2tgba and read its standard output
			String dir = System.getProperty("user.home" ) + "/workspace/Synthesis/";
			process = Runtime.getRuntime().exec(  dir + "customltl2tgba.py " + dir + formulaFilename + " 1 1 0 0" );
		} catch (IOException e) {
			System.err.println("error while running Spot");
		}
		
		try {
			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String l = "";
			for(int i = 0; i < 3; i++){
				l = input.readLine();
			}
			// Index 1 is the text after the first " -1 " separator, up to a second one if present;
			// that text is the guard label.
			l = l.split(" -1 ")[1];
			guard = readGuard(l, varName2var);
			input.close();
		}
		catch (IOException e) {
			System.err.println("error while reading the output of Spot");
		}
		finally{
			return guard;
		}
	}

	
	@Override
	public TGBA readAutomaton(String formulaFilename, HashMap<String, BDD> varName2var,
			List<List<String>> variableNames, 
			List<BDD> envSignals, 
			List<BDD> sysSignals,
			List<String> varnames,
			int type) {
		
		
		// Drops the last three characters of the formula name and appends "tgba", so "spec.ltl"
		// maps to "spec.tgba". The script output is written there and read back below.
		String autoFilename = formulaFilename.substring(0, formulaFilename.length() - 3) + "tgba";

		
		
		Process process = null;

		try { // run ltl2tgba and read its standard output
			// The script is started by name alone and receives the formula file name followed by
			// "1 1 0 1".
			process = Runtime.getRuntime().exec(  "ltl2tgba.py " + formulaFilename + " 1 1 0 1" );
		} catch (IOException e) {
			System.err.println("error while trying to execute ltl2tgba.py");
			System.exit(1);
		}
		
		try {
			// Copies every output line as it is, so the parser below sees exactly what the script
			// printed, including leading "G" lines and a closing "swig" line.
			PrintWriter output = new PrintWriter(new FileWriter(autoFilename));
			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String l = "";
			while ((l = input.readLine()) != null) {
					output.println(l);
			}
			input.close();
			output.close();
		} catch (IOException e) {
			System.err.println("error while reading the output of Spot");
		}
		

		// initialize variables for reading the .tgba -file
		HashMap<Integer, HashMap<Integer, BDD>> guards = new HashMap<Integer, HashMap<Integer, BDD>>();
		ArrayList<HashMap<Integer, HashMap<Integer, BDD>>> acceGuards = new ArrayList<HashMap<Integer, HashMap<Integer, BDD>>>();
		// Stays -1 when no state header carries initial flag 1.
		int initial = -1;
		// Stays -1 when no self-loop matches the trap test below.
		int trapState = -1;
		boolean readingTransitions = false;	
		int fromState = 0;
		// Both "t" and "f" must be keys of varName2var. one is compared with each guard to find
		// the trap, and FALSE seeds the OR accumulation.
		BDD one = varName2var.get("t");
		BDD FALSE = varName2var.get("f");
		int numOfAcceSets = 0;
		int numOfStates = 0;
		String l = "";
		String ltlFormula = readLineFromFile(formulaFilename);
		try {
			BufferedReader in = new BufferedReader(new FileReader(autoFilename));
			
			l = in.readLine();
			// skip leading lines starting with "G"
			while(l != null && l.startsWith("G")){
				l = in.readLine();
			}
			if(l == null){
				System.err.println("formula filename probably incorrect");
				System.exit(1);
			}
			
			// try to read number of acceptance conditions and number number of states in first line of file
			String temp = l.split(" ")[1];
			String temp0 = l.split(" ")[0];
			numOfAcceSets = Integer.parseInt(temp.substring(0, temp.length() - 1));
			numOfStates = Integer.parseInt(temp0);

			// initialize accepting transition to guard maps
			for(int i = 0; i < numOfAcceSets; i++){
				HashMap<Integer, HashMap<Integer, BDD>> map = new HashMap<Integer, HashMap<Integer, BDD>>();
				acceGuards.add(map);
			}
			
			// initialize non-accepting transition to guard maps
			for(int i = 0; i < numOfStates; i++){
				guards.put(i, new HashMap<Integer, BDD>());
			}
						
			// read transitions
			while( (l = in.readLine()) != null ){
				// A line starting with "swig" ends the transition section even if more lines
				// follow.
				if(l.startsWith("swig")){
					break;
				}
				// is first line of the transitions read from the tgba-file?
				if(!readingTransitions){
					String[] split = l.split(" ");
					fromState = Integer.parseInt(split[0]);
					int isInitial = Integer.parseInt(split[1]);
					if(isInitial == 1){
						initial = fromState;
					}
					readingTransitions = true;
				}else{
					// Is this the last line of transitions of this state?
					if(l.equals("-1")){
						readingTransitions = false;
					}else{
						// Example: "2 0 -1 & a b" splits into "2 0 " and " & a b". String.split
						// drops trailing empty strings, so the first part yields ["2", "0"]:
						// target 2 in acceptance set 0. readGuard trims the second part. A line
						// such as "2 -1 a" yields only ["2"], so the edge is non-accepting.
						String[] transition = l.split("-1"); // transition[0] = numbers, transition[1] = label
						String[] split = transition[0].split(" ");
						LinkedList<Integer> acceSets = new LinkedList<Integer>();
						boolean isAccepting = false;
						// the transition is accepting, which acceptance sets it belongs to
						if(split.length > 1){
							isAccepting = true;
							for(int i = 1; i < split.length; i++){
								acceSets.add(Integer.parseInt(split[i]));
							}
						}
						int targetState = Integer.parseInt(split[0]);
						BDD guard = readGuard(transition[1], varName2var);
						// check if transition to trap format from spot
						if(guard.equals(one) && targetState == fromState && isAccepting && acceSets.size() == numOfAcceSets){
							trapState = targetState;
						}
						
						// non-accepting transitions go to guards, accepting ones to acceGuards
						if(!isAccepting){
							// retrieve source state to source state map (transitions going to targetState)
							HashMap<Integer, BDD> predes;
							if(!guards.containsKey(targetState)){
								predes = new HashMap<Integer, BDD>();
							}else{
								predes = guards.get(targetState);
							}
							// get the guard that is currently ("or":ed) in the map
							BDD existingGuard = FALSE;
							if(predes.containsKey(fromState)){
								existingGuard = predes.get(fromState);
							}
							predes.put(fromState, guard.or(existingGuard)); // new guard to map 
						}else{ // the transition is accepting
							for(Integer acceSet : acceSets){
								// retrieve the transitionmap corresponding to the acceSet(acceptance set number)
								HashMap<Integer, HashMap<Integer, BDD>> subAcceGuards = acceGuards.get(acceSet);
								HashMap<Integer, BDD> predes;
								// update the map
								if(subAcceGuards.containsKey(targetState)){
									predes = subAcceGuards.get(targetState);
								}else{
									predes = new HashMap<Integer, BDD>();
									subAcceGuards.put(targetState, predes);
								}
								// get the guard that is currently ("or":ed) in the map
								BDD existingGuard = FALSE;
								if(predes.containsKey(fromState)){
									existingGuard = predes.get(fromState);
								}
								predes.put(fromState, guard.or(existingGuard)); // new guard to map 
							}
						}			
					}
				}
			}
			in.close();
		} catch (FileNotFoundException e) {
			System.err.println("autfile not found");
		} catch (IOException e) {
			System.err.println("error reading autfile");
		}
		
		// Only acceGuards.get(0) is passed on. More than one acceptance set therefore stops the
		// process with status 2 after the whole file has been read.
		if(acceGuards.size() > 1){
			System.err.println("too many acceptance conditions");
			System.exit(2);
		}
		System.out.println("size of automaton: " + numOfStates);
		
		TGBA tgba = null;
		
		// Choose type based on method being used
		
		if(type == 1){
			tgba= new TgbaForCNF(initial, guards, acceGuards.get(0),
				trapState, 
				envSignals,
				sysSignals,
				varName2var,
				varnames,
				variableNames.get(0), // env vr
				variableNames.get(1), // sys vr
				ltlFormula,
				formulaFilename,
				numOfStates);
		} else if( type == 0 ) {
			tgba = new TgbaForStrategySearch(initial, guards, acceGuards.get(0),
				trapState, 
				envSignals,
				sysSignals,
				varName2var,
				varnames,
				variableNames.get(0), // env vr
				variableNames.get(1), // sys vr
				ltlFormula,
				formulaFilename,
				numOfStates);
		}
		
		return tgba;
	}

	
	/**
	 * Translates and parses exactly like readAutomaton, but runs the custom script from a
	 * directory under the user's home. The parsed data goes into a TgbaForSMT through setters, and
	 * no CNF or strategy-search object is built.
	 */
	public TgbaForSMT readForSMT(String formulaFilename, HashMap<String, BDD> varName2var,
			List<List<String>> variableNames, 
			List<BDD> envSignals, 
			List<BDD> sysSignals,
			List<String> varnames) {
		
		// after ltl-to-tgba convert ltl to automaton
		String autoFilename = formulaFilename.substring(0, formulaFilename.length() - 3) + "tgba";
		Process process = null;
		
		try { // run ltl2tgba and read the contents from the standard output
			String dir = System.getProperty("user.home" ) + "/workspace/Synthesis/";
			process = Runtime.getRuntime().exec(  dir + "customltl2tgba.py " + dir + formulaFilename + " 1 1 0 1" );
		} catch (IOException e) {
			System.err.println("error while running Spot");
			System.exit(1);
		}
		
		try {
			PrintWriter output = new PrintWriter(new FileWriter(autoFilename));
			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String l = "";
			while ((l = input.readLine()) != null) {
				output.println(l);
			}
			input.close();
			output.close();
		} catch (IOException e) {
			System.err.println("error while reading the output of Spot");
		}
		
		// read the .tgba file to get the nodes(transitions) and edges(guards)

		// initialize variables for reading the .tgba -file
		HashMap<Integer, HashMap<Integer, BDD>> guards = new HashMap<Integer, HashMap<Integer, BDD>>();
		ArrayList<HashMap<Integer, HashMap<Integer, BDD>>> acceGuards = new ArrayList<HashMap<Integer, HashMap<Integer, BDD>>>();
		int initial = -1;
		int trapState = -1;
		boolean readingTransitions = false;	
		int fromState = 0;
		BDD one = varName2var.get("t");
		BDD FALSE = varName2var.get("f");
		int numOfAcceSets = 0;
		int numOfStates = 0;

		String l = "";
		String ltlFormula = readLineFromFile(formulaFilename);
		try {
			BufferedReader in = new BufferedReader(new FileReader(autoFilename));

			// The first line not starting with "G" must be the header that holds the state and
			// acceptance set counts.
			l = in.readLine();
			// skip leading lines starting with "G"
			while(l != null && l.startsWith("G")){
				l = in.readLine();
			}
			if(l == null){
				System.err.println("formula filename probably incorrect");
				System.exit(1);
			}
			
			// try to read number of acceptance conditions and number number of states in first line of file
			String temp = l.split(" ")[1];
			String temp0 = l.split(" ")[0];
			numOfAcceSets = Integer.parseInt(temp.substring(0, temp.length() - 1));
			numOfStates = Integer.parseInt(temp0);

			// initialize accepting transition to guard maps
			for(int i = 0; i < numOfAcceSets; i++){
				HashMap<Integer, HashMap<Integer, BDD>> map = new HashMap<Integer, HashMap<Integer, BDD>>();
				acceGuards.add(map);
			}
			
			// initialize non-accepting transition to guard maps
			for(int i = 0; i < numOfStates; i++){
				guards.put(i, new HashMap<Integer, BDD>());
			}
						
			// read transitions
			while( (l = in.readLine()) != null ){
				if(l.startsWith("swig")){
					break;
				}
				// is first line of the transitions read from the tgba-file?
				if(!readingTransitions){
					String[] split = l.split(" ");
					fromState = Integer.parseInt(split[0]);
					int isInitial = Integer.parseInt(split[1]);
					if(isInitial == 1){
						initial = fromState;
					}
					readingTransitions = true;
				}else{
					// Is this the last line of transitions of this state?
					if(l.equals("-1")){
						readingTransitions = false;
					}else{
						String[] transition = l.split("-1"); // transition[0] = numbers, transition[1] = label
						String[] split = transition[0].split(" ");
						LinkedList<Integer> acceSets = new LinkedList<Integer>();
						boolean isAccepting = false;
						// the transition is accepting, which acceptance sets it belongs to
						if(split.length > 1){
							isAccepting = true;
							for(int i = 1; i < split.length; i++){
								acceSets.add(Integer.parseInt(split[i]));
							}
						}
						int targetState = Integer.parseInt(split[0]);
						BDD guard = readGuard(transition[1], varName2var);
						// check if transition to trap format from spot
						if(guard.equals(one) && targetState == fromState && isAccepting && acceSets.size() == numOfAcceSets){
							trapState = targetState;
						}
						
						// non-accepting transitions go to guards, accepting ones to acceGuards
						if(!isAccepting){
							// retrieve source state to source state map (transitions going to targetState)
							HashMap<Integer, BDD> predes;
							if(!guards.containsKey(targetState)){
								predes = new HashMap<Integer, BDD>();
							}else{
								predes = guards.get(targetState);
							}
							// get the guard that is currently ("or":ed) in the map
							BDD existingGuard = FALSE;
							if(predes.containsKey(fromState)){
								existingGuard = predes.get(fromState);
							}
							predes.put(fromState, guard.or(existingGuard)); // new guard to map 
						}else{ // the transition is accepting
							for(Integer acceSet : acceSets){
								// retrieve the transitionmap corresponding to the acceSet(acceptance set number)
								HashMap<Integer, HashMap<Integer, BDD>> subAcceGuards = acceGuards.get(acceSet);
								HashMap<Integer, BDD> predes;
								// update the map
								if(subAcceGuards.containsKey(targetState)){
									predes = subAcceGuards.get(targetState);
								}else{
									predes = new HashMap<Integer, BDD>();
									subAcceGuards.put(targetState, predes);
								}
								// get the guard that is currently ("or":ed) in the map
								BDD existingGuard = FALSE;
								if(predes.containsKey(fromState)){
									existingGuard = predes.get(fromState);
								}
								predes.put(fromState, guard.or(existingGuard)); // new guard to map 
							}
						}			
					}
				}
			}
			in.close();
		} catch (FileNotFoundException e) {
			System.err.println("autfile not found");
		} catch (IOException e) {
			System.err.println("error reading autfile");
		}
		
		// Acceptance set 0 is the only one handed to the setters below, so more than one set exits
		// with status 2.
		if(acceGuards.size() > 1){
			System.err.println("too many acceptance conditions");
			System.exit(2);
		}
		System.out.println("size of automaton: " + numOfStates);
		
		// Maps each signal BDD to its list position as a string. Env and sys indices both start at
		// 0, so env [e0, e1] and sys [s0] give e0→"0", e1→"1", s0→"0". A BDD present in both lists
		// keeps its sys index, because that loop runs second.
		HashMap<BDD,String> map = new HashMap<BDD,String>();
		for(int i=0; i<envSignals.size(); i++){
			String index = Integer.toString(i);
			map.put(envSignals.get(i), index);
		}
		for(int i=0; i<sysSignals.size(); i++){
			String index = Integer.toString(i);
			map.put(sysSignals.get(i), index);
		}
		
		// Fills the object from the parsed state: only acceptance set 0, the "f" BDD, and both
		// signal lists with their names. It is returned without further checks.
		TgbaForSMT tgba = new TgbaForSMT();
		tgba.setBdd2smtvar(map);
		tgba.setAcceGuards(acceGuards.get(0));
		tgba.setFALSE(varName2var.get("f"));
		tgba.setGuards(guards);
		tgba.setInitialBuchiState(initial);
		tgba.setTrap(trapState);
		tgba.setSysSignals(sysSignals);
		tgba.setEnvSignals(envSignals);
		tgba.setNumOfStates(numOfStates);
		tgba.setEnvVars(variableNames.get(0));
		tgba.setSysVars(variableNames.get(1));
		return tgba;
	}
}
