package talvalix.V9TJU003.autenticamf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import talvalix.V9TJU000.utility.CostantiGlobali;
import talvalix.V9TJU000.utility.CurrentDirectory;
import talvalix.V9TJU000.utility.LogError;
import talvalix.V9TJU000.utility.VerificaLunghezzaNome;

public class StartMF {

	private static final int IS_IN_LIST = 1;
	private static String FS = File.separator;

	private Hashtable HTItem = new Hashtable();
	private Hashtable HTResult = new Hashtable();

	private ControlloreAutentica CA = null;
	private Autenticatore Aut = null;

	private PrintWriter fileLog = null;

	// contatori
	private int TotFileElaborati = 0;
	private int TotFileOK = 0;
	private int TotFileNOK = 0;
	private int TotFilePresenti = 0;

	private String pathFileConfig = "";
	private VersioneApplicazione VA = new VersioneApplicazione();

	// Parametri da Linea di comando
	private String function = "";

	// Parametri da File di Configurazione
	private String pathFileIn = "";
	private String pathKey = "";
	private String password = "";
	private String pathFileLog = "";
	private String pathFileOut = "";

	private Apritore Apri = null;
	private ControlloreApri CApri = null;

	/**
	 * Runs one whole AUTENTICA or APRI cycle. Each stage that fails ends the process with
	 * System.exit before the next stage runs.
	 */
	public void avvia() {


//		-----------------------------------------------------------------------
//		se il sistema operativo e' Windows viene impostato il Default TimeZone
//		-----------------------------------------------------------------------
        if ((System.getProperty("os.name")).startsWith("Win")) {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        }
        
        
		CostantiGlobali.getSistemaOp();

		// legge parametri di configurazione dal file e assegna i valori ai paramtri globali
		int retCodeFileConfig = leggiFileConfig();

		// -1 means the file is missing or empty and -2 means it could not be read. Both get the
		// same message.
		if (retCodeFileConfig == -1 || retCodeFileConfig == -2) {
			System.out.println("\n");

			System.out.println("Il file di configurazione non esiste o e' vuoto o non risulta leggibile");
			System.out.println("PROCEDURA DI " + function + " INTERROTTA");
			System.exit(0);
		}

		if (retCodeFileConfig == -9) {
			System.out.println("\n");
			System.out.println("Il file di configurazione non contiene tutti i parametri richiesti");
			System.out.println("PROCEDURA DI " + function + " INTERROTTA");
			System.exit(0);
		}

		// writeLog needs fileLog, so every message before this point goes to System.out only.
		// Autoflush writes each println at once, so lines logged before a System.exit are not
		// lost.
		try {
			fileLog = new PrintWriter(new FileOutputStream(pathFileLog), true);
		} catch (Throwable t) {
			System.out.println("Impossibile aprire il file di Log: " + pathFileLog);
			System.exit(0);
		}

		HTItem.clear();
		HTResult.clear();

		try {
			String dataOraOggi = "";
			DateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

			// function holds only AUTENTICA or APRI here, because main rejects any other value.
			if (function.equals("AUTENTICA")) {

				//---------------------------------------------------------------------------------------
				// controlla presenza variabili di ambiente e inizializza l' APPLICATIVO per l' AUTENTICA
				//---------------------------------------------------------------------------------------
				if (!initAutentica()) {
					System.exit(0);
				}
				//---------------------------------------------------------------------------------------
				// costruisce la lista dei file da AUTENTICARE - Aggiorna  HTItem
				//---------------------------------------------------------------------------------------

				try {
					// The file list is built only after init, because the checks it calls use CA
					// or CApri, which init creates.
					dataOraOggi = formatoData.format(new java.util.Date());
					writeLog("\n\nINIZIO OPERAZIONE DI AUTENTICA - " + dataOraOggi + "\n\n");
					doListaAutenticaFromDir();
				} catch (Throwable t) {
					writeLog("Errore nel comporre la lista dei file da autenticare");
					t.printStackTrace();
					System.exit(0);
				}
				//---------------------------------------------------------------------------------------
				// Lancia l' elaborazione vera e propria dei file  - riempie HTResult
				//---------------------------------------------------------------------------------------
				doAutentica();
			}
			else if (function.equals("APRI")) {
				//---------------------------------------------------------------------------------------
				// controlla presenza variabili di ambiente e inizializza l' APPLICATIVO per l' APRI
				//---------------------------------------------------------------------------------------
				if (!initApri()) {
					System.exit(0);
				}
				//---------------------------------------------------------------------------------------
				// costruisce la lista dei file da Aprire - Aggiorna  HTItem
				//---------------------------------------------------------------------------------------

				try {
					dataOraOggi = formatoData.format(new java.util.Date());
					writeLog("\n\nINIZIO OPERAZIONE DI APERTURA RICEVUTE - " + dataOraOggi + "\n\n");
					doListaApriFromDir();
				} catch (Throwable t) {
					writeLog("Errore nel comporre la lista dei file da elaborare");
					t.printStackTrace();
					System.exit(0);
				}

				//---------------------------------------------------------------------------------------
				// Lancia l' elaborazione vera e propria dei file  - riempie HTResult
				//---------------------------------------------------------------------------------------
				doApri();
			}

		}
		catch (Throwable t) {
			writeLog("Errore nella fase elaborativa");
			t.printStackTrace();
		}
	}// EndMethod

