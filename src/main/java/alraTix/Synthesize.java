/*
 * Command-line synthesis driver that reads the partition and formula files from system properties
 * and builds BDD variables for all signals. It converts the formula into an automaton with
 * SpotReader, or with LilyReader if requested. It then either writes a CNF encoding or searches
 * for a system strategy. The strategy search repeats with a limit raised by one after each failure
 * until it succeeds.
 */
package alraTix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.javabdd.BDD;
import net.sf.javabdd.BDDFactory;

public class Synthesize {
	public static void main(String[] args) {
		boolean searchForEnvStrategies = false;
		
		String alphFileName = System.getProperty("alph");
		String formulaFileName = System.getProperty("ltl");
		
		
		if(alphFileName == null || formulaFileName == null){
			System.out.println("usage java -jar Synthesize -Dalph=partitionfile -Dltl=formulafile -Dlimit=k "
					+ "[-Dmethod=cnf]");
			System.exit(1);
		}
		
		int alphaLimit = 1;
		String s = System.getProperty("limit");
		if(s != null){
			alphaLimit = Integer.parseInt(s);
		}
		
		s = System.getProperty("v");
		int verbose = 0;
		if(s != null){
			verbose = Integer.parseInt(s);
		}

		// The default here is 1 (CNF), the opposite of SmvMinimizer. A value starting with
		// "strategy" switches to strategy search.
		int method = 1;
		s = System.getProperty("method");
		if(s != null) {
			if(s.startsWith("strategy")) {
				method = 0;
			}
		}
		
		String globalsFname = null;
		s = System.getProperty("globals");
		if(s != null) {
			globalsFname = s;
		}
		
		// Setting useLily to any value swaps in LilyReader. From here on the reader is used only
		// through AutReader methods.
		AutReader reader = new SpotReader();
		s = System.getProperty("useLily");
		if(s != null) {
			reader = new LilyReader();
		}
		
		System.out.println(formulaFileName + " limit " + alphaLimit);
		
		String negationFileName = "not" + formulaFileName; 

		
		BDDFactory fact = BDDFactory.init("java", 500000, 50000);
		
		// environment and system signals read in and signal name to BDD hashmap: varName2var
		List<List<String>> variableNames = reader.readVariables(alphFileName);
		HashMap<String, BDD> varName2var = reader.makeVariables(variableNames, fact);
		List<BDD> envSignals = reader.makeSignals(variableNames.get(0), varName2var);
		List<BDD> sysSignals = reader.makeSignals(variableNames.get(1), varName2var);
		
		List<String> varnames = new ArrayList<String>(variableNames.get(0));
		varnames.addAll(new ArrayList<String>(variableNames.get(1)));
		
		TGBA tgba = reader.readAutomaton(formulaFileName, varName2var, variableNames, 
				envSignals, sysSignals, varnames, method);

		// Without outputDirectory, the current directory "./" is stored on the automaton.
		s = System.getProperty("outputDirectory");
		String outdir = "./";
		if(s != null) {
			outdir = s;
		}
		tgba.setOutdir(outdir);
		

		if(verbose > 0){
			System.out.println("ltl formula(e) converted to automaton");
		}

		// With SpotReader, method 1 yields a TgbaForCNF, so this cast matches. The process exits
		// with makeCNF's status right after it, so the strategy loop never runs.
		if(method == 1) {
			TgbaForCNF t = (TgbaForCNF) tgba;
			System.exit(t.makeCNF(alphaLimit, verbose));
		}

		TgbaForStrategySearch t = (TgbaForStrategySearch) tgba;

		// A positive return counts as failure: the limit grows by one and synthesis is retried.
		// Zero or less ends the loop. Starting at limit 1, two failures mean attempts at limits 1,
		// 2 and 3. The loop has no upper bound.
		for(int i = 1; true; i++){
			
			int retval = t.synthesize(alphaLimit, verbose);
			if( retval <= 0 ) {
				break;
			}
			System.out.println();
			System.out.println("attempt " + i + " to synthesize strategy for the system failed");
			alphaLimit++;
			System.out.println("increasing search depth to " + alphaLimit);
		}

		if(verbose > 0){
			System.out.println("LTL formula in \"" + formulaFileName + "\" is realizable");
		}
	}
}
