/*
 * Runs the lily.pl tool on a formula file, then parses the automaton it leaves in lily/uct.uct
 * into per-edge BDD guards and builds a TGBA from them. Guards are keyed by target state and then
 * by source state, and each guard is the OR of all environment-and-system signal conjunctions on
 * that edge. Edges whose system choice has no environment successors go to an extra trap state.
 * All incoming edges of states in the Fair set are moved to acceGuards, and the type argument
 * picks the TGBA subclass.
 */
package alraTix;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

import net.sf.javabdd.BDD;

public class LilyReader extends AutReader {

	
	private int numOfStates = 0;

	/**
	 * Maps the state names from the state section of uct.uct to consecutive indices starting at 0;
	 * numOfStates is the next free index.
	 */
	private HashMap<String, Integer> stateName2int = new HashMap<String, Integer>();
	
	/**
	 * Returns the text between the first opening bracket and its matching close, counting nested
	 * brackets of the same kind, plus the tail starting at that closing bracket, so a further call
	 * on the tail finds the following group. When no opening bracket occurs, it returns the marker
	 * no_such_bracket and an empty tail. s must be non-empty and must close every group it opens.
	 */
	private String[] getBracketContents(String s, char bracket){
		String[] contentsAndTail = new String[2];
		char match = '£'; 
		if (bracket == '{')
			match = '}';
		else if (bracket == '[')
			match = ']';
		
		int i = 0;
		int j;
		while (true){
			if (s.charAt(i) == bracket){
				i++;
				int start = i;
				j = 0;
				while ((s.charAt(i) != match) || (j > 0)){
					if (s.charAt(i) == bracket)
						j++;
					else if (s.charAt(i) == match)
						j--;
					i++;
				}
				contentsAndTail[0] = s.substring(start, i);
				contentsAndTail[1] = s.substring(i);
				return contentsAndTail;
			}
			i++;
			if (i == s.length()){
				contentsAndTail[0] = "no_such_bracket";
				contentsAndTail[1] = "";
				return contentsAndTail;
			}
		}
	}

