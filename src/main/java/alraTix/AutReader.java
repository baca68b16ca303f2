/*
 * Reads a signal alphabet file and turns it into BDD variables and full-assignment signals for a
 * javabdd factory, and offers small helpers for one-line text files. Callers run readVariables
 * first, then makeVariables on its result to size the factory and bind each name, then makeSignals
 * on each name list using that map. Subclasses then parse an automaton with readAutomaton, using
 * the same map and lists.
 */
package alraTix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.sf.javabdd.BDD;
import net.sf.javabdd.BDDFactory;

public abstract class AutReader {

	/**
	 * Index 0 of the result holds the names after the .inputs token and the last index holds those
	 * after .outputs, split on single spaces; callers treat these as environment names and system
	 * names.
	 */
	public List<List<String>> readVariables(String fname){
		LinkedList<List<String>> vars = new LinkedList<List<String>>();
		
		try {
			BufferedReader in = new BufferedReader(new FileReader(fname));
			String l;
			while ((l=in.readLine()) != null) {
				if (l.startsWith(".inputs")){
					List<String> list = Arrays.asList(l.split(" "));
					list = list.subList(1, list.size());
					// Inputs go to the front so they come before outputs even when the .outputs
					// line appears first in the file.
					vars.addFirst(list);
					continue;
				}
				if (l.startsWith(".outputs")){
					List<String> list = Arrays.asList(l.split(" "));
					list = list.subList(1, list.size());
					vars.addLast(list);
					continue;
				}
			}
			in.close();
		} catch (FileNotFoundException e) {
			// A missing alphabet file ends the process with status 1; any other read error returns
			// whatever lists were collected so far.
			System.err.println("alphabet file not found");
			System.exit(1);
		} catch (IOException e) {
		}
		
		return vars;
	
	}

	
	/**
	 * FileWriter without append truncates the file, so only this line remains in it.
	 */
	public void writeLineToFile(String line, String filename){
		try{
			FileWriter fileWriter = new FileWriter(filename);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
		
			bufferedWriter.write(line + "\n");
			bufferedWriter.close();
		}catch(Exception e){
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * Returns the first line only; the result stays empty if opening fails and is null when the
	 * file has no lines.
	 */
	public String readLineFromFile(String filename){
		String ltlFormula ="";
		try{
			FileReader fileReader = new FileReader(filename);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			
			ltlFormula = bufferedReader.readLine();
			bufferedReader.close();
		}catch(Exception e){

		}
		return ltlFormula;
	}
	
	
	/**
	 * Left-pads with zeros to length n, so "101" with n=5 becomes "00101"; longer strings are
	 * returned unchanged.
	 */
	private String padZeros(String s, int n){
		while (s.length() < n){
			s = new StringBuilder ("0").append(s).toString();
		}
		return s;
	}
	

	
	/**
	 * Variables are numbered in list order, which puts inputs first when the lists come from
	 * readVariables, and the names t and f are bound to the constants true and false.
	 */
	public HashMap<String,BDD> makeVariables(List<List<String>> vars, BDDFactory fact){
		int i = 0;
		HashMap<String, BDD> map = new HashMap<String, BDD>();
		Iterator<List<String>> iterator = vars.iterator();
		
		int numOfVars = 0;
		while (iterator.hasNext()){
			List<String> list = iterator.next();
			numOfVars += list.size();			
		}
		// The factory must be sized to the total name count before ithVar can hand out indices 0
		// to numOfVars-1.
		fact.setVarNum(numOfVars);

		iterator = vars.iterator();
		while (iterator.hasNext()){
			List<String> list = iterator.next();
			for (String varname : list){
				// t and f are reserved for the constant entries added below.
				if (varname.equals("t") || varname.equals("f")){
					System.err.println("do not use variable names t or f!");
					System.exit(1);
				}
				map.put(varname, fact.ithVar(i));
				i++;
			}
		}
		map.put("t", fact.one());
		map.put("f", fact.zero());
		return map;
	}
	
	/**
	 * Builds one conjunction per full assignment of names, in descending binary order, where
	 * character j of the padded string decides names[j]; for names [a,b] the list is a&b, a&!b,
	 * !a&b, !a&!b. With no names the single entry is true.
	 */
	public List<BDD> makeSignals(List<String> names, HashMap<String,BDD> varName2var){
		int n = names.size();
		BDD FALSE = varName2var.get("f");
		List<BDD> signals = new LinkedList<BDD>();
		int h = (int) Math.pow(2,n);
		for (int i=h-1; i >= 0; i--){
			BDD r = varName2var.get("t");
			String choices = Integer.toBinaryString(i);
			choices = padZeros(choices,n);
			for (int j=0; j < n; j++){
				BDD var = varName2var.get(names.get(j));
				if (choices.charAt(j) == '1') {
					r = r.and(var);
				} else {
					r = r.and(var.not());
				}
			}
			signals.add(r);
		}
		return signals;
	}

	/**
	 * Subclasses build a TGBA from the formula file, using the variable map and signal lists
	 * produced by the methods above.
	 */
	public abstract TGBA readAutomaton(String formulaFilename, HashMap<String, BDD> varName2var, List<List<String>> variableNames, List<BDD> envSignals, List<BDD> sysSignals, List<String> varnames, int type);

}