	/*
	  Metodo che apre i FILE della lista HTItem e popola la COLLECTION HTResult con gli esiti
	*/
	public void doApri() {

            if ((System.getProperty("os.name")).startsWith("Win")) {
                TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
            }
            
		String fullPathFileIn = new String();
		String HTvalueItem = new String();
		String EsitoApertura = "";

		// Keys and values are read from two separate enumerations. This relies on keys() and
		// elements() walking the table in the same order, so the input path stays paired with its
		// output name.
		Enumeration en = HTItem.elements();
		Enumeration enKey = HTItem.keys();

		TotFileOK = 0;
		TotFileNOK = 0;
		while (en.hasMoreElements()) {

			fullPathFileIn = (String)enKey.nextElement();
			HTvalueItem = (String)en.nextElement();
			EsitoApertura = Apri.apri(fullPathFileIn, HTvalueItem);

			// HTResult is keyed by the output name, which is unique: doListaApriFromDir accepts only
			// the first of the inputs with the same base name, such as a.txt and a.xml.
			HTResult.put(HTvalueItem, new String(EsitoApertura));
			if (EsitoApertura.equals("OK")) {
				TotFileOK++;
			} else {
				TotFileNOK++;
			}
		}

		Date dataOggi = new Date();
		String dataOraOggi = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(dataOggi);
		writeLog("FINE OPERAZIONE DI APERTURA RICEVUTE - " + dataOraOggi + "\n\n");

		// This counts the files accepted into HTItem, not all the entries in the directory.
		TotFileElaborati = HTItem.size();
		showRiepilogoApri();
	}// EndMethod

	/*
	   --	Metodo che lancia la classe che fa l' AUTENTICAZIONE, sulla lista dei FILE da AUTENTICARE

	   --	Al suo interno fa un ciclo su HTItem e chiama il metodo autentica() per ogni file da AUTENTICARE

	   --	Popola la COLLECTION HTResult -- KEY: NOME del FILE prodotto   VALUE: esito
	 */
	private void doAutentica() {

            if ((System.getProperty("os.name")).startsWith("Win")) {
                TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
            }
            
		String fullPathFileIn = new String();
		String HTvalueItem = new String();
		String esitoAutentica = "";

		Enumeration en = HTItem.elements();
		Enumeration enKey = HTItem.keys();

		TotFileOK = 0;
		TotFileNOK = 0;

		while (en.hasMoreElements()) {

			fullPathFileIn = (String)enKey.nextElement();
			HTvalueItem = (String)en.nextElement();
			esitoAutentica = Aut.autentica(fullPathFileIn, HTvalueItem);

			HTResult.put(HTvalueItem, new String(esitoAutentica));
			if (esitoAutentica.equals("OK")) {
				TotFileOK++;
			} else {
				TotFileNOK++;
			}
		}

		Date dataOggi = new Date();
		String dataOraOggi = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(dataOggi);
		writeLog("FINE OPERAZIONE DI AUTENTICA" + " - " + dataOraOggi + "\n\n");

		TotFileElaborati = HTItem.size();
		showRiepilogoAutentica();
	}// EndMethod