	@Override
	public TGBA readAutomaton(String formulaFilename, HashMap<String, BDD> varName2var, List<List<String>> variableNames, List<BDD> envSignals, List<BDD> sysSignals, List<String> varnames, int type) {
		int initState = -1;
		int trapState = -1;
		HashMap<Integer, HashMap<Integer, BDD>> guards = new HashMap<Integer, HashMap<Integer, BDD>>();
		HashMap<Integer, HashMap<Integer, BDD>> acceGuards = new HashMap<Integer, HashMap<Integer, BDD>>();
		
		Process pr = null;
		String dir = "lily/";
		
		try {
			pr = Runtime.getRuntime().exec( dir + "lily.pl -ltl " + dir + formulaFilename + " -syn " + dir
					+ formulaFilename.substring(0, formulaFilename.length() - 3) +"part -v 3");
			System.out.println("lily launched..");
			System.out.println("lily done.");
		} catch (Exception e1) {
			System.err.println("error while running lily");
		}

		try {
			BufferedReader input = new BufferedReader(new InputStreamReader(
					pr.getInputStream()));
			String l = "";
			System.out.println("reading lily output");
			// Reading stdout to its end waits until lily closes its output, which happens before
			// uct.uct is parsed.
			while ((l = input.readLine()) != null) {
				System.out.println(l);
			}
			input.close();
		} catch (IOException ioe) {
			System.err.println("error while reading the output of Spot");
		}
		
		// The formula text is read from formulaFilename as given, without the lily/ prefix.
		String ltlFormula = this.readLineFromFile(formulaFilename);
		
		try {
			BufferedReader in = new BufferedReader(new FileReader(dir + "uct.uct"));
			String line = "";
			
			// skip header text
			
			in.readLine();
			
			// write states to variables
			
			while (!(line = in.readLine()).startsWith("Arcs")) {
				String stateName = line.split(":")[0];
				stateName2int.put(stateName, numOfStates);
				numOfStates++;
			}
			
			// The trap state takes the index after all named states.
			trapState = numOfStates;
			numOfStates++;
			// initialize non-accepting transition to guard maps, the trap's included
			for (int i = 0; i < numOfStates; i++) {
				guards.put(i, new HashMap<Integer, BDD>());
			}
			
			while (!(line = in.readLine()).startsWith("Fair")) {
				String[] split = line.split("->");
				// A line with three arrow-separated parts marks its middle name as the initial
				// state, and is then handled like an ordinary from -> arcs line.
				if (split.length > 2){
					initState = stateName2int.get(split[1].trim());
					split[0] = split[1];
					split[1] = split[2];
				}
				int from = stateName2int.get(split[0].trim());
				String[] transitions = getBracketContents(split[1],'{');
				transitions = getBracketContents(transitions[0],'[');
				while (!transitions[0].equals("no_such_bracket")){
					// Each system choice has the form {sys},{...}. For example,
					// {a},{[{b},s1],[{c},s2]} gives the system guard a plus environment edges b to
					// s1 and c to s2, while an empty second part sends the choice to the trap
					// state.
					String[] split2 = transitions[0].split("\\},\\{");
					String syssigString = split2[0].substring(1);
					BDD syssig = readGuard(syssigString, varName2var);
					if (split2[1].length() < 2){
						if (guards.containsKey(trapState)){
							HashMap<Integer,BDD> guards2to = guards.get(trapState);
							if (guards2to.containsKey(from)){
								guards2to.put(from, guards2to.get(from).or(syssig));
							}
							else {
								guards2to.put(from, syssig);								
							}
						}
						else {
							HashMap<Integer,BDD> guards2to = new HashMap<Integer,BDD>();
							guards2to.put(from, syssig);
							guards.put(trapState, guards2to);
						}
						transitions = getBracketContents(transitions[1], '[');
						
						continue;
					}
					String[] envTransitions = split2[1].split("\\],\\[");
					envTransitions[0] = envTransitions[0].substring(1);
					int lastindex = envTransitions.length-1;
					envTransitions[lastindex] = envTransitions[lastindex].substring(0,envTransitions[lastindex].length()-2);
					for (String envt : envTransitions){
						int to = stateName2int.get(envt.split("\\},")[1]);
						String envGuardString = getBracketContents(envt,'{')[0];
						BDD envsig = readGuard(envGuardString, varName2var);
						BDD signal = envsig.and(syssig);						
						if (guards.containsKey(to)){
							HashMap<Integer,BDD> guards2to = guards.get(to);
							if (guards2to.containsKey(from)){
								guards2to.put(from, guards2to.get(from).or(signal));
							}
							else {
								guards2to.put(from, signal);								
							}
						}
						else {
							HashMap<Integer,BDD> guards2to = new HashMap<Integer,BDD>();
							guards2to.put(from, signal);
							guards.put(to, guards2to);
						}
					}
					transitions = getBracketContents(transitions[1], '[');
				}
			}
			// The line after Fair lists the accepting states in braces, and all guards into each
			// of them move from guards to acceGuards.
			String fairSet = in.readLine();
			fairSet = getBracketContents(fairSet,'{')[0];
			String[] split = fairSet.split(",");
			for (String state : split){
				Integer accestate = stateName2int.get(state);
				acceGuards.put(accestate,guards.get(accestate));
				guards.remove(accestate);
			}
			in.close();
			
		} catch (Exception e) {
			// A parse error is printed and ends the process with status 1.
			e.printStackTrace();
			System.exit(1);
		}

		
		TGBA tgba = null;
		// type 1 builds a TgbaForCNF and type 0 builds a TgbaForStrategySearch; any other value
		// returns null.
		if (type == 1){
			tgba = new TgbaForCNF(initState, guards, acceGuards, trapState, envSignals, sysSignals,
				varName2var, varnames, variableNames.get(0), variableNames.get(1), ltlFormula, 
				formulaFilename, numOfStates);
		}
		else if (type == 0){
			tgba = new TgbaForStrategySearch(initState, guards, acceGuards, trapState, envSignals, sysSignals,
					varName2var, varnames, variableNames.get(0), variableNames.get(1), ltlFormula, 
					formulaFilename, numOfStates);
		}
		
		return tgba;
	
	}
	
	/**
	 * Conjoins comma-separated literals. Each literal minus its last two characters names a
	 * variable; a final 0 negates it and a final 1 keeps it. An empty string gives the constant
	 * true.
	 */
	private BDD readGuard(String s, HashMap<String, BDD> varName2var){
		if (s.length() == 0)
			return varName2var.get("t");
		String[] split = s.split(",");
		BDD guard = null;
		for (String literal : split){
			int len = literal.length();
			BDD bdd = varName2var.get(literal.substring(0, len-2));
			if (literal.charAt(len-1) == '0'){
				bdd = bdd.not();
			}
			else if (literal.charAt(len-1) != '1'){
				System.out.println("wtf");
			}


			if (guard == null){
				guard = bdd;
			}
			else {
				guard = guard.and(bdd);						
			}
		}
		return guard;
	}
}
