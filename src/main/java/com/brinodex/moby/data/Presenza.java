/*
 * Records one person's attendance together with a map of meal flags keyed by meal type. The
 * no-argument constructor gives a blank Utenza, an absent status and three keys, all false. The
 * two-argument constructor adds COLAZIONE and MERENDA, so its map has five keys.
 */
package com.brinodex.moby.data;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("serial")
public class Presenza {
	
	
	private Utenza utenza;
	
	// TRUE: presente
	// FALSE: assente
	private boolean presente;
	
	// key: ALTERVATIVO, NORMALE, IN_BIANCO (COLAZIONE, MERENDA con l'utenza)
	// value: TRUE, FALSE
	private Map<String, Boolean> pasti = new HashMap<String, Boolean>(){
		{
			put("ALTERVATIVO",false);
			put("NORMALE",false);
			put("IN_BIANCO",false);
		}
	};
	
	public Presenza(){		
		utenza = new Utenza();
	}

	public Presenza(Utenza utenza, boolean presente) {
		super();
		this.utenza = utenza;
		this.presente = presente;
		this.pasti.put("COLAZIONE", false);
		this.pasti.put("MERENDA", false);
	}

	public Utenza getUtenza() {
		return utenza;
	}

	public boolean isPresente() {
		return presente;
	}

	public void setPresente(boolean presente) {
		this.presente = presente;
	}

}