	/*
		Metodo che popola HT collection Item -- KEY: PATH-NOME del FILE  VALUE: HTvalueItem

		Nel caso di APRI il VALUE e' il nome file senza estensione + ".rel"
	 */
	private void doListaApriFromDir() {

		TotFilePresenti = 0;
		String HTvalueItem = new String();

		File DIR = new File(pathFileIn);
		if (!DIR.isDirectory()) {
			writeLog("Il percorso " + pathFileIn + " non e' corretto.");
			System.exit(0);
		}

		// Estraggo i nomi dei file da elaborare
		String[] nomiFile = DIR.list();

		// The 0 and 200 limits are checked against every entry in the directory, subdirectories
		// included.
		if (nomiFile.length == 0) {
			writeLog("\n");
			writeLog("Cartella contenente i file da elaborare vuota : <" + pathFileIn + ">");
			writeLog("PROCEDURA DI APERTURA RICEVUTE INTERROTTA");
			System.exit(0);
		}
		if (nomiFile.length > 200) {
			writeLog("\n");
			writeLog("Cartella contenente " + nomiFile.length + " file da elaborare : <" + pathFileIn + ">");
			writeLog("Non e' possibile elaborare piu' di 200 file");
			writeLog("PROCEDURA DI APERTURA RICEVUTE INTERROTTA");
			System.exit(0);
		}

		// Scorro in una lista
		int indice = 0;
		for (int i = 0; i < nomiFile.length; i++) {

			String pathFullFile = pathFileIn + FS + nomiFile[i];

			indice = i+1;
			System.out.println("\n\n FILE DA ELABORARE (" + indice + "): " + " " + pathFullFile);

			File thisFile = new File(pathFullFile);
			if (thisFile.isFile()) {
				if (CApri.doControlli(pathFullFile)) {
					// The extension from the last dot onward is replaced, so "r.1.txt" gives
					// "r.1.rel". A name without a dot is used whole. A second file with the same
					// output name is refused, so that it does not overwrite the first.
					int punto = nomiFile[i].lastIndexOf(".");
					HTvalueItem = nomiFile[i].substring(0, punto == -1 ? nomiFile[i].length() : punto) + ".rel";
					if (HTItem.contains(HTvalueItem))
						writeLog("Il file " + pathFullFile + " non puo' essere aperto");
					else
						HTItem.put (pathFullFile, HTvalueItem);
				} else {
					writeLog("Il file " + pathFullFile + " non puo' essere aperto");
				}
			}

		}//for

		// Imposta il numero totale dei file presenti nella cartella di ingresso
		TotFilePresenti = indice;
	} // EndMethod

