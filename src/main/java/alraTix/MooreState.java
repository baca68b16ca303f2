/*
 * Pairs an ID with an output BDD and a map from successor IDs to edge BDDs. Equality and hashing
 * use the ID only, and output and successors stay null until their setters run.
 */
package alraTix;

import java.util.HashMap;

import net.sf.javabdd.BDD;

public class MooreState {
	
	public int hashCode(){
		return id.hashCode();
	}
	
	public boolean equals(Object o){
		MooreState other = (MooreState)o;
		return id.equals(other.getID());
	}
	
	public ID getID(){
		return id;
	}
	
	public String toString(){
		return id.toString();
	}
	
	public MooreState(ID id) {
		this.id = id;
	}

	public void setOutput(BDD out) {
		output = out;
	}
	
	private BDD output;
	private ID id;
	private HashMap<ID,BDD> successors;

	public void setSuccessors(HashMap<ID,BDD> succes) {
		successors = succes;
	}

	public BDD getOutput() {
		return output;
	}

	public HashMap<ID, BDD> getTransitions() {
		return successors;
	}
}
