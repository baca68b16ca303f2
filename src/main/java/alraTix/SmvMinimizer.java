/*
 * Command-line entry point that reads the signal partition file and the formula file from system
 * properties. It builds one BDD variable per signal, has SpotReader turn the formula into an
 * automaton, and passes that automaton to smv2automaton under a file name derived from the formula
 * file. The factory must exist before the variables are made, and the variables must exist before
 * the automaton is read, because every guard is built from them.
 */
package alraTix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.javabdd.BDD;
import net.sf.javabdd.BDDFactory;

public class SmvMinimizer {
	public static void main(String[] args) {
		boolean searchForEnvStrategies = false;
		
		String alphFileName = System.getProperty("alph");
		String formulaFileName = System.getProperty("ltl");
		
				
		// Both alph and ltl are required; if either is missing, the usage text is printed and the
		// process exits with status 1.
		if(alphFileName == null || formulaFileName == null){
			System.out.println("usage java -jar SmvMinimize -Dalph=partitionfile -Dltl=formulafile -Dlimit=k "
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

		// Method 0 builds a TgbaForStrategySearch. Any value starting with "cnf" selects 1, which
		// SpotReader turns into a TgbaForCNF.
		int method = 0;
		s = System.getProperty("method");
		if(s != null) {
			if(s.startsWith("cnf")) {
				method = 1;
			}
		}
		
		String globalsFname = null;
		s = System.getProperty("globals");
		if(s != null) {
			globalsFname = s;
		}
		
		System.out.println(formulaFileName + " limit " + alphaLimit);

		SpotReader reader = new SpotReader();
		
		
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

		// The model is read from the outputDirectory that Synthesize wrote it to.
		String path = System.getProperty("outputDirectory", "/lhome/user/synth/");
		// Drops the last three characters of the formula name and appends "smv", so "spec.ltl"
		// becomes "spec.smv" under that directory.
		tgba.smv2automaton(path + formulaFileName.substring(0, formulaFileName.length() - 3) + "smv");

	}
}