	/*
	  Metodo che popola HT collection Item -- KEY: PATH-NOME del FILE  VALUE: HTvalueItem
	*/
	private void doListaAutenticaFromDir() {

		TotFilePresenti = 0;
		String HTvalueItem = new String();

		File DIR = new File(pathFileIn);
		if (!DIR.isDirectory()) {
			writeLog("Il percorso " + pathFileIn + " non e' corretto.");
			System.exit(0);
		}

		// Estraggo i nomi dei file da elaborare
		String[] nomiFile = DIR.list();

		if (nomiFile.length == 0) {
			writeLog("\n");
			writeLog("Cartella contenente i file da inviare vuota : <" + pathFileIn + ">");
			writeLog("PROCEDURA DI AUTENTICA INTERROTTA");
			System.exit(0);
		}
		if (nomiFile.length > 200) {
			writeLog("\n");
			writeLog("Cartella contenente " + nomiFile.length + " file da autenticare : <" + pathFileIn + ">");
			writeLog("Non e' possibile autenticare piu' di 200 file");
			writeLog("PROCEDURA DI AUTENTICA INTERROTTA");
			System.exit(0);
		}

		// Scorro in una lista
		int indice = 0;
		for (int i = 0; i < nomiFile.length; i++) {

			String pathFullFile = pathFileIn + FS + nomiFile[i];
			indice = i+1;
			System.out.println("\n\n FILE DA AUTENTICARE: (" + indice + "): " + " " + pathFullFile);

			File thisFile = new File(pathFullFile);
			if (thisFile.isFile()) {
				if (CA.doControlli(pathFullFile)) {
					// The output name keeps everything before the last dot and adds ".ccf", so
					// "doc.xml" gives "doc.ccf". A name without a dot is used whole. A second file
					// with the same output name is refused, so that it does not overwrite the first.
					int punto = nomiFile[i].lastIndexOf(".");
					HTvalueItem = nomiFile[i].substring(0, punto == -1 ? nomiFile[i].length() : punto)  + ".ccf";
					if (HTItem.contains(HTvalueItem))
						writeLog("Il file " + pathFullFile + " non puo' essere autenticato\n");
					else
						HTItem.put (pathFullFile, HTvalueItem);
				} else {
					writeLog("Il file " + pathFullFile + " non puo' essere autenticato\n");
				}
			}

			// An interrupt during the pause is ignored, and the loop moves on to the next entry.
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException ie) {
			}
		}//for

