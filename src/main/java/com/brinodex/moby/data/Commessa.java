/*
 * Plain record for a contract id, description and structure number.
 */
package com.brinodex.moby.data;

public class Commessa {
	
	public int id = 0;
	public String info = "";
	public int struttura = 0;

}
