/*
 * Describes one tariff with its amount, type, meal number and selection flags. pastoSelected
 * starts at NORMALE and tells which special meal variant is chosen. Tariffs sort by meal number
 * through compareTo.
 */
package com.brinodex.moby.data;

@SuppressWarnings("serial")
public class Tariffa implements Comparable<Tariffa> {

	public static int SPECIAL_PASTO_ID = 6;
	
	public static enum SPECIAL_PASTO{NORMALE, INBIANCO, ALTERNATIVO};
	
	public SPECIAL_PASTO pastoSelected = SPECIAL_PASTO.NORMALE;
	
	public int id;
	public double importo;
	public int tipologia;
	public String info;
	public int pasto;
	public boolean selected;
	
	public Tariffa(int id, double importo, int tipologia, String info, int pasto){
		this.id = id;
		this.importo = importo;
		this.tipologia = tipologia;
		this.info = info;
		this.pasto = pasto;
		// New tariffs start unselected; Utenza.hasSelectedTariffa reads this flag.
		this.selected = false;
	}
	
	@Override
	public String toString(){
		return "id="+id+", importo="+importo+", tipologia="+tipologia+"pasto="+pasto+", info="+info;
	}

	/**
	 * @return true se e' selezionato il pasto alternativo
	 */
	public boolean isPastoAlternativo() {
		return pastoSelected == SPECIAL_PASTO.ALTERNATIVO;
	}


	/**
	 * @return true se e' selezionato il pasto in bianco
	 */
	public boolean isPastoInbianco() {
		return pastoSelected == SPECIAL_PASTO.INBIANCO;
	}

	@Override
	public int compareTo(Tariffa t) {
		
		// Sorts ascending by pasto, but the sign flips when either side has pasto 1. For example,
		// pasto 1 against pasto 3 gives -1, flipped to 1, so the tariff with pasto 1 comes after
		// the other.
		int ris = 0;
		if(pasto < t.pasto)			ris = -1;
		else if(pasto == t.pasto)	ris = 0;
		else						ris = 1;
		
		// il pasto 1 inverte l'ordinamento
		if(pasto == 1 || t.pasto == 1){
			ris *= -1;
		}
		
		return ris;
	}
	
	
}
