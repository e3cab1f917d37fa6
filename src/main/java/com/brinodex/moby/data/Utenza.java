/*
 * Represents one person served, with school, class, balance and a list of tariffs, plus flags for
 * tariff selection. Instances sort by type, then surname, then first name.
 */
package com.brinodex.moby.data;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("serial")
public class Utenza implements Comparable<Utenza>{

	public int id = 0;
	public String tipo = "";
	public String nome = "";
	public String cognome = "";
	public int classe = 0;
	public String classeInfo = "";
	public Date dataNascita = null;
	public int scuola = 0;
	public String scuolaInfo = "";
	public double saldo = 0;
	public int statoPlan = -1;
	public boolean selectedFromAlert = false;

	public List<Tariffa> lsTariffa = new LinkedList<Tariffa>();
	public int seq = 0;	// sequence

	public Utenza() {
	}

	public Utenza(String nome, String cognome) {
		this.nome = nome;
		this.cognome = cognome;
	}

	@Override
	public String toString() {
		// Tab-separated values, with saldo printed as a double.
		return nome + "\t" + cognome + "\t" + scuolaInfo + "\t" + classeInfo + "\t" + saldo;
	}

	/**
	 * @return true se la tariffa e' stata selezionata dall'alert
	 */
	public boolean hasSelectedTariffaFromAlert() {
		return selectedFromAlert;
	}
	/**
	 * @return true se almeno una tariffa di lsTariffa e' selezionata
	 */
	public boolean hasSelectedTariffa() {
		// Stops at the first selected tariff; an empty list gives false.
		for(Tariffa tf : lsTariffa){
			if(tf.selected){
				return true;
			}
		}
		return false;
	}
	


	@Override
	public int compareTo(Utenza u) {
		
		int ris = 0;
		
		// Plain String.compareTo, so the order is case-sensitive and "Z" sorts before "a". Ties
		// fall through to surname, then first name.
		ris = tipo.compareTo(u.tipo);
		
		if(ris == 0){
			ris = cognome.compareTo(u.cognome);
		}
		if(ris == 0){
			ris = nome.compareTo(u.nome);
		}
		return ris;
	}

}