		// Imposta il numero totale dei file presenti nella cartella di ingresso
		TotFilePresenti = indice;
	} // EndMethod

	/**
	 * Pads testo on the right with spaces up to lunghezza, so fillSpaces("abc", 6) returns "abc
	 * ". Longer text is returned unchanged. lunghezza may be at most testo.length() plus the
	 * length of the spaces literal, or substring throws.
	 */
	private String fillSpaces(String testo, int lunghezza) {
		String spaces = new String(
				"                                                                                              ");
		// testo gia' lungo quanto richiesto: nessun riempimento
		if (testo.length() >= lunghezza) {
			return testo;
		}
		return testo + spaces.substring(0, lunghezza - testo.length());
	}

	private boolean initApri() {

		writeLog("\n" + VA.getVersione() + "\n\n");

		// CApri must exist before doListaApriFromDir, which calls CApri.doControlli.
		CApri = new ControlloreApri(fileLog);
		Apri = new Apritore(fileLog, pathFileOut);

		Apri.setPathKey(pathKey);
		Apri.setPassword(password);

		return Apri.checkEnvironment();
	}

	//---------------------------------------------------------------------------------------
	// CONTROLLA presenza delle variabili di ambiente e
	// inizializza l' APPLICATIVO per l' AUTENTICA; false se l'ambiente non e' valido
	//---------------------------------------------------------------------------------------
	private boolean initAutentica() {

		writeLog("\n" + VA.getVersione() + "\n\n");

		//--------------------------------------
		// crea la classe di controlli AUTENTICA
		//--------------------------------------
		CA = new ControlloreAutentica(fileLog, pathFileOut);

		//--------------------------------------
		// crea l' Autenticatore
		//--------------------------------------
		Aut = new Autenticatore(fileLog, pathFileOut);

		//------------------------------------------------------------------------------------------------
		// Assegna il percorso della chiave e la password per AUTENTICARE
		//------------------------------------------------------------------------------------------------
		Aut.setPathKey(pathKey);
		Aut.setPassword(password);

		Aut.setTrasmissioneReale(true);

		//---------------------------------------------
		// CONTROLLA l' ambiente per ciclo di AUTENTICA
		//---------------------------------------------

		if (Aut.checkEnvironment() == false) {
			return false;
		} else {
			// CA receives the certificate value only after checkEnvironment succeeds, and before
			// the file list calls CA.doControlli.
			CA.setCFCert(Aut.getCFCert());
			System.out.println(Aut.getCFCert());
			return true;
		}
	}

	/**
	 * Returns 0 when all four ARG values are set, -1 when the file is missing or empty, -2 on a
	 * read error, and -9 otherwise. function must already be set, because it selects the file
	 * name.
	 */
	private int leggiFileConfig() {

		int retCode = -9; // parametri non impostati (vuoti)
		String talvalixCode = "";
		// Any function other than AUTENTICA reads ricevuteMF.txt.
		if (function.equals("AUTENTICA")) {
			pathFileConfig = CurrentDirectory.getRoot() + "prog" + FS + "autenticaMF.txt";
		} else {

			// in questo caso e' in APRI
			pathFileConfig = CurrentDirectory.getRoot() + "prog" + FS + "ricevuteMF.txt";
		}

		System.out.println("file di configurazione: " + pathFileConfig);

		File fileConf = new File(pathFileConfig);

		if (fileConf.exists() && fileConf.length() != 0) {

			BufferedReader in;
			try {
				String line;
				in = new BufferedReader(new FileReader(pathFileConfig));

				line = in.readLine();

				// File non presente - Oppure file vuoto
				if (line == null) {
					return -1;
				}

				// ALGORITMO di lettura RIGA-a-RIGA del file di propertis
				int ncrt = 0;
				while (line != null) {
					// Lines starting with "#" are comments. Lines that match no ARG prefix are
					// ignored.
					if (line.startsWith("#")) {
						line = in.readLine();
						continue;
					}

					if (line.startsWith("ARG1")) {
						// The value is whatever follows the first space, trimmed. For example,
						// "ARG1  C:\in " gives "C:\in".
						pathFileIn = line.substring(line.indexOf(" ") + 1).trim();
						if(!pathFileIn.equals(""))
							ncrt++;

						System.out.println("ARG1: <" + pathFileIn + ">");
					}

					if (line.startsWith("ARG2")) {
						pathKey = line.substring(line.indexOf(" ") + 1).trim();
						if(!pathKey.equals(""))
							ncrt++;

						System.out.println("ARG2: <" + pathKey + ">");
					}

					if (line.startsWith("ARG3")) {
						pathFileOut = line.substring(line.indexOf(" ") + 1).trim();
						if(!pathFileOut.equals(""))
							ncrt++;

						System.out.println("ARG3: <" + pathFileOut + ">");
					}

					if (line.startsWith("ARG4")) {
						pathFileLog = line.substring(line.indexOf(" ") + 1).trim();
						if(!pathFileLog.equals(""))
							ncrt++;

						System.out.println("ARG4: <" + pathFileLog + ">");					}
					line = in.readLine(); // read next line
				}

				in.close();
				System.err.println("N. parametri impostati: " + ncrt);
				// Each non-empty ARG line adds 1, so more than 3 means four settings were counted.
				// A repeated ARG line is counted again.
				if (ncrt > 3) {
					return 0;
				} else {
					System.err.println("Il file di configurazione non contiene tutti i parametri. Errore = " + retCode);
					return retCode;
				}

			} catch (Throwable t) {
				t.printStackTrace();
				return (-2);
			}
		} else {
			return (-1);
		}

	}

	public static void main(String[] args) {
		try {

			File FLogError = new File("logerror.txt");


			// logerror.txt is deleted before LogError opens it, so each run starts with a fresh
			// error log.
			if (FLogError.exists()) {
				FLogError.delete();
			}


			LogError logError = LogError.getInstance("logerror.txt");
			StartMF st = new StartMF();
			if (args.length < 2) {
				System.out.println("StartMF <AUTENTICA|APRI> <password>");
				System.exit(0);
			}

			st.function = args[0].toUpperCase();
			// True when the function is neither AUTENTICA nor APRI. The single & evaluates both
			// comparisons.
			boolean nonSupportata = st.function.toUpperCase().equals("AUTENTICA") == false & st.function.toUpperCase()
					.equals(
					"APRI") == false;
			if (nonSupportata) {
				System.out.println("Funzione non supportata");
				System.out.println("StartMF <AUTENTICA|APRI> <password>");
				System.exit(0);
			}

			if (st.function.toUpperCase().equals("AUTENTICA") || st.function.toUpperCase().equals("APRI")) {
				// args[1] is taken as the password. Any further arguments are ignored.
				st.password = args[1];
			}

			// function and password must be set before avvia, because leggiFileConfig picks the
			// file from function and the init methods pass the password on.
			st.avvia();
		} catch (Throwable t) {
			System.err.println("Exception occurred in main()");
			t.printStackTrace(System.out);
		}
	}

