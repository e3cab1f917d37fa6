/*
 * Static data-access layer over one embedded database connection from the ultralitejni12 library,
 * which the app calls for login, the school and class tree, pupil and tariff lists, saving the
 * day's canteen attendance, search, summaries and sync. connect must run first. It stores the
 * Context and opens the local database file, or creates it and loads its schema, and every other
 * method reads the static conn and ctx it sets. validateLogin asks a remote HTTPS service while
 * the user table is empty and keeps the returned token and sync user in static fields, which
 * getUser and syncronize read later; otherwise it checks local credentials and applies the bundled
 * upgrade script once per remote id and app version. Most queries take the selected day from
 * MainActivity.getCalendar() and company and contract values from MainActivity.user, log and
 * swallow ULjException, and return empty or default results on failure.
 */
package com.brinodex.moby.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.ianywhere.ultralitejni12.ConfigFileAndroid;
import com.ianywhere.ultralitejni12.Connection;
import com.ianywhere.ultralitejni12.DatabaseManager;
import com.ianywhere.ultralitejni12.PreparedStatement;
import com.ianywhere.ultralitejni12.ResultSet;
import com.ianywhere.ultralitejni12.SyncObserver;
import com.ianywhere.ultralitejni12.SyncParms;
import com.ianywhere.ultralitejni12.SyncResult;
import com.ianywhere.ultralitejni12.ULjException;
import com.brinodex.moby.MainActivity;
import com.brinodex.moby.R;
import com.brinodex.moby.SearchActivity;
import com.brinodex.moby.data.Commessa;
import com.brinodex.moby.data.Periodo;
import com.brinodex.moby.data.Presenza;
import com.brinodex.moby.data.RiepilogoPrenotazioni;
import com.brinodex.moby.data.Scuola;
import com.brinodex.moby.data.Tariffa;
import com.brinodex.moby.data.User;
import com.brinodex.moby.data.Utenza;
import com.brinodex.moby.util.Tree;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Database {
	static final String TAG = Database.class.getSimpleName();
	/**
	 * Set only by connect; every method that opens raw resources, private files or string
	 * resources depends on connect having run first.
	 */
	private static Context ctx;
	/**
	 * Single connection shared by all methods; it is assigned only in connect, either by opening
	 * the existing file or by creating a new one.
	 */
	static Connection conn;
	static ConfigFileAndroid config;
	/**
	 * Read from the ml_remote_id database property in connect, and again after a sync that
	 * received rows; sent to the auth service and used as part of the TCRM_RELEASE key.
	 */
	static String remoteID = "";
	static String databaseID = "";
	/**
	 * Package version name filled in by connect; validateLogin compares it with TCRM_RELEASE to
	 * decide whether the upgrade script must run.
	 */
	public static String appVersionName = "";
	/**
	 * Result slot of validateLogin, written by its worker thread or by the local check; null
	 * together with bValid true means the login succeeded.
	 */
	static Exception exception;
	static boolean bValid = false;
	static boolean setupInProgress = false; // TRUE se primo caricamento dati
											// MobilSync ancora da effettuare !
	static String mlUserByToken = "";
	/**
	 * Credentials that passed the CHECK call, kept so syncronize can send CONFIRMED with them
	 * after a sync that received data; they stay empty until such a login.
	 */
	static String token ="";
	static String tokenPwd="";

	/**
	 * Copies the bundled upgrade script from the raw resources into the app's private files, then
	 * runs it as a schema change on conn. It returns false instead of throwing when the schema
	 * statement fails, but closing the statement may still throw ULjException.
	 */
	public static boolean applyDatabase() throws ULjException {
		PreparedStatement ps = null;
		Log.i(TAG, "Apply sql script to database.");
		try{
			// The script is streamed in 4096-byte chunks, so it is never loaded whole into memory;
			// openFileOutput in MODE_PRIVATE overwrites any earlier copy.
			try (InputStream is = ctx.getResources().openRawResource(R.raw.upgrade);
					FileOutputStream os = ctx.openFileOutput("upgrade.sql",
						Context.MODE_PRIVATE)) {
				byte buff[] = new byte[4096];
				int n;
				while ((n = is.read(buff)) >= 0) {
					os.write(buff, 0, n);
				}
				os.close();
			} catch (Exception ex) {
				Log.e(TAG + ".connect", "ERRORE copia file del db " + ex.getMessage());
			}
			String scriptFile = ctx.getFilesDir().getPath() + File.separator
					+ "upgrade.sql";
			Log.i(TAG, scriptFile);
			// The absolute path of the copied file goes into the statement text because the schema
			// command reads the script from disk itself.
			ps = conn.prepareStatement("alter database schema  from file '"
					+ scriptFile + "'");
			ps.execute();
			Log.i(TAG, "Alter database Ok !");
			return true;
		}catch(Exception ex){
			Log.e(TAG, ex.getMessage());
			return false;
		}finally {
			if (ps != null) ps.close();
		}
	}

	/**
	 * Opens the database file database.udb in the app's files directory as user dba. If opening
	 * throws, it creates the file and loads its schema instead. In both cases it reads the remote
	 * and global database ids, then records the app version name.
	 */
	public static void connect(Context ct) throws ULjException {
		ctx = ct;

		try { 
			config = DatabaseManager.createConfigurationFileAndroid(ctx
					.getFilesDir().getPath()
					+ File.separator
					+ "database.udb", ctx.getApplicationContext());
			config.setUserName("dba");
			config.setPassword("<DB_PASSWORD>");
			conn = DatabaseManager.connect(config);
			Log.i(TAG + ".connect", "Found db");
			remoteID = conn.getDatabaseProperty("ml_remote_id");
			databaseID = conn.getDatabaseProperty("global_database_id");
		} catch (ULjException e) {
			// Creation is attempted only if the configuration object exists; if building it threw,
			// nothing is created and conn keeps its previous value.
			if (config != null) {
				try {
					config.setCreationString("obfuscate=1;collation=UTF8BIN");
					conn = DatabaseManager.createDatabase(config);
					applyDatabase();
					remoteID = conn.getDatabaseProperty("ml_remote_id");
					databaseID = conn.getDatabaseProperty("global_database_id");
					setupInProgress = true;
				} catch (Exception exfile) {
					Log.e(TAG + ".connect", "ERRORE in inizializzazione del db " + exfile.getMessage());
				}
			}
		}
		
		try {
			// A missing package name only logs, leaving appVersionName at its previous value,
			// which is empty on the first call.
			appVersionName = ct.getPackageManager().getPackageInfo(
					ct.getPackageName(), 0).versionName;
			Log.i(TAG + ".appVersionName:", appVersionName);
		} catch (PackageManager.NameNotFoundException e1) {
			Log.e(TAG, e1.getLocalizedMessage());
		}
	}

	/**
	 * Decides setup mode from the data rather than from the flag set by connect: zero rows in
	 * TCRP_UTENTI_APPLICAZIONI means setup. A failing query is swallowed and leaves the count at
	 * 0, so an error also reports setup mode, and the static flag is overwritten either way.
	 */
	public static boolean isSetupInProgress() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int i = 0;
		try {
			ps = conn.prepareStatement("select count(*) from TCRP_UTENTI_APPLICAZIONI");
			rs = ps.executeQuery();
			if (rs.next()) {
				i = rs.getInt(1); 
			}
		}catch (Exception e) {
		}finally{
			try{
				if( rs != null )rs.close();
			}catch (ULjException e) {}
			try{
				if( ps != null )ps.close();
			}catch (ULjException e) {}
		}
		setupInProgress = ( i == 0 )? true : false;
		return setupInProgress;
	}
	/**
	 * Sends one GET to the auth service with the operation, the token and password, and the two
	 * database ids as query parameters, over TLS pinned to the bundled CA certificate. It returns
	 * the body lines joined without separators, or an empty string when anything fails.
	 */
	private static String makeHttpCall(String username, String pwd, String op) {
		String url = "https://auth-server.example:8995/mobileAuth";
		BufferedReader in = null;
		DataOutputStream wr = null;
		StringBuffer response = new StringBuffer();
		try {
				url = url + "?OP=" + op;
				url = url + "&TOKEN=" + username;
				url = url + "&PWD=" + pwd;
				url = url + "&DATABASEID=" + databaseID;
				url = url + "&REMOTEID=" + remoteID;
				
				// Parses the bundled X.509 certificate; the stream is closed in finally even if
				// parsing throws.
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
	            InputStream caInput = ctx.getResources().openRawResource(R.raw.multiutilitycard_it);
	            Certificate ca;
	            try {
	                ca = cf.generateCertificate(caInput);
	                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
	            } finally {
	                caInput.close();
	            }
				
	            //KeyStore
	            String keyStoreType = KeyStore.getDefaultType();
	            // Starts from an empty key store holding only this CA, so server chains that do
	            // not lead to it are rejected by the trust manager built from it.
	            KeyStore  keyStore = KeyStore.getInstance(keyStoreType);
	            keyStore.load(null, null);
	            keyStore.setCertificateEntry("ca", ca);	            
	            final String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
	            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
	            tmf.init(keyStore);
	            
	            // delegates to the trust manager built on the bundled CA certificate
	            final X509TrustManager origTrustmanager = (X509TrustManager)tmf.getTrustManagers()[0];
	            // Wrapper that passes every check straight to the trust manager built above; the
	            // array holds exactly that one entry.
	            TrustManager[] wrappedTrustManagers = new TrustManager[]{
	                new X509TrustManager() {
	                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
	                        return origTrustmanager.getAcceptedIssuers();
	                    }

	                    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
	                        origTrustmanager.checkClientTrusted(certs, authType);
	                    }

	                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
	                        origTrustmanager.checkServerTrusted(certs, authType);
	                    }
	                }
	            };
	            
	            // SSLContext
	            SSLContext context = SSLContext.getInstance("TLS");
	            // The TLS context is given only the wrapped trust manager, and it is applied to
	            // this one connection below rather than globally.
	            context.init(null, wrappedTrustManagers, null);

	            // HostnameVerifier
	            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
	                @Override
	                public boolean verify(String hostname, SSLSession session) {
	                    return HttpsURLConnection.getDefaultHostnameVerifier().verify("auth-server.example", session);
	                }
	            };

				URL obj = new URL(url);
				HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
				
				SSLSocketFactory sslSocketFactory = context.getSocketFactory();
				con.setSSLSocketFactory(sslSocketFactory);
				
				con.setRequestMethod("GET");

				// add request header
				con.setRequestProperty("User-Agent", "Mozilla/5.0");
				con.setHostnameVerifier(hostnameVerifier);
				// The status code is only printed. For error statuses getInputStream throws
				// IOException, which the catch below turns into an empty response.
				int responseCode = con.getResponseCode();
				System.out.println("\nSending 'GET' request to URL : " + obj.getProtocol() + "://" + obj.getAuthority() + obj.getPath());
				System.out.println("Response Code : " + responseCode);

				in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String inputLine;
				response = new StringBuffer();

				// readLine drops line breaks, so a multi-line body comes back as a single string.
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();

				//print result
				Log.i(TAG, "Auth Response:" + response.toString());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally{
			try {
				if( wr != null ) wr.close ();
				if( in != null ) in.close ();
			} catch (Exception e) {				}
		}
		return response.toString();
	}	
	


	/**
	 * Checks a login and returns null on success or an Exception describing the failure. In setup
	 * mode it asks the remote service; otherwise it checks the local table and then makes sure the
	 * upgrade script has run for the current app version.
	 */
	public static Exception validateLogin(final String username, final String pwd,final String op) {
		
		// Both result fields are static, so they are reset on every call before either branch can
		// set them.
		bValid = false;
		exception= null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (isSetupInProgress()){

				// The remote call runs on a separate thread, and join below makes the method wait
				// for it, so the shared fields are final before the finally block reads them.
				Thread thread = new Thread(){
					@Override
					public void run() {
						String response = makeHttpCall(username, pwd, op);
						// The response must contain OK_AUTHENTICATION and split on ':' into
						// exactly three parts. For example "OK_AUTHENTICATION:abc:ml7" with
						// username "abc" accepts the login and sets mlUserByToken to "ml7".
						if( op.equalsIgnoreCase("CHECK")){
							if( response.toString().indexOf("OK_AUTHENTICATION") >= 0 ){
								String[] items = response.toString().split(":");
								// A response with some other number of parts sets neither bValid
								// nor exception, so the finally block reports "No Login!".
								if( items.length == 3 ){
									if (username.equalsIgnoreCase(items[1])){
										bValid = true;
										mlUserByToken = items[2];
										Database.token = username;
										Database.tokenPwd = pwd;
										Log.i(TAG, "Mluser " + mlUserByToken);
									} else {
										exception = new Exception ("Token indefinito ! Impossibile proseguire.");
									}
								}
							} else {
								exception = new Exception ("Token non autorizzato ! Impossibile proseguire.");
							}
						} else if( op.equalsIgnoreCase("CONFIRMED")){
						}
					};
				};
				thread.start();
				try {
					thread.join();
				} catch (InterruptedException e) {
					
				}
				
			} else {
				// Outside setup mode a row matching both nickname and password is the only thing
				// that sets bValid; a mismatch still goes on to the release check below.
				String sql = "select COMMESSA from TCRP_UTENTI_APPLICAZIONI	"
						+ "where NICKNAME = ? AND PWD = ?";
				ps = conn.prepareStatement(sql);
				ps.set(1, username);
				ps.set(2, pwd);
				rs = ps.executeQuery();
				if (rs.next()) {
					bValid = true;
				}
				rs.close();
				ps.close();
				// A TCRM_RELEASE row for this remote id, version name and type APP means the
				// upgrade script has already run for this version.
				ps = conn.prepareStatement("select * from TCRM_RELEASE where REMOTE_ID = ? and RELEASE = ? and TIPO = ?");
				ps.set(1,remoteID); 
				ps.set(2,appVersionName); 
				ps.set(3,"APP");
				rs = ps.executeQuery();
				// No row found, so the same copy-and-alter steps as applyDatabase run inline, but
				// here any failure of the schema statement propagates to the ULjException catch.
				if (!rs.next()) {
					rs.close();
					ps.close();
					Log.i(TAG, "Apply release " + appVersionName);
					try (InputStream is = ctx.getResources().openRawResource(R.raw.upgrade);
							FileOutputStream os = ctx.openFileOutput("upgrade.sql",
								Context.MODE_PRIVATE)) {
						byte buff[] = new byte[4096];
						int n;
						while ((n = is.read(buff)) >= 0) {
							os.write(buff, 0, n);
						}
						os.close();
					} catch (Exception ex) {
	
					}
					String scriptFile = ctx.getFilesDir().getPath() + File.separator
							+ "upgrade.sql";
					Log.i(TAG, scriptFile);
					ps = conn.prepareStatement("alter database schema  from file '"
							+ scriptFile + "'");
					ps.execute();
					ps.close();
					Log.i(TAG, "Alter database Ok !");
					// Records the version with the current database date and the logging-in user;
					// commit and checkpoint make the record durable, so the script is not applied
					// again for this version.
					ps = conn.prepareStatement("insert into TCRM_RELEASE values (?,?,?,getdate(),?)");
					ps.set(1,remoteID); 
					ps.set(2,appVersionName); 
					ps.set(3,"APP");
					ps.set(4,username);
					ps.execute();
					ps.close();
					conn.commit(); 
					conn.checkpoint();
					Log.i(TAG, "Inserted release " + appVersionName + " and checkpointed !");
				}else{
					rs.close();
					ps.close();
				}
			}
		} catch (ULjException e) {
			exception = e;
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}finally{
			// Any path that neither validated nor set a specific error, including the unhandled
			// response formats, ends as a generic "No Login!" exception.
			if( !bValid && exception == null){
				exception = new Exception("No Login!");
			}
		}
		return exception;
	}

	/**
	 * Loads the logged-in user's contract, open period and terminal for the given company, or only
	 * the sync user name while setup mode is active. Returns null when a query fails.
	 */
	public static User getUser(String username, String societa) {
		User u = new User();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			if ( isSetupInProgress() ){
				u.MLUser = mlUserByToken;
			} else {
				// Joins the user with its application, terminal, contract and contract periods,
				// and keeps only periods with APERTO = 'S'.
				String sql = "select U.COMMESSA,C.DESCRIZIONE as U_DESCRIZIONE,"
					+ "STRUTTURA,MLSYNC_RAS,JAVA_CLASS,VERSION,DISABLED,PERIODO,PERIODO_DAL,PERIODO_AL,P.DESCRIZIONE as P_DESCRIZIONE,U.TERMINALE, convert(date, getdate(),112),MLSYNC_ULTIMA, MLSYNC_USER "
					+ "from TCRP_UTENTI_APPLICAZIONI U,"
					+ "TCRP_APPLICAZIONI A,TCRP_TERMINALI T,TCRP_COMMESSE C,"
					+ "TCRP_COMMESSE_PERIODI P " + " where U.SOCIETA = ? and NICKNAME = ? "
					+ "and A.SOCIETA = U.SOCIETA and A.ID = APPLICAZIONE "
					+ "and T.SOCIETA = U.SOCIETA and T.ID = TERMINALE  "
					+ "and C.SOCIETA = U.SOCIETA and C.ID = U.COMMESSA "
					+ "and P.SOCIETA = U.SOCIETA and P.COMMESSA = U.COMMESSA "
					+ "and APERTO = 'S'";
	
				ps = conn.prepareStatement(sql);
				ps.set(1, societa );
				ps.set(2, username );
				rs = ps.executeQuery();
				// Every matching row overwrites the same User, so with several open periods the
				// last row wins; with no rows the User keeps its default fields and user stays
				// unset.
				while (rs.next()) {
					u.user = username;
					u.societa = societa;
					u.commessa = new Commessa();
					u.commessa.id = rs.getInt("COMMESSA");
					u.commessa.info = rs.getString("U_DESCRIZIONE");
					u.commessa.struttura = rs.getInt("STRUTTURA");
					u.periodo = new Periodo();
					u.periodo.id = rs.getInt("PERIODO");
					u.periodo.valDal = rs.getDate("PERIODO_DAL");
					u.periodo.valAl = rs.getDate("PERIODO_AL");
					u.periodo.info = rs.getString("P_DESCRIZIONE");
					u.terminale = rs.getInt("TERMINALE");
					u.MLUser = rs.getString("MLSYNC_USER");
				}
				conn.commit();
				rs.close();
				ps.close();
			}
		} catch (ULjException e) {
			u = null;
			Log.e(TAG, e.getMessage());
			Log.e(TAG, "Failed getting user details");
		}
		return u;
	}

	/**
	 * The only instance method here; it needs an object even though it only uses the static
	 * connection, and it swallows every failure.
	 */
	public void checkpoint() {
		try {
			conn.checkpoint();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Returns the database's current date truncated to midnight local time; if the query fails,
	 * the device's current time is truncated instead. Milliseconds are not cleared.
	 */
	public static Date getDate() {
		Date date = new Date();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT getdate() as DATA ";
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			rs.next();
			date = rs.getDate("DATA");
			conn.commit();
			rs.close();
			ps.close();
		} catch (ULjException e) {
			Log.e(TAG, e.getMessage());
			Log.e(TAG, "can not get date from db");

		}
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		return date;
	}

	/**
	 * Builds the navigation tree for the user's contract and structure. The root comes from
	 * TCRP_COMMESSE_STRUTTURE and its children are loaded recursively from level 1.
	 */
	public static Tree getRootTree(User u) {
		Tree root = new Tree("", 0, 0);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select distinct S.DESCRIZIONE , T.ID from TCRP_COMMESSE_STRUTTURE T " +
						 " join TCRP_COMMESSE S on (T.COMMESSA = S.ID AND T.STRUTTURA = S.STRUTTURA AND T.SOCIETA = S.SOCIETA) " +
						 " where T.SOCIETA=? AND T.COMMESSA=? AND T.STRUTTURA=? ";
			ps = conn.prepareStatement(sql);
			ps.set(1, u.societa);
			ps.set(2, u.commessa.id);
			ps.set(3, u.commessa.struttura);
			rs = ps.executeQuery();
			// If several rows match, the last one becomes the root; with none, the empty
			// placeholder root with id 0 is kept and children are still added under it.
			while (rs.next()) {
				root = new Tree(rs.getString("DESCRIZIONE"), rs.getInt("ID"), 0);
			}
			addChilds(u, root, 1);
			conn.commit();
			rs.close();
			ps.close();
			Log.i(TAG, "Got Tree");
		} catch (ULjException e) {
			Log.e(TAG, e.getMessage());
			Log.e(TAG, "Error while retrieving the tree");
		}
		return root;
	}

	/**
	 * Recursive loader: queries the nodes of one level that the user is enabled for, adds
	 * qualifying ones under parent, and recurses with livello + 1. Each call commits and closes
	 * its own statement.
	 */
	private static void addChilds(User u, Tree parent, int livello)
			throws ULjException {
		PreparedStatement ps;
		// The level-1 query has no parent filter and is limited to the user's rows for this
		// contract; CLASSE_SALVATA is a constant 0 there, so top nodes never start marked.
		if (livello == 1) {
			String sql = " SELECT T.STRUTTURA, T.ID, T.LIVELLO, W.PARADCDESCRIZIONE, "
					+ "T.PADRE,0 as CLASSE_SALVATA "
					+ "FROM TCRP_STRUTTURE_DETTAGLIO T "
					+ "join TCRM_PARAMETRI_DESC W ON (W.PARADCCODICE=T.DECODIFICA AND W.PARADCSOCE=T.SOCIETA and W.PARADCTABELLA = 'TCRP' ) "
					+ "join TCRP_UTENTI_SCUOLE U on "
					+ "(U.SOCIETA=T.SOCIETA AND U.COMMESSA=? AND U.LIVELLO=T.LIVELLO AND U.CODICE=T.ID AND U.ENABLED=1) "
					+ "WHERE T.SOCIETA=? AND T.LIVELLO=? and W.PARADCLINGUA=? AND U.UTENTE=?";

			ps = conn.prepareStatement(sql);
			ps.set(1, u.commessa.id);
			ps.set(2, u.societa);
			ps.set(3, livello);
			ps.set(4, ctx.getString(R.string.language));
			ps.set(5, u.user);
		} else {
			// Deeper levels select the parent's children and count, per node, the attendance rows
			// on the selected day (CLASSE_SALVATA) and the tariff enrolments valid today
			// (NUM_ALUNNI).
			String sql = "SELECT T.STRUTTURA, T.ID as ID, T.LIVELLO, S.PARADCDESCRIZIONE, "
					+ "T.PADRE,coalesce((select count(*) "
					+ "from TCRP_PRESENZE where SOCIETA = T.SOCIETA and DATA = ? and "
					+ "STRUTTURA= T.STRUTTURA and LIVELLO = T.LIVELLO and CODICE = T.ID),0) as CLASSE_SALVATA , "
					+ "coalesce((select count(*) from TCRP_UTENZE_TARIFFE "
					+ "where SOCIETA = T.SOCIETA and getdate() between DAL and AL "
					+ "and STRUTTURA= T.STRUTTURA and LIVELLO = T.LIVELLO and CODICE = T.ID),0) as NUM_ALUNNI "
					+ "FROM TCRP_STRUTTURE_DETTAGLIO T join TCRM_PARAMETRI_DESC S "
					+ "ON (S.PARADCCODICE=T.DECODIFICA AND S.PARADCSOCE=T.SOCIETA and S.PARADCTABELLA = 'TCRP') "
					+ "join TCRP_UTENTI_SCUOLE U on "
					+ "(U.SOCIETA=T.SOCIETA AND U.LIVELLO=T.LIVELLO AND U.CODICE=T.ID AND U.ENABLED=1) "
					+ "WHERE T.SOCIETA=? AND T.LIVELLO=? AND T.PADRE=? AND T.STRUTTURA=? AND S.PARADCLINGUA=? AND U.UTENTE=? "
					+ "order by S.PARADCDESCRIZIONE";

			ps = conn.prepareStatement(sql);
			// The date parameter comes first because the CLASSE_SALVATA subquery appears in the
			// select list before the WHERE placeholders.
			ps.set(1, MainActivity.getCalendar().getTime());
			ps.set(2, u.societa);
			ps.set(3, livello);
			ps.set(4, parent.getId());
			ps.set(5, u.commessa.struttura);
			ps.set(6, ctx.getString(R.string.language));
			ps.set(7, u.user);
		}
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			// The third Tree argument is 1 when any attendance is already saved for the node on
			// the selected day, otherwise 0.
			int alreadyHasMenu = (rs.getInt("CLASSE_SALVATA") > 0) ? 1
					: 0;
			Tree child = new Tree(rs.getString("PARADCDESCRIZIONE"),
					rs.getInt("ID"), alreadyHasMenu);
			int countStudent = 0;
			// NUM_ALUNNI is read only at level 3 and only when MainActivity.user is set. At level
			// 4 and deeper countStudent stays 0, so the level-4 call for a class adds nothing and
			// the recursion ends there.
			if (livello == 3 && MainActivity.user != null) {
				countStudent = rs.getInt("NUM_ALUNNI");
			}
			// classes (level 3 and below) are shown only if they have pupils
			if (livello < 3 || (livello >= 3 && countStudent > 0)) {
				parent.addChild(child);
				addChilds(u, child, livello + 1);
			}
		}
		conn.commit();
		rs.close();
		ps.close();
	}

	/**
	 * Loads the people enrolled in one class (level 3) under a given contract whose enrolment end
	 * date is today or later. It groups their tariffs per person and marks tariffs that already
	 * have attendance from today on.
	 */
	public static List<Utenza> populateClass(String societa, int struttura,
			int classe, int commessa) {
		Calendar c = Calendar.getInstance();

		// Midnight today is the lower bound passed to getRelatedPasti.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		Log.d(TAG, "populateClass societa:" + societa + ", struttura: " + struttura
				+ ", classe:" + classe + ", commessa: " + commessa);
		PreparedStatement ps;
		ResultSet resultSet;
		Map<Integer, Utenza> utenze = new HashMap<Integer, Utenza>();
		Utenza u;
		Tariffa tf;
		LinkedList<Utenza> alunni = new LinkedList<>();

		try {
			// Style 112 converts both AL and getdate() to a date-only string and back, so an
			// enrolment ending today still counts. The outer joins default SALDO and STATO_PLAN to
			// 0 when no row exists.
			String sql = 
					"select T.ID, T.TIPOLOGIA as UTENZA_TIPO, T.COGNOME, T.NOME, T.DATA_NASCITA, S.TARIFFA, TS.DESCRIZIONE, "
					+ "TS.TIPOLOGIA as TARIFFA_TIPO, TS.IMPORTO_UTENZA, coalesce(US.SALDO,0) as SALDO, TS.PASTO, coalesce(PL.STATO,0) as STATO_PLAN, "
					+ "convert(DATETIME,convert(VARCHAR,S.AL,112),112) as AL, CONVERT(DATETIME,convert(VARCHAR,getdate(),112),112) as DATA "
					+ "  from TCRP_UTENZE_TARIFFE S "
					+ "       join TCRP_UTENZE_RUBRICA T  on (T.ID=S.UTENZA AND T.SOCIETA=S.SOCIETA) "
					+ "       join TCRP_TARIFFE TS on S.TARIFFA=TS.TARIFFA and TS.SOCIETA = T.SOCIETA  and TS.COMMESSA = ?	"
					+ "		 left outer join TCRP_UTENZE_SALDI US on (US.SOCIETA = S.SOCIETA and US.UTENZA = S.UTENZA) "
					+ "		left outer join TCRP_UTENZE_PLAN_APP PL on (PL.SOCIETA = S.SOCIETA AND TS.COMMESSA = PL.COMMESSA and S.PERIODO = PL.PERIODO and S.TARIFFA = PL.TARIFFA and PL.UTENZA = S.UTENZA and S.STRUTTURA = PL.STRUTTURA and S.CODICE =PL.CODICE AND (DATEFORMAT(getDate(),'d')-1)= GIORNO) "
					+ " where S.SOCIETA=? AND S.STRUTTURA=? AND S.LIVELLO=3 "
					+ " AND S.CODICE=? "
					+ " AND convert(DATETIME,convert(VARCHAR,S.AL,112),112) >= " 
					+ "convert(DATETIME,convert(VARCHAR,getdate(),112),112) "
					+ "  order by COGNOME,NOME";

			ps = conn.prepareStatement(sql);
			ps.set(1, commessa);
			ps.set(2, societa);
			ps.set(3, struttura);
			ps.set(4, classe);

			resultSet = ps.executeQuery();
			int seq = 0;
			// The query returns one row per person and tariff, sorted by surname and name; seq
			// numbers people in the order they are first seen.
			while (resultSet.next()) {
				u = new Utenza();
				u.id = resultSet.getInt("ID");
				u.tipo = resultSet.getString("UTENZA_TIPO");
				u.cognome = resultSet.getString("COGNOME");
				u.nome = resultSet.getString("NOME");
				u.dataNascita = resultSet.getDate("DATA_NASCITA");
				u.saldo = resultSet.getDouble("SALDO");
				u.statoPlan = resultSet.getInt("STATO_PLAN");

				tf = new Tariffa( resultSet.getInt("TARIFFA"),
						resultSet.getDouble("IMPORTO_UTENZA"),
						resultSet.getInt("TARIFFA_TIPO"),
						resultSet.getString("DESCRIZIONE"),
						resultSet.getInt("PASTO"));
				// A repeated person id only adds the tariff to the Utenza already stored. For
				// example, person 42 with tariffs 3 and 5 gives one Utenza with seq 1 and two
				// Tariffa entries.
				if(utenze.containsKey(u.id)) {
					utenze.get(u.id).lsTariffa.add(tf);
				} else {
					seq++;
					u.seq = seq;
					u.lsTariffa.add(tf);
					utenze.put(u.id, u);
				}
				// Runs one extra query per row. It mutates tf, which is already in a list, so the
				// marks show up in the returned data.
				getRelatedPasti(tf, u.id, c.getTime());
				Log.d(TAG, u.toString());
				Log.d(TAG, tf.toString());
			}
			conn.commit();
			resultSet.close();
			ps.close();

		} catch (ULjException e) {
			Log.e(TAG, e.getMessage());
			Log.e(TAG + ".populateClass", "Preparing list failed");

		}		
		
		// HashMap order is arbitrary, so the final list order comes only from Utenza's natural
		// ordering in the sort below, and each tariff list is sorted by Tariffa's ordering.
		for(Utenza u2 : utenze.values()){
			alunni.push(u2);
			Collections.sort(u2.lsTariffa);
		}
		
		Collections.sort(alunni);
		
		return alunni;
	}
	
	/**
	 * Marks a tariff as selected when TCRP_PRESENZE holds any row for it and this person dated on
	 * or after time, and records whether such a row asked for an alternative or plain meal.
	 */
	private static void getRelatedPasti(Tariffa tariffa, int userId, Date time) {
		String query = "SELECT ALTERNATIVO, IN_BIANCO FROM TCRP_PRESENZE "
				+ "WHERE TARIFFA=? AND UTENZA=? AND DATA>=?";
		ResultSet resultSet;
		try {
			PreparedStatement ps = conn.prepareStatement(query);
			ps.set(1, tariffa.id);
			ps.set(2, userId);
			ps.set(3, time);
			resultSet = ps.executeQuery();
			while (resultSet.next()) {
				int alternativo = resultSet.getInt("ALTERNATIVO");
				int inbianco = resultSet.getInt("IN_BIANCO");
				tariffa.selected = true;
				// Alternative wins over plain when both flags are 1; with several rows, the last
				// flagged row decides.
				if(alternativo == 1 || inbianco == 1) {
					tariffa.pastoSelected = (alternativo == 1) ? Tariffa.SPECIAL_PASTO.ALTERNATIVO : Tariffa.SPECIAL_PASTO.INBIANCO; 
				}
			}
			conn.commit();
			resultSet.close();
			ps.close();
		} catch (ULjException e) {
			Log.e(TAG, e.getMessage());
			Log.e(TAG + ".populateClass", "Preparing list failed");
		}		
	}

	/**
	 * Reads the TARIFFE_MULTIPLE parameter; a missing key counts as "0", and only the exact value
	 * "1" returns true.
	 */
	public static boolean isTariffeMultiple(String SOCIETA, int commessa) {
		HashMap<String, String> hParametriApp = getParametriApp(SOCIETA, commessa);
		String tariffeMultiple = hParametriApp.get("TARIFFE_MULTIPLE");
		if(tariffeMultiple == null) {
			tariffeMultiple = "0";
		}
		Log.d(TAG, "isTariffeMultiple " + tariffeMultiple);
		return tariffeMultiple.equals("1");
	}

	/**
	 * Builds one Presenza per Utenza for the selected day, present when TCRP_PRESENZE holds at
	 * least one row for that person on that date.
	 */
	public static List<Presenza> getPresenze(List<Utenza> us) {
		LinkedList<Presenza> pr = new LinkedList<>();
		Iterator<Utenza> iter = us.iterator();
		int presentCount = 0;
		while (iter.hasNext()) {
			Utenza u = iter.next();
			try {
				String sql = "SELECT P.IN_BIANCO, 0 as ALTERNATIVO FROM TCRP_PRESENZE P WHERE P.UTENZA = ? "
						+ "AND P.DATA = ? ";

				PreparedStatement ps = conn.prepareStatement(sql);
				ps.set(1, u.id);
				ps.set(2, MainActivity.getCalendar().getTime());

				ResultSet rs = ps.executeQuery();
				Presenza p = new Presenza(u,false);
				// presentCount counts rows rather than people, so a person saved with two tariffs
				// adds 2 to the logged figure.
				while (rs.next()) {
						p.setPresente(true);
						presentCount ++;
				}
				// An Utenza whose query throws is left out of the returned list rather than added
				// as absent.
				pr.add(p);
				conn.commit();
				rs.close();
				ps.close();
			} catch (ULjException e) {
				Log.e(TAG + ".getPresenze", "Preparing list failed");
				Log.e(TAG, e.getMessage());
			}
		}
		Log.i(TAG, "retrieved "+pr.size()+" items of which "+presentCount+" are present");
		return pr;
	}

	/**
	 * Returns the turn saved for a class on the selected day, or 1 when no row exists or the query
	 * fails.
	 */
	public static int getTurno(int SOCIETA, int commessa, int struttura,
			int classe) {
		int turno = 1;
		PreparedStatement ps;
		ResultSet rs;
		boolean defaultTurno = true;

		try {
			String sql = "	select	R.TURNO " + "  from	TCRP_REFETTORI_TURNI R " + "  where	SOCIETA	= ? "
					+ " 	and COMMESSA	= ?  " + "  	and STRUTTURA	= ? " + "  	and LIVELLO	= 3 "
					+ "		and DATA = ?" + "      and CODICE = ?";
			ps = conn.prepareStatement(sql);
			ps.set(1, SOCIETA);
			ps.set(2, commessa);
			ps.set(3, struttura);
			ps.set(4, MainActivity.getCalendar().getTime());
			ps.set(5, classe);
			rs = ps.executeQuery();
			conn.commit();
			if (rs.next()) {
				turno = rs.getInt("TURNO");
				defaultTurno = false;
			}
			rs.close();
			ps.close();
		} catch (ULjException e) {
			Log.e("TAG", "ERRORE IN DB MAP TURNO");
			Log.e(TAG, e.getMessage());
		}
		Log.i(TAG + ".getTurno", "Retrieved turno:" + turno	+ " is default:" + defaultTurno);
		return turno;
	}

	/**
	 * Saves one day's canteen data for several classes in a single transaction. For each class key
	 * it deletes that day's attendance and turn rows, reinserts the turn if one is mapped, and
	 * inserts a row for each selected tariff of each present person. Returns false after a
	 * rollback on any ULjException.
	 */
	public static boolean updateMensa(Map<Integer, List<Presenza>> mappaPresenza, Map<Integer, Integer> classTurnoMap, Date today, User userdata) {
		PreparedStatement ps;
			
		try {
			
			Iterator<Integer> iter = mappaPresenza.keySet().iterator();
			String sql;
			
			Log.e("updateMensa", "commit iniziale");
			// The initial commit closes any pending work, so the rollback below undoes only this
			// method's changes.
			conn.commit();

			while( iter.hasNext() ){
				int classe = iter.next();
				Log.e("updateMensa", "classe:"+classe);

				// Deleting first makes saving the same class and date again replace its rows
				// instead of adding duplicates.
				String sqlDel = "delete TCRP_PRESENZE  "
						+ " where	SOCIETA	= ? " + " 	and COMMESSA	= ?  " +
						" 	and STRUTTURA	= ? " + " 	and LIVELLO	= ? " +
						"     and CODICE = ? " + "		and DATA = ? ";
				PreparedStatement psDel = conn.prepareStatement(sqlDel);
				psDel.set(1, MainActivity.user.societa);
				psDel.set(2, MainActivity.user.commessa.id);
				psDel.set(3, MainActivity.user.commessa.struttura);
				psDel.set(4, 3);
				psDel.set(5, classe);
				psDel.set(6, today);
				psDel.execute();
				psDel.close();
				Log.e("updateMensa", "ok del classe:"+classe);

				sqlDel = "delete TCRP_REFETTORI_TURNI  "
						+ " where	SOCIETA	= ? " + " 	and COMMESSA	= ?  " +
						" 	and STRUTTURA	= ? " + " 	and LIVELLO	= ? " +
						"     and CODICE = ? " + "		and DATA = ? ";
				psDel = conn.prepareStatement(sqlDel);
				psDel.set(1, MainActivity.user.societa);
				psDel.set(2, MainActivity.user.commessa.id);
				psDel.set(3, MainActivity.user.commessa.struttura);
				psDel.set(4, 3);
				psDel.set(5, classe);
				psDel.set(6, today);
				psDel.execute();
				psDel.close();
				Log.e("updateMensa", "ok del refettori:"+classe);
				
				// A class without an entry in classTurnoMap gets no turn row for the day. The
				// summary queries join TCRP_REFETTORI_TURNI, so its attendance will not appear in
				// them.
				if (classTurnoMap.containsKey(classe)) {
					int turno = classTurnoMap.get(classe);
					sql = "insert into TCRP_REFETTORI_TURNI(SOCIETA,COMMESSA,STRUTTURA,LIVELLO,CODICE,MENSA,TURNO,DATA,UTENTE) "
							+ "values(?,?,?,?,?,0,?,?,?)";
					ps = conn.prepareStatement(sql);
					ps.set(1, MainActivity.user.societa);
					ps.set(2, MainActivity.user.commessa.id);
					ps.set(3, MainActivity.user.commessa.struttura);
					ps.set(4, 3);
					ps.set(5, classe);
					ps.set(6, turno);
					ps.set(7, today);
					ps.set(8, userdata.user);
					ps.execute();
					ps.close();
					Log.e("updateMensa", "ok ins refettori:"+classe);
				}

				Iterator<Presenza> presenze = mappaPresenza.get(classe).iterator();
				Presenza p;
				Utenza u;
				// Placeholder order must match the column list: CAUSALE is a literal empty string
				// and DATAINS is getDate(), so the 15 placeholders fill the other 15 columns in
				// the order of the set calls below.
				sql = "insert into TCRP_PRESENZE(SOCIETA,DATA,UTENZA,TARIFFA,COMMESSA,PERIODO,"
						+ "IMPORTO,STRUTTURA,LIVELLO,CODICE,CAUSALE,TERMINALE,"
						+ "				IN_BIANCO,DATAINS,UTENTEINS, "
						+ "TIPOLOGIA,ALTERNATIVO) VALUES (?, ?, ?, ?,?,?,?,?,?,?,'',?,?, "
						+ "getDate(),? , ?,?) ";

				while( presenze.hasNext() ){
					p = presenze.next();
					// Only present people are written; absence is represented by having no row
					// after the delete.
					if (p.isPresente()) {
						u = p.getUtenza();
						Log.e("updateMensa", "while Presenza:"+u.id);

						Log.e("updateMensa", "size:"+u.lsTariffa.size());
						Iterator<Tariffa> iterator = u.lsTariffa.iterator();
						Tariffa tf;
						int i;

						while (iterator.hasNext()) {
							tf = iterator.next();
							Log.e("updateMensa", tf.info+":"+tf.selected);
							// One attendance row is written per selected tariff, so a person with
							// two selected tariffs gets two rows for the same day.
							if( tf.selected == true) {
								i = 1;
								ps = conn.prepareStatement(sql);
								ps.set(i++, MainActivity.user.societa);
								ps.set(i++, today);
								ps.set(i++, u.id);
								ps.set(i++, tf.id);
								ps.set(i++, MainActivity.user.commessa.id);
								ps.set(i++, MainActivity.user.periodo.id);
								ps.set(i++, tf.importo);
								ps.set(i++, MainActivity.user.commessa.struttura);
								ps.set(i++, 3);
								ps.set(i++, classe);
								ps.set(i++, MainActivity.user.terminale);
								ps.set(i++, tf.isPastoInbianco() ? 1 : 0);
								ps.set(i++, MainActivity.user.user);
								ps.set(i++, tf.tipologia);
								ps.set(i++, tf.isPastoAlternativo() ? 1 : 0);
								ps.execute();
								Log.e("PRESENZE", ""+u.id);
								ps.close();
							}
						}
					}
				}
												
			}
			
			
			// Commit and checkpoint together make all classes durable at once; an error in any
			// class rolls back every class.
			conn.commit();
			conn.checkpoint();
			Log.i(TAG, "Database committed and checkpointed !");
			return true;

		} catch (ULjException e) {
			try {
				conn.rollback();
			} catch (ULjException errEx) {
			}
			Log.e(TAG,"Error while updating rounds in db ROLLBACK Transaction !!");
			Log.e(TAG, e.getMessage());
			return false;
		}
	}

	/**
	 * Returns the class codes of people matching one search criterion, chosen by priority: PAN,
	 * then card number (matched on R.ID), then surname and name, then name alone, then surname
	 * alone.
	 */
	public static List<Integer> getResultSearch(String name, String surname,
			String pan, String nr_card, int societa) {
		PreparedStatement ps = null;
		ResultSet rs;
		List<Integer> ret = new LinkedList<>();

		try {
			if (!pan.isEmpty()) {
				String sql = "select distinct T.CODICE from    TCRP_UTENZE_TARIFFE T"
						+ " , TCRP_UTENZE_RUBRICA R"
						+ " where   T.SOCIETA=R.SOCIETA and T.UTENZA = ( "
						+ "select R.ID" + " where   R.SOCIETA = ? and PAN = ? )";

				ps = conn.prepareStatement(sql);
				ps.set(1, societa);
				// A non-numeric PAN throws NumberFormatException, which is caught, so the method
				// returns an empty list.
				ps.set(2, Integer.parseInt(pan));
			} else if (!nr_card.isEmpty()) {
				String sql = "select distinct T.CODICE from    TCRP_UTENZE_TARIFFE T"
						+ " , TCRP_UTENZE_RUBRICA R"
						+ " where   T.SOCIETA=R.SOCIETA and T.UTENZA = ( "
						+ "select R.ID" + " where   R.SOCIETA = ? and  R.ID = ? )";
				ps = conn.prepareStatement(sql);
				ps.set(1, societa);
				ps.set(2, nr_card);
			} else if (!surname.isEmpty() && !name.isEmpty()) {
				String sql = "select distinct T.CODICE from    TCRP_UTENZE_TARIFFE T"
						+ " ,TCRP_UTENZE_RUBRICA R"
						+ " where"
						+ "   T.SOCIETA=R.SOCIETA  and T.UTENZA =  R.ID"
						+ " 	and R.SOCIETA = ? AND R.COGNOME like ? and R.NOME like ?";
				ps = conn.prepareStatement(sql);
				ps.set(1, societa);
				ps.set(2, surname);
				ps.set(3, name);
			} else if (!name.isEmpty()) {
				String sql = "select distinct T.CODICE from    TCRP_UTENZE_TARIFFE T"
						+ " ,TCRP_UTENZE_RUBRICA R"
						+ " where   T.SOCIETA=R.SOCIETA  and T.UTENZA = ( "
						+ "select R.ID" + " WHERE R.SOCIETA = ? AND upper(R.NOME) like upper(?)"
						+ ")";
				ps = conn.prepareStatement(sql);
				ps.set(1, societa);
				ps.set(2, name);
			} else if (!surname.isEmpty()) {
				String sql = "select distinct T.CODICE from    TCRP_UTENZE_TARIFFE T"
						+ " ,TCRP_UTENZE_RUBRICA R"
						+ " where   T.SOCIETA=R.SOCIETA  and T.UTENZA = ( "
						+ "select R.ID" + " WHERE R.SOCIETA = ? AND R.COGNOME like ? )";

				ps = conn.prepareStatement(sql);
				ps.set(1, societa);
				ps.set(2, surname);
			}
			// At least one criterion must be non-empty; otherwise ps is still null here, and the
			// resulting exception is not one the catch handles.
			rs = ps.executeQuery();

			while (rs.next()) {
				ret.add(rs.getInt("CODICE"));
				Log.i(TAG + ".getResultSearch", "found a result :) ");
			}
			rs.close();
			ps.close();
		} catch (ULjException | NumberFormatException e) {
			Log.e(TAG, "Error while searching class in db");
			Log.e(TAG, e.getMessage());
		}

		return ret;
	}

	/**
	 * Lists the people enrolled in the given class codes, with their class description, optionally
	 * filtered by exact name and surname.
	 */
	public static List<SearchActivity.Entry> getResultSearchN(List<Integer> class_nr,
			String name, String surname) {
		PreparedStatement ps = null;
		ResultSet rs;
		List<SearchActivity.Entry> ls = new LinkedList<SearchActivity.Entry>();
		try {
			String sql = "select R.NOME , R.COGNOME , P.PARADCDESCRIZIONE , T.CODICE , R.DATA_NASCITA "
					+ " from TCRP_UTENZE_TARIFFE T , TCRP_UTENZE_RUBRICA R ,TCRP_STRUTTURE_DETTAGLIO D,"
					+ "TCRM_PARAMETRI_DESC P "
					+ "where 	T.UTENZA = R.ID AND T.CODICE= D.ID AND D.DECODIFICA = P.PARADCCODICE AND T.SOCIETA=P.PARADCSOCE AND P.PARADCLINGUA = ? AND( ";
			// The integer codes are written into the SQL text as an OR chain; for example [12, 15]
			// gives "( T.CODICE = 12 OR T.CODICE = 15 )".
			Iterator<Integer> i = class_nr.iterator();
			boolean first = true;
			while (i.hasNext()) {
				if (first) {
					sql += " T.CODICE = " + i.next().toString();
					first = false;
					continue;
				}
				sql += " OR T.CODICE = " + i.next().toString();
			}
			// An empty code list becomes "1 = 0", so the query runs and returns no rows.
			sql += first ? " 1 = 0 )" : " )";
			if (!name.isEmpty())
				sql += " AND R.NOME = ?";
			if (!surname.isEmpty())
				sql += " AND R.COGNOME = ?";
			// Parameters are bound in the same order the clauses were appended: language first,
			// then name and surname only when present.
			ps = conn.prepareStatement(sql);
			int index = 1;
			ps.set(index++, ctx.getString(R.string.language));
			if (!name.isEmpty()) {
				ps.set(index++, name);
			}
			if (!surname.isEmpty()) {
				ps.set(index++, surname);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				SearchActivity.Entry e = new SearchActivity.Entry();
				e.name = rs.getString("NOME");
				e.surname = rs.getString("COGNOME");
				e.class_name = rs.getString("PARADCDESCRIZIONE");
				e.class_nr = rs.getInt("CODICE");
				e.date = rs.getDate("DATA_NASCITA");
				ls.add(e);
			}
			rs.close();
			ps.close();
		} catch (ULjException e) {
			Log.e(TAG + ".getResultSearchN", "Error while searching class in db");
			Log.e(TAG + ".getResultSearchN", e.getMessage());
		}

		return ls;
	}

	/**
	 * Moves a person to another class by rewriting CODICE on every one of their tariff rows for
	 * the company, whatever the period, and commits at once.
	 */
	public static void dragNdropUpdate(int codice, int societa, int utenza) {
		PreparedStatement ps;
		try {
			Log.e(TAG, "Codice " + codice + " societa " + societa + " utenza "
					+ utenza);
			String sql = "update  TCRP_UTENZE_TARIFFE set CODICE = ? " + "where   SOCIETA = ? and UTENZA = ? ";
			ps = conn.prepareStatement(sql);
			ps.set(1, codice);
			ps.set(2, societa);
			ps.set(3, utenza);
			ps.execute();
			conn.commit();
			ps.close();

		} catch (ULjException e) {
			Log.e(TAG, "Error while drag and drop student");
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Returns null when the library throws. The publication name must match the one set in
	 * syncronize.
	 */
	public static Date getLastSyncDate(){
		Date lastSync = null;
		try {
			lastSync = conn.getLastDownloadTime("Moby2");
		} catch (ULjException ex) {			
		}
		return lastSync;
	}
	
	/**
	 * Runs a blocking sync of the Moby2 publication as the user's sync user through a relay on
	 * port 80; exceptions from the sync reach the caller.
	 */
	public static void syncronize(SyncObserver observer, User u) throws ULjException {
		// u.MLUser comes from getUser, which means the token user from the CHECK call while in
		// setup mode.
		SyncParms syncParam = conn.createSyncParms(0, u.MLUser, "Moby2.01");
		syncParam.setPublications("Moby2");
		syncParam.setPassword("PWD");

		syncParam.getStreamParms().setPort(80);
		syncParam.getStreamParms().setHost("relay-server.example");
		syncParam.getStreamParms().setURLSuffix(
				"/service/cli/iarelayserver.12/app.mobilink");
		if (observer != null)
			syncParam.setSyncObserver(observer);

		conn.synchronize(syncParam);

		SyncResult result = syncParam.getSyncResult();
		Log.i(TAG, "Sync row received:" + result.getReceivedRowCount()
				+ " table synced " + result.getTotalTableCount());
		
		// Only a sync that touched tables and received rows refreshes remoteID and sends CONFIRMED
		// with the credentials kept from the CHECK call. The reply is ignored.
		if( result.getSyncedTableCount() > 0 && result.getReceivedRowCount() > 0 ){
			remoteID = conn.getDatabaseProperty("ml_remote_id");
			makeHttpCall(token,tokenPwd,"CONFIRMED");
		}
	}

	/**
	 * Copies the private database file, the same one connect opens, to database.udb at the root of
	 * external storage, overwriting any earlier copy. Failures are only logged.
	 */
	public static void saveOnSDCard() {
		File dbFile = new File(Environment.getExternalStorageDirectory(),
				"database.udb");
		try (InputStream is = ctx.openFileInput("database.udb");
				FileOutputStream os = new FileOutputStream(dbFile)) {
			byte buff[] = new byte[4096];
			int n;
			while ((n = is.read(buff)) >= 0) {
				os.write(buff, 0, n);
			}
			os.close();
			Log.i(TAG, "Saved db to sdcard");
		} catch (Exception e) {
			Log.e(TAG, "Could not write db file");
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Groups the surname and name of everyone enrolled in each given class, with one list per
	 * class id. Despite the name, it reads enrolments and not attendance.
	 */
	public static HashMap<Integer, List<PDFwriter.PDFEntry>> getPresenzeForPdf(List<Tree> classi) {
		HashMap<Integer, List<PDFwriter.PDFEntry>> map = new HashMap<>();
		String sql = "select distinct T.ID, T.COGNOME, T.NOME , S.CODICE "
				+ "  from (TCRP_UTENZE_TARIFFE S "
				+ "          join TCRP_UTENZE_RUBRICA T  on (T.ID=S.UTENZA AND T.SOCIETA=S.SOCIETA)) "
				+ "  where S.SOCIETA=? AND S.STRUTTURA=? AND S.LIVELLO=3 " + " AND S.CODICE IN ( ";
		PreparedStatement ps;
		
		// Builds the IN list from the class ids; for example ids 7 and 9 give "IN ( 7, 9) ". An
		// empty list leaves the parenthesis open, preparing the statement throws, and an empty map
		// comes back.
		Iterator<Tree> iter = classi.iterator();
		while (iter.hasNext()) {
			Tree tree = iter.next();
			sql = iter.hasNext() ? sql + tree.getId() + ", " : sql
					+ tree.getId() + ") ";
			// Every class starts with an empty list, so classes with nobody enrolled still appear
			// and map.get below never returns null.
			map.put(tree.getId(), new LinkedList<PDFwriter.PDFEntry>());
		}
		sql += "  order BY S.CODICE , T.COGNOME , T.NOME ";
		try {
			ps = conn.prepareStatement(sql);
			ps.set(1, MainActivity.user.societa);
			ps.set(2, MainActivity.user.commessa.struttura);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				
				String cognome = rs.getString("COGNOME");
				String nome = rs.getString("NOME");
				int classe = rs.getInt("CODICE");

				PDFwriter.PDFEntry entry = new PDFwriter.PDFEntry(cognome, nome);
				map.get(classe).add(entry);
			}
			rs.close();
			ps.close();
		} catch (ULjException e) {
			Log.e(TAG, e.getLocalizedMessage());
			e.printStackTrace();
		}

		return map;
	}
	

	/**
	 * Builds the meal summary of one school (level-2 node) for the selected day, with one row per
	 * tariff, turn and class. A TOTALE row is added whenever the turn or the tariff changes, and
	 * once more at the end.
	 */
	public static List<RiepilogoPrenotazioni> getRiepilogoPasti(String SOCIETA, int commessa, int schoolID) {
		LinkedList<RiepilogoPrenotazioni> rp = new LinkedList<>();
		int totP = 0, totAl = 0, totIn = 0, totNorm = 0, totPers = 0, totBian = 0, totAlternativo = 0;
		int turno_prec = 0, tariffa_prec = 0;
		PreparedStatement ps;
		ResultSet resultSet;
		String sql = "SELECT T.TARIFFA as TARIFFA,T.DESCRIZIONE as PASTO,TU.TURNO,P.CODICE,di.PARADCDESCRIZIONE as ISTITUTO,ds.PARADCDESCRIZIONE as SCUOLA,"
				+ "dd.PARADCDESCRIZIONE AS CLASSE, "
				+ "SUM(1) AS  TOTALE, "
				+ "SUM(CASE WHEN U.TIPOLOGIA='ALUNNO' THEN 1 ELSE 0 END)  AS  TOTALE_ALUNNI, "
				+ "SUM(CASE WHEN U.TIPOLOGIA!='ALUNNO' THEN 1 ELSE 0 END)  AS  TOTALE_ALTRI, "
				+ "SUM(CASE WHEN COALESCE(U.TIPO_MENU,'NO') in ('','NO') AND COALESCE(P.IN_BIANCO,0)=0 AND COALESCE(P.ALTERNATIVO,0)=0 THEN 1 ELSE 0 END)  AS  TOTALE_NORMALI, "
				+ "SUM(CASE WHEN  COALESCE(U.TIPO_MENU,'NO')='PS' AND COALESCE(P.IN_BIANCO,0)=0  THEN 1 ELSE 0 END)  AS  TOTALE_PERSONALIZZATI, "
				+ "SUM(CASE WHEN (COALESCE(U.TIPO_MENU,'NO')='BI' OR COALESCE(P.IN_BIANCO,0)=1) THEN 1 ELSE 0 END)  AS  TOTALE_BIANCO, "
				+ "SUM(CASE WHEN (COALESCE(P.ALTERNATIVO,0)=1) THEN 1 ELSE 0 END)  AS  TOTALE_ALTERNATIVO "

				+ "FROM  SRadmin.TCRP_PRESENZE P "
				+ "JOIN TCRP_REFETTORI_TURNI TU ON (P.SOCIETA = TU.SOCIETA AND TU.COMMESSA=P.COMMESSA "
				+ "AND TU.STRUTTURA = P.STRUTTURA AND TU.LIVELLO=P.LIVELLO AND TU.CODICE=P.CODICE AND TU.DATA=P.DATA) "
				
				+"join SRadmin.TCRP_COMMESSE_STRUTTURE c on (c.SOCIETA =P.SOCIETA and c.STRUTTURA=P.STRUTTURA and c.COMMESSA = P.COMMESSA) "
				+"join SRadmin.TCRP_STRUTTURE_DETTAGLIO i on (c.SOCIETA=i.SOCIETA and c.STRUTTURA=i.STRUTTURA and c.ID=i.ID) "
				+"join SRadmin.TCRP_STRUTTURE_DETTAGLIO s on (i.SOCIETA=s.SOCIETA and i.STRUTTURA=s.STRUTTURA  and i.ID=s.PADRE) "
				+"join SRadmin.TCRP_STRUTTURE_DETTAGLIO d on (s.SOCIETA=d.SOCIETA and s.STRUTTURA=d.STRUTTURA and s.ID=d.PADRE and d.ID=P.CODICE and d.LIVELLO = 3) "
				+"JOIN SRadmin.TCRM_PARAMETRI_DESC di on (di.PARADCSOCE = i.SOCIETA and di.PARADCTABELLA = 'TCRP' and di.PARADCCODICE = i.DECODIFICA and di.PARADCLINGUA = 'IT') "
				+"JOIN SRadmin.TCRM_PARAMETRI_DESC ds on (ds.PARADCSOCE = s.SOCIETA and ds.PARADCTABELLA = 'TCRP' and ds.PARADCCODICE = s.DECODIFICA and ds.PARADCLINGUA = 'IT') "
				+"JOIN SRadmin.TCRM_PARAMETRI_DESC dd on (dd.PARADCSOCE = d.SOCIETA and dd.PARADCTABELLA = 'TCRP' and dd.PARADCCODICE = d.DECODIFICA and dd.PARADCLINGUA = 'IT') "
				+"JOIN SRadmin.TCRP_UTENZE_RUBRICA U ON(P.SOCIETA=U.SOCIETA AND P.UTENZA=U.ID) "
				+"join SRadmin.TCRP_TARIFFE T on (T.SOCIETA = P.SOCIETA and T.TARIFFA = P.TARIFFA and T.COMMESSA = P.COMMESSA) "
				+"where P.SOCIETA=? AND P.DATA BETWEEN ? AND ? AND P.COMMESSA = ? and s.ID = ? "

				+ "GROUP BY T.TARIFFA,T.DESCRIZIONE,TU.TURNO,P.CODICE,di.PARADCDESCRIZIONE,ds.PARADCDESCRIZIONE,dd.PARADCDESCRIZIONE "
				+"order by T.TARIFFA,T.DESCRIZIONE,di.PARADCDESCRIZIONE,ds.PARADCDESCRIZIONE, TU.TURNO,dd.PARADCDESCRIZIONE,P.CODICE";

		try {
			ps = conn.prepareStatement(sql);
			int idx = 1;
			ps.set(idx++, SOCIETA);
			// The same date bounds BETWEEN at both ends, so only the selected day counts.
			ps.set(idx++, MainActivity.getCalendar().getTime());
			ps.set(idx++, MainActivity.getCalendar().getTime());
			ps.set(idx++, commessa);
			ps.set(idx++, schoolID);
			resultSet = ps.executeQuery();
			while (resultSet.next()) {
				// A turn or tariff that differs from the previous row closes the running totals.
				// For example, rows (tariff 1, turn 1, 5), (1, 1, 3), (1, 2, 4) give 5, 3, TOTALE
				// 8, 4, then a final TOTALE 4.
				if ((turno_prec != 0 && turno_prec != resultSet.getInt("TURNO")) || (tariffa_prec != 0 && tariffa_prec != resultSet.getInt("TARIFFA"))) {
					rp.add(new RiepilogoPrenotazioni(
							turno_prec, totP, totAl, totIn, totNorm, totPers, totBian, totAlternativo, "TOTALE", "", ""));
					totP = totAl = totIn = totNorm = totPers = totBian = totAlternativo = 0;
				}

				rp.add(new RiepilogoPrenotazioni(resultSet.getInt("TURNO"),
						resultSet.getInt("TOTALE"),
						resultSet.getInt("TOTALE_ALUNNI"),
						resultSet.getInt("TOTALE_ALTRI"),
						resultSet.getInt("TOTALE_NORMALI"),
						resultSet.getInt("TOTALE_PERSONALIZZATI"),
						resultSet.getInt("TOTALE_BIANCO"),
						resultSet.getInt("TOTALE_ALTERNATIVO"),
						resultSet.getString("SCUOLA"),
						resultSet.getString("CLASSE"),
						resultSet.getString("PASTO")
						));

				totP += resultSet.getInt("TOTALE");
				totAl += resultSet.getInt("TOTALE_ALUNNI");
				totIn += resultSet.getInt("TOTALE_ALTRI");
				totNorm += resultSet.getInt("TOTALE_NORMALI");
				totPers += resultSet.getInt("TOTALE_PERSONALIZZATI");
				totBian += resultSet.getInt("TOTALE_BIANCO");
				totAlternativo += resultSet.getInt("TOTALE_ALTERNATIVO");
				turno_prec = resultSet.getInt("TURNO");
				tariffa_prec = resultSet.getInt("TARIFFA");
			}
			conn.commit();
			resultSet.close();
			ps.close();

		} catch (ULjException e) {
			Log.e(TAG, e.getMessage());
			Log.e(TAG + ".populateClass", "Preparing list failed");
		}
		// The closing total is always added, so an empty result still returns one TOTALE row with
		// zeros and turn 0.
		rp.add(new RiepilogoPrenotazioni(turno_prec, totP, totAl, totIn, totNorm, totPers, totBian, totAlternativo, "TOTALE", "", ""));
		return rp;
	}

	/**
	 * Same summary as getRiepilogoPasti for one school without the tariff split: it groups by turn
	 * and class and inserts a TOTALE row only when the turn changes between consecutive rows.
	 */
	public static List<RiepilogoPrenotazioni> getRiepilogoPrenotazioniBySchool(String SOCIETA, int commessa, int schoolID) {
		LinkedList<RiepilogoPrenotazioni> rp = new LinkedList<>();
		int totP = 0, totAl = 0, totIn = 0, totNorm = 0, totPers = 0, totBian = 0, totAlternativo = 0;
		int turno_prec = 0;
		PreparedStatement ps;
		ResultSet resultSet;
		String sql = "SELECT TU.TURNO,P.CODICE,di.PARADCDESCRIZIONE as ISTITUTO,ds.PARADCDESCRIZIONE as SCUOLA,"
				+ "dd.PARADCDESCRIZIONE AS CLASSE, "
				+ "SUM(1) AS  TOTALE, "
				+ "SUM(CASE WHEN U.TIPOLOGIA='ALUNNO' THEN 1 ELSE 0 END)  AS  TOTALE_ALUNNI, "
				+ "SUM(CASE WHEN U.TIPOLOGIA!='ALUNNO' THEN 1 ELSE 0 END)  AS  TOTALE_ALTRI, "
				+ "SUM(CASE WHEN COALESCE(U.TIPO_MENU,'NO') in ('','NO') AND COALESCE(P.IN_BIANCO,0)=0 AND COALESCE(P.ALTERNATIVO,0)=0 THEN 1 ELSE 0 END)  AS  TOTALE_NORMALI, "
				+ "SUM(CASE WHEN  COALESCE(U.TIPO_MENU,'NO')='PS' AND COALESCE(P.IN_BIANCO,0)=0  THEN 1 ELSE 0 END)  AS  TOTALE_PERSONALIZZATI, "
				+ "SUM(CASE WHEN (COALESCE(U.TIPO_MENU,'NO')='BI' OR COALESCE(P.IN_BIANCO,0)=1) THEN 1 ELSE 0 END)  AS  TOTALE_BIANCO, "
				+ "SUM(CASE WHEN (COALESCE(P.ALTERNATIVO,0)=1) THEN 1 ELSE 0 END)  AS  TOTALE_ALTERNATIVO "

				+ "FROM  SRadmin.TCRP_PRESENZE P "
				+ "JOIN TCRP_REFETTORI_TURNI TU ON (P.SOCIETA = TU.SOCIETA AND TU.COMMESSA=P.COMMESSA "
				+ "AND TU.STRUTTURA = P.STRUTTURA AND TU.LIVELLO=P.LIVELLO AND TU.CODICE=P.CODICE AND TU.DATA=P.DATA) "
				+"join SRadmin.TCRP_COMMESSE_STRUTTURE c on (c.SOCIETA =P.SOCIETA and c.STRUTTURA=P.STRUTTURA and c.COMMESSA = P.COMMESSA) "
				+"join SRadmin.TCRP_STRUTTURE_DETTAGLIO i on (c.SOCIETA=i.SOCIETA and c.STRUTTURA=i.STRUTTURA and c.ID=i.ID) "
				+"join SRadmin.TCRP_STRUTTURE_DETTAGLIO s on (i.SOCIETA=s.SOCIETA and i.STRUTTURA=s.STRUTTURA  and i.ID=s.PADRE) "
				+"join SRadmin.TCRP_STRUTTURE_DETTAGLIO d on (s.SOCIETA=d.SOCIETA and s.STRUTTURA=d.STRUTTURA and s.ID=d.PADRE and d.ID=P.CODICE and d.LIVELLO = 3) "
				+"JOIN SRadmin.TCRM_PARAMETRI_DESC di on (di.PARADCSOCE = i.SOCIETA and di.PARADCTABELLA = 'TCRP' and di.PARADCCODICE = i.DECODIFICA and di.PARADCLINGUA = 'IT') "
				+"JOIN SRadmin.TCRM_PARAMETRI_DESC ds on (ds.PARADCSOCE = s.SOCIETA and ds.PARADCTABELLA = 'TCRP' and ds.PARADCCODICE = s.DECODIFICA and ds.PARADCLINGUA = 'IT')"
				+"JOIN SRadmin.TCRM_PARAMETRI_DESC dd on (dd.PARADCSOCE = d.SOCIETA and dd.PARADCTABELLA = 'TCRP' and dd.PARADCCODICE = d.DECODIFICA and dd.PARADCLINGUA = 'IT')"
				+"JOIN SRadmin.TCRP_UTENZE_RUBRICA U ON(P.SOCIETA=U.SOCIETA AND P.UTENZA=U.ID) "
				+"where P.SOCIETA=? AND P.DATA BETWEEN ? AND ? AND P.COMMESSA = ? and s.ID = ?"
				+ "GROUP BY TU.TURNO,P.CODICE,di.PARADCDESCRIZIONE,ds.PARADCDESCRIZIONE,dd.PARADCDESCRIZIONE "
				+"order by di.PARADCDESCRIZIONE,ds.PARADCDESCRIZIONE, TU.TURNO,dd.PARADCDESCRIZIONE,P.CODICE ";

		try {
			ps = conn.prepareStatement(sql);
			int idx = 1;
			ps.set(idx++, SOCIETA);
			ps.set(idx++, MainActivity.getCalendar().getTime());
			ps.set(idx++, MainActivity.getCalendar().getTime());
			ps.set(idx++, commessa);
			ps.set(idx++, schoolID);
			resultSet = ps.executeQuery();
			while (resultSet.next()) {
				// Rows are ordered by institute and school before turn, so a school change with
				// the same turn does not close a subtotal.
				if (turno_prec != 0 && turno_prec != resultSet.getInt("TURNO")) {
					rp.add(new RiepilogoPrenotazioni(
							turno_prec, totP, totAl, totIn, totNorm, totPers, totBian, totAlternativo, "TOTALE", "", ""));
					totP = totAl = totIn = totNorm = totPers = totBian = totAlternativo = 0;
				}

				rp.add(new RiepilogoPrenotazioni(resultSet.getInt("TURNO"),
						resultSet.getInt("TOTALE"),
						resultSet.getInt("TOTALE_ALUNNI"),
						resultSet.getInt("TOTALE_ALTRI"),
						resultSet.getInt("TOTALE_NORMALI"),
						resultSet.getInt("TOTALE_PERSONALIZZATI"),
						resultSet.getInt("TOTALE_BIANCO"),
						resultSet.getInt("TOTALE_ALTERNATIVO"),
						resultSet.getString("SCUOLA"),
						resultSet.getString("CLASSE"),
						""));

				totP += resultSet.getInt("TOTALE");
				totAl += resultSet.getInt("TOTALE_ALUNNI");
				totIn += resultSet.getInt("TOTALE_ALTRI");
				totNorm += resultSet.getInt("TOTALE_NORMALI");
				totPers += resultSet.getInt("TOTALE_PERSONALIZZATI");
				totBian += resultSet.getInt("TOTALE_BIANCO");
				totAlternativo += resultSet.getInt("TOTALE_ALTERNATIVO");
				turno_prec = resultSet.getInt("TURNO");
			}
			conn.commit();
			resultSet.close();
			ps.close();

		} catch (ULjException e) {
			Log.e(TAG, e.getMessage());
			Log.e(TAG + ".populateClass", "Preparing list failed");
		}
		rp.add(new RiepilogoPrenotazioni(turno_prec, totP, totAl, totIn, totNorm, totPers, totBian, totAlternativo, "TOTALE", "", ""));
		return rp;
	}

	/**
	 * Same turn-based summary as the by-school version, but over every school of the contract for
	 * the selected day.
	 */
	public static List<RiepilogoPrenotazioni> getRiepilogoPrenotazioni(String SOCIETA, int commessa) {
		LinkedList<RiepilogoPrenotazioni> rp = new LinkedList<RiepilogoPrenotazioni>();
		int totP = 0, totAl = 0, totAlternativo = 0, totIn = 0, totNorm = 0, totPers = 0, totBian = 0;
		int turno_prec = 0;
		PreparedStatement ps;
		ResultSet resultSet;
		String sql = "SELECT TU.TURNO,P.CODICE,di.PARADCDESCRIZIONE as ISTITUTO,ds.PARADCDESCRIZIONE as SCUOLA,"
				+ "dd.PARADCDESCRIZIONE AS CLASSE, "
				+ "SUM(1) AS  TOTALE, "
				+ "SUM(CASE WHEN U.TIPOLOGIA='ALUNNO' THEN 1 ELSE 0 END)  AS  TOTALE_ALUNNI, "
				+ "SUM(CASE WHEN U.TIPOLOGIA!='ALUNNO' THEN 1 ELSE 0 END)  AS  TOTALE_ALTRI, "
				+ "SUM(CASE WHEN COALESCE(U.TIPO_MENU,'NO') in ('','NO') AND COALESCE(P.IN_BIANCO,0)=0 AND COALESCE(P.ALTERNATIVO,0)=0 THEN 1 ELSE 0 END)  AS  TOTALE_NORMALI, "
				+ "SUM(CASE WHEN  COALESCE(U.TIPO_MENU,'NO')='PS' AND COALESCE(P.IN_BIANCO,0)=0  THEN 1 ELSE 0 END)  AS  TOTALE_PERSONALIZZATI, "
				+ "SUM(CASE WHEN (COALESCE(U.TIPO_MENU,'NO')='BI' OR COALESCE(P.IN_BIANCO,0)=1) THEN 1 ELSE 0 END)  AS  TOTALE_BIANCO, "
				+ "SUM(CASE WHEN (COALESCE(P.ALTERNATIVO,0)=1) THEN 1 ELSE 0 END)  AS  TOTALE_ALTERNATIVO "

				+ "FROM  SRadmin.TCRP_PRESENZE P "
				+ "JOIN TCRP_REFETTORI_TURNI TU ON (P.SOCIETA = TU.SOCIETA AND TU.COMMESSA=P.COMMESSA "
				+ "AND TU.STRUTTURA = P.STRUTTURA AND TU.LIVELLO=P.LIVELLO AND TU.CODICE=P.CODICE AND TU.DATA=P.DATA) "
				+"join SRadmin.TCRP_COMMESSE_STRUTTURE c on (c.SOCIETA =P.SOCIETA and c.STRUTTURA=P.STRUTTURA and c.COMMESSA = P.COMMESSA) "
				+"join SRadmin.TCRP_STRUTTURE_DETTAGLIO i on (c.SOCIETA=i.SOCIETA and c.STRUTTURA=i.STRUTTURA and c.ID=i.ID) "
				+"join SRadmin.TCRP_STRUTTURE_DETTAGLIO s on (i.SOCIETA=s.SOCIETA and i.STRUTTURA=s.STRUTTURA  and i.ID=s.PADRE) "
				+"join SRadmin.TCRP_STRUTTURE_DETTAGLIO d on (s.SOCIETA=d.SOCIETA and s.STRUTTURA=d.STRUTTURA and s.ID=d.PADRE and d.ID=P.CODICE and d.LIVELLO = 3) "
				+"JOIN SRadmin.TCRM_PARAMETRI_DESC di on (di.PARADCSOCE = i.SOCIETA and di.PARADCTABELLA = 'TCRP' and di.PARADCCODICE = i.DECODIFICA and di.PARADCLINGUA = 'IT') "
				+"JOIN SRadmin.TCRM_PARAMETRI_DESC ds on (ds.PARADCSOCE = s.SOCIETA and ds.PARADCTABELLA = 'TCRP' and ds.PARADCCODICE = s.DECODIFICA and ds.PARADCLINGUA = 'IT')"
				+"JOIN SRadmin.TCRM_PARAMETRI_DESC dd on (dd.PARADCSOCE = d.SOCIETA and dd.PARADCTABELLA = 'TCRP' and dd.PARADCCODICE = d.DECODIFICA and dd.PARADCLINGUA = 'IT')"
				+"JOIN SRadmin.TCRP_UTENZE_RUBRICA U ON(P.SOCIETA=U.SOCIETA AND P.UTENZA=U.ID) "
				+"where P.SOCIETA=? AND P.DATA BETWEEN ? AND ? AND P.COMMESSA = ? "
				+ "GROUP BY TU.TURNO,P.CODICE,di.PARADCDESCRIZIONE,ds.PARADCDESCRIZIONE,dd.PARADCDESCRIZIONE "
				+"order by di.PARADCDESCRIZIONE,ds.PARADCDESCRIZIONE, TU.TURNO,dd.PARADCDESCRIZIONE,P.CODICE ";

		try {
			ps = conn.prepareStatement(sql);
			int idx = 1;
			ps.set(idx++, SOCIETA);
			ps.set(idx++, MainActivity.getCalendar().getTime());
			ps.set(idx++, MainActivity.getCalendar().getTime());
			ps.set(idx++, commessa);
			resultSet = ps.executeQuery();
			while (resultSet.next()) {
				if (turno_prec != 0 && turno_prec != resultSet.getInt("TURNO")) {
					rp.add(new RiepilogoPrenotazioni(
							turno_prec, totP, totAl, totIn, totNorm, totPers, totBian, totAlternativo, "TOTALE", "", ""));
					totP = totAl = totIn = totNorm = totPers = totBian = totAlternativo = 0;
				}

				rp.add(new RiepilogoPrenotazioni(resultSet.getInt("TURNO"),
						resultSet.getInt("TOTALE"),
						resultSet.getInt("TOTALE_ALUNNI"),
						resultSet.getInt("TOTALE_ALTRI"),
						resultSet.getInt("TOTALE_NORMALI"),
						resultSet.getInt("TOTALE_PERSONALIZZATI"),
						resultSet.getInt("TOTALE_BIANCO"),
						resultSet.getInt("TOTALE_ALTERNATIVO"),
						resultSet.getString("SCUOLA"),
						resultSet.getString("CLASSE"),
						""));

				totP += resultSet.getInt("TOTALE");
				totAl += resultSet.getInt("TOTALE_ALUNNI");
				totIn += resultSet.getInt("TOTALE_ALTRI");
				totNorm += resultSet.getInt("TOTALE_NORMALI");
				totPers += resultSet.getInt("TOTALE_PERSONALIZZATI");
				totBian += resultSet.getInt("TOTALE_BIANCO");
				totAlternativo += resultSet.getInt("TOTALE_ALTERNATIVO");
				turno_prec = resultSet.getInt("TURNO");
			}
			conn.commit();
			resultSet.close();
			ps.close();

		} catch (ULjException e) {
			Log.e(TAG, e.getMessage());
			Log.e(TAG + ".populateClass", "Preparing list failed");
		}
		rp.add(new RiepilogoPrenotazioni(turno_prec, totP, totAl, totIn, totNorm, totPers, totBian, totAlternativo, "TOTALE", "", ""));
		return rp;
	}
	
	
	/**
	 * @param SOCIETA
	 * @param commessa
	 * @return Elenco di tutte le scuole che hanno prenotazioni nella commessa <commessa> della società <SOCIETA>
	 */
	public static List<Scuola> getSchoolsInRiepilogoPrenotazioni(String SOCIETA, int commessa) {
		List<Scuola> result = new ArrayList<>();
		try{
			// Climbs from each attendance row's enrolled class to its level-2 parent and groups by
			// that node, giving one entry per school with attendance on the selected day, sorted
			// by description.
			String sql = "SELECT ds.PARADCDESCRIZIONE as SCUOLA, s.ID FROM SRadmin.TCRP_PRESENZE P "
					+ "	JOIN SRadmin.TCRP_UTENZE_TARIFFE T ON (P.SOCIETA=T.SOCIETA AND P.UTENZA=T.UTENZA AND P.PERIODO=T.PERIODO AND P.TARIFFA=T.TARIFFA AND P.CODICE=T.CODICE ) "
					+ "	JOIN SRadmin.TCRP_STRUTTURE_DETTAGLIO cl on (cl.SOCIETA=T.SOCIETA and cl.STRUTTURA=T.STRUTTURA and cl.LIVELLO = T.LIVELLO and cl.ID=T.CODICE ) "
					+ "	JOIN SRadmin.TCRP_STRUTTURE_DETTAGLIO s on (cl.SOCIETA=s.SOCIETA and cl.STRUTTURA=s.STRUTTURA and s.LIVELLO = 2 and cl.PADRE=s.ID) "
					+ "	JOIN SRadmin.TCRM_PARAMETRI_DESC ds on (ds.PARADCSOCE = s.SOCIETA and ds.PARADCTABELLA = 'TCRP' and ds.PARADCCODICE = s.DECODIFICA and ds.PARADCLINGUA = 'IT') "
					+" where P.SOCIETA=? AND P.DATA BETWEEN ? AND ? AND P.COMMESSA = ? GROUP BY ds.PARADCDESCRIZIONE, s.ID ORDER BY ds.PARADCDESCRIZIONE";
			PreparedStatement ps = conn.prepareStatement(sql);
			int idx = 1;
			ps.set(idx++, SOCIETA);
			ps.set(idx++, MainActivity.getCalendar().getTime());
			ps.set(idx++, MainActivity.getCalendar().getTime());
			ps.set(idx++, commessa);
			ResultSet resultSet = ps.executeQuery();
			while (resultSet.next()) {
				result.add( new Scuola(resultSet.getInt("ID"), resultSet.getString("SCUOLA")));
			}			
			conn.commit();
			resultSet.close();
			ps.close();
		} catch(ULjException e) {
			Log.e(TAG, e.getMessage());
			Log.e(TAG + ".populateClass", "Preparing list failed");
		}
		return result;
	}
	

	/**
	 * @param societa
	 * @return Elenco dei parametri di configurazione
	 */
	public static HashMap<String, String> getParametriApp(String societa, int commessa) {
		// Loads the CODICE to VALORE pairs for the company and contract, with application id fixed
		// at 10 and language "IT". Returns an empty map when the query fails.
		HashMap<String, String> hParametri = new HashMap<String, String>();
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		try{
			
			String sql = 
					"select	SOCIETA,ID,COMMESSA,CODICE,VALORE,LINGUA "
					+" from	SRadmin.TCRP_APPLICAZIONI_PARAMETRI"
					+" where	SOCIETA	= ? "
					+" and ID	= ? "
					+" and COMMESSA	= ? "
					+" and LINGUA	= ? ";
	
			ps = conn.prepareStatement(sql);
			int idx = 1;
			ps.set(idx++, societa);
			ps.set(idx++, 10);
			ps.set(idx++, commessa);
			ps.set(idx++, "IT");
			resultSet = ps.executeQuery();
			while (resultSet.next()) {
				String sCodice = resultSet.getString("CODICE");
				String sValore = resultSet.getString("VALORE");
				// A repeated CODICE keeps the last value read.
				hParametri.put( sCodice, sValore );
			}			
			resultSet.close();
			ps.close();
		} catch(ULjException e) {
			Log.e(TAG, e.getMessage());
		}finally{
			try{
				if (resultSet != null) resultSet.close();
				if (ps != null) ps.close();
			}catch(ULjException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return hParametri;
	}

}
