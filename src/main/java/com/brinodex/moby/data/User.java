/*
 * Holds the logged-in user's credentials, the related application, contract and period records,
 * sync counters and language. Helpers derive a network letter, the account's enabled state and a
 * Locale.
 */
package com.brinodex.moby.data;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

public class User {

	public String societa = "";
	public String user = "";
	public String pwd = "";
	public Applicazione applicazione = new Applicazione();
	public Commessa commessa = new Commessa();
	public Periodo periodo = new Periodo();
	
	// Informazioni di controllo
	public Timestamp MLLastSync = null;
	public long MLlogSend = 0;
	public long MLlagCurrent = 0;
	public String MLUser = "";
	public String MLGsmRas = "";

	public Timestamp dataDisattivazione = null;
	public String dataGma = "";

	public int terminale = 0;
	public int tariffa = 81;

	public Date data = null;

	public String lingua = "IT";

	public int privilegi = 0;

	public User() {
		super();
		// The company always starts as "1", overriding the empty default.
		this.societa = "1";
	}

	public String getGsmSigla() {
		// The match ignores case: any MLGsmRas containing "tim" in any case gives "T". Everything
		// else, including the empty default, gives "V".
		return MLGsmRas.toUpperCase().indexOf("TIM") != -1 ? "T" : "V";
	}

	public boolean isEnabled() {
		// Enabled when there is no deactivation time, or when that time is now or later; a past
		// timestamp disables the account.
		return dataDisattivazione == null || !dataDisattivazione.before(new Date());
	}

	@Override
	public String toString() {
		return "user:" + user + " pwd:" + pwd;
	}

	public Locale getLocale() {
		// Codes must be uppercase: "de" or an empty string falls back to Italian.
		if (lingua.equals("DE"))
			return Locale.GERMANY;
		else if (lingua.equals("EN"))
			return Locale.ENGLISH;
		else
			return Locale.ITALIAN;
	}

}
