/*
 * Holds booking totals for one turn, school, class and meal as public fields. The constructor's
 * argument order differs from the field names: totale fills tot_presenze, tot_special fills
 * tot_personalizzati and tot_inbianco fills tot_inBianco, so callers must pass counts in parameter
 * order.
 */
package com.brinodex.moby.data;

public class RiepilogoPrenotazioni {

	public int turno;

	public int tot_presenze;
	public int tot_alunni;
	public int tot_personalizzati;
	public int tot_insegnanti;
	public int tot_alternativo;
	public int tot_inBianco;
	public int tot_normali;

	public String scuola;
	public String classe;
	public String pasto;

	public RiepilogoPrenotazioni(int turno, int totale, int tot_alunni, int tot_insegnanti,
			int tot_normali, int tot_special, int tot_inbianco, int tot_alternativo,
			String scuola, String classe, String pasto) {
		
		this.turno = turno;
		this.tot_alunni = tot_alunni;
		this.tot_inBianco = tot_inbianco;
		this.tot_insegnanti = tot_insegnanti;
		this.tot_normali = tot_normali;
		this.tot_personalizzati = tot_special;
		this.tot_presenze = totale;
		this.tot_alternativo = tot_alternativo;
		this.scuola = scuola;
		this.classe = classe;
		this.pasto = pasto;
	}
}
