/*
 * Command-line entry point that reads settings from system properties and builds BDD variables and
 * signals from the alphabet file. It then has SpotReader produce a TgbaForSMT and writes that
 * automaton's formula for the requested model size to a .smt file.
 */
package alraTix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.javabdd.BDD;
import net.sf.javabdd.BDDFactory;

public class SMTSynthesis {

	public static void main(String[] args){
		String alphFileName = System.getProperty("alph");
		String formulaFileName = System.getProperty("ltl");
		String globalsFname = null;
		String s = System.getProperty("modelSize");
		// modelSize defaults to 1 and is passed on to makeFormula.
		int programSize = 1;
		if (s != null){
			programSize = Integer.parseInt(s);
		}
		s = System.getProperty("v");
		int verbose = 0;
		if (s != null){
			verbose = Integer.parseInt(s);
		}
		s = System.getProperty("globals");
		if (s != null) {
			globalsFname = s;
		}
		
		SpotReader reader = new SpotReader();
		// Uses javabdd's pure-Java backend with 500000 initial nodes and a 50000-entry cache.
		BDDFactory fact = BDDFactory.init("java",500000,50000);
		List<List<String>> variableNames = reader.readVariables(alphFileName);
		HashMap<String,BDD> varName2var = reader.makeVariables(variableNames, fact);
		BDD gNot = reader.readGlobals(globalsFname, varName2var);
		System.out.println("globals " + gNot);
		List<BDD> envSignals = reader.makeSignals(variableNames.get(0), varName2var);
		List<BDD> sysSignals = reader.makeSignals(variableNames.get(1), varName2var);
		
		System.out.println(sysSignals.size());
		// Input names come before output names, the same order makeVariables used for the variable
		// indices.
		List<String> varnames = new ArrayList<String>(variableNames.get(0));
		varnames.addAll(new ArrayList<String>(variableNames.get(1)));
		TgbaForSMT tgba = reader.readForSMT(formulaFileName, varName2var, variableNames, envSignals, sysSignals, varnames);
		// The output name replaces the last three characters of the formula file name with smt, so
		// spec.ltl becomes spec.smt.
		tgba.makeFormula(programSize,formulaFileName.substring(0,formulaFileName.length() - 3) + "smt");
	}
}