//	-----------------------------------------------------------------------
//	Legge gli item di HTResult - FILE_COMPOSTO - che contiene l' esito
//	-----------------------------------------------------------------------
	private void showRiepilogoApri() {

		String FULLPATHNAMEFILEOUT = new String();
		String EsitoApertura = "";
		VerificaLunghezzaNome VLN = new VerificaLunghezzaNome();
		String riepilogoTmp;

		riepilogoTmp = "\n         Elenco dei file elaborati\n\n";
		riepilogoTmp += "   Totale file trovati nella cartella : " + TotFilePresenti + "\n";
		riepilogoTmp += "   Totale file elaborati              : " + TotFileElaborati + "\n";
		riepilogoTmp += "   Totale file con esito positivo     : " + TotFileOK + "\n";
		riepilogoTmp += "   Totale file con esito negativo     : " + TotFileNOK + "\n\n";
		riepilogoTmp += "   File aperto                                Esito\n\n";

		Enumeration en = HTResult.elements();
		Enumeration enKey = HTResult.keys();
		while (en.hasMoreElements()) {

			// Result keys are plain output names, so the output folder is prepended here only for
			// display.
			FULLPATHNAMEFILEOUT = pathFileOut + FS + (String)enKey.nextElement();
			// Max length per i nomi di file lunghi
			String controllato = VLN.controllaLunghezza(FULLPATHNAMEFILEOUT, 73);
			EsitoApertura = (String)en.nextElement();
			// Padding to 75 lines up the Esito column after the name, which is at most 73
			// characters.
			riepilogoTmp += fillSpaces(controllato, 75) + " - " + EsitoApertura + "\n";
		}

		fileLog.println(riepilogoTmp);
	}// EndMethod

	// AUTENTICA
	private void showRiepilogoAutentica() {

		String FULLPATHNAMEFILEOUT = new String();
		String esitoAutentica = "";
		String riepilogoTmp;

		riepilogoTmp = "\n         Elenco dei file elaborati\n\n";
		riepilogoTmp += "   Totale file trovati nella cartella : " + TotFilePresenti + "\n";
		riepilogoTmp += "   Totale file elaborati              : " + TotFileElaborati + "\n";
		riepilogoTmp += "   Totale file con esito positivo     : " + TotFileOK + "\n";
		riepilogoTmp += "   Totale file con esito negativo     : " + TotFileNOK + "\n\n";
		riepilogoTmp += "   File autenticato                                Esito\n\n";

		Enumeration en = HTResult.elements();
		Enumeration enKey = HTResult.keys();
		while (en.hasMoreElements()) {

			FULLPATHNAMEFILEOUT = pathFileOut + FS + (String)enKey.nextElement();
			esitoAutentica = (String)en.nextElement();
			// Names longer than 70 characters are not shortened, so they push the Esito column out
			// of line.
			riepilogoTmp += fillSpaces(FULLPATHNAMEFILEOUT, 70) + " - " + esitoAutentica + "\n";
		}

		fileLog.println(riepilogoTmp);
	}// EndMethod

	private void writeLog(String messaggio) {
		System.out.println(messaggio);
		fileLog.println(messaggio);
	}
}
