/*
 * Runs a command-line batch send of every file in a configured folder. main checks the arguments
 * and stores the function and password, then avvia calls initInvia, doListaInviaFromDir and
 * doInvio in that order. initInvia reads invioMF.txt, validates the folder, the access mode and
 * the services key, opens fileLog and creates CI. The listing step keeps only files that pass CI's
 * per-file check and counts the rest. doInvio hands the settings and the list to InvioMF, reads
 * back its totals and logs a summary. Every validation failure ends the process with
 * System.exit(0).
 */
package talvalix.V9TJU003.inviomf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import talvalix.V9TJU000.utility.CurrentDirectory;
import talvalix.V9TJU000.utility.LogError;

public class StartInvioMF {

	private InvioMF IMF = null;
	private ControlloreInvio CI = null;
	private PrintWriter fileLog = null;
	/**
	 * Sum of the sent, failed and rejected counts, set in doInvio; the summary is written only
	 * when it is nonzero.
	 */
	private int TotFileInviati = 0;
	private int TotFileOK = 0;
	private int TotFileNOK = 0;

	private String function = "";

	private String pathFileConfig = "";

	private String pathFileIn = "";

	private String password = "";

	private String servicesKey = "";

	private String conn = "";

	private String proxy = "";

	private String porta = "";

	private String pathFileLog = "";

	private Vector listaInvii;
	
	/**
	 * Files rejected by the per-file check while listing; it is never reset, and it is added into
	 * TotFileInviati.
	 */
	private int totNO_autenticati = 0;
	
	private VersioneApplicazione VA = new VersioneApplicazione();
	
	
	private static final int IS_IN_LIST = 0x1;		
	private static String FS = File.separator;

	public void avvia() {

		try {

			// The match ignores case, so "invia" also works; any other function does nothing here.
			if (function.toUpperCase().equals("INVIA")) {

				// The order matters: initInvia opens fileLog and creates CI, and both writeLog and
				// the listing step use them.
				if (!initInvia())
					System.exit(0);
				
				// Listing errors get their own catch so they are logged and the process exits
				// before anything is sent.
				try {
					doListaInviaFromDir();					
				} catch (Throwable e) {
					writeLog("Errore nel comporre la lista dei file da inviare");
					e.printStackTrace();
					System.exit(0);
				}
				doInvio();
			}

		} catch (Throwable e) {
			
			writeLog("Errore nella fase elaborativa");
			e.printStackTrace();
		}
	}
	
	public void doInvio() {
		
		// On Windows this sets the JVM-wide default zone, which the end timestamp below and any
		// later default-zone dates then use.
		if (System.getProperty("os.name").startsWith("Win"))
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
		
		TotFileOK = 0;
		TotFileNOK = 0;

		IMF = new InvioMF(fileLog);
		IMF.setKey(servicesKey);
		IMF.setPassword(password);
		IMF.setPath(pathFileIn);
		IMF.setTipoConnessione(conn);
		IMF.setProxy(proxy);
		IMF.setPorta(porta);
		IMF.setListaFile(listaInvii);
		// The totals are read only after invio returns, so they reflect the whole batch.
		IMF.invio();
		TotFileOK = IMF.getTotOK();
		TotFileNOK = IMF.getTotNOK();
		// Example: 5 sent, 1 failed and 2 rejected give 8 files processed.
		TotFileInviati = TotFileOK + TotFileNOK + totNO_autenticati;

		String dataora = "";
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"dd/MM/yyyy HH:mm:ss");
		dataora = dateFormat.format(now);
		writeLog("\nFINE OPERAZIONE DI INVIO - " + dataora + "\n\n");
		if (TotFileInviati != 0)
			showRiepilogoInvio();

	}
	
	private void doListaInviaFromDir() {
		File di = new File(pathFileIn);
		
		String[] fd = di.list();
		int i = 0;

		// A new Vector replaces any previous list, so each run starts empty.
		listaInvii = new Vector();
		listaInvii.removeAllElements();

		writeLog("\n\nLISTA FILE DA INVIARE :  ");
		while (i < fd.length) {
			// Every directory entry is logged, but only regular files are checked and counted.
			String pathFile = pathFileIn + FS + fd[i++];
			writeLog("\n - " + pathFile);
			File f = new File(pathFile);
			if (f.isFile()) {
				
				// A file that passes is queued for sending; one that fails is only counted and is
				// never sent.
				if (CI.doControlliSingoloFile(pathFile))				
					listaInvii.addElement(pathFile);
				else
					totNO_autenticati++;
			}
		}
		writeLog("\nTOTALE FILE DA INVIARE :  " + listaInvii.size());
	}
	
	private boolean initInvia() {

		System.out.println("\n");
		System.out.println(VersioneApplicazione.getVersione());
		System.out.println("\n");
		
		// -1 means the file is missing, empty or has no lines, -2 means reading threw, and -9
		// means too few parameters were counted.
		int codErrore = leggiFileConfig();
		if (codErrore == -1 || codErrore == -2) {

			System.out.println("\n");
			System.out
					.println("Il file di configurazione non esiste o e' vuoto o non risulta leggibile");
			System.out.println("PROCEDURA DI INVIO INTERROTTA");
			System.exit(0);
			return false;
		} else if (codErrore == -9)
		{
			System.out.println("\n");
			System.out
					.println("Il file di configurazione non contiene tutti i parametri richiesti");
			System.out.println("PROCEDURA DI INVIO INTERROTTA");
			System.exit(0);
			return false;		
		}
		File fd = new File(pathFileIn);
		if (!fd.isDirectory()) {

			System.out.println("\n");
			System.out
					.println("ARG1  - Cartella contenente i file da inviare inesistente : <"
							+ pathFileIn + ">");
			System.out.println("PROCEDURA DI INVIO INTERROTTA");
			System.exit(0);
			return false;
		}

		String[] fl = fd.list();
		if (fl.length == 0) {

			System.out.println("\n");
			System.out
					.println("ARG1  - Cartella contenente i file da inviare vuota : <"
							+ pathFileIn + ">");
			System.out.println("PROCEDURA DI INVIO INTERROTTA");
			System.exit(0);
			return false;
		}

		// The 200 limit counts every entry in the folder, subdirectories included.
		if (fl.length > 200) {

			System.out.println("\n");
			System.out.println("ARG1  - Cartella contenente " + fl.length
					+ " file da inviare : <" + pathFileIn + ">");
			System.out
					.println("ARG1  - Non e' possibile inviare piu' di 200 file");
			System.out.println("PROCEDURA DI INVIO INTERROTTA");
			System.exit(0);
			return false;
		}

		// leggiFileConfig sets conn to "2" only when an ARG4 line is present, so without that line
		// conn stays empty and the run stops here.
		if (!conn.trim().equals("1") && !conn.trim().equals("2")) {

			System.out.println("\n");
			System.out
					.println("ARG2  - Indicare correttamente la modalita' di accesso al ");
			System.out.println("ARG2  - Servizio Telematico Entratel : <" + conn
					+ ">");
			System.out
					.println("ARG2  - 1 = accesso tramite rete privata Entratel");
			System.out.println("ARG2  - 2 = accesso tramite internet ");
			System.out.println("PROCEDURA DI INVIO INTERROTTA");
			System.exit(0);
			return false;
		}

		if (servicesKey.trim().length() == 0) {

			System.out.println("\n");
			System.out
					.println("ARG3  - Il nome utente della sezione 2 della busta (accesso ai servizi) : <"
							+ servicesKey + "> non e' stato indicato");
			System.out.println("PROCEDURA DI INVIO INTERROTTA");
			System.exit(0);
			return false;
		}

		// The key is accepted only if it is at most 8 characters after trimming and either starts
		// with T or equals the one literal value. For example, "T1234567" passes, but "T12345678"
		// fails on length.
		if (!(servicesKey.trim().substring(0, 1).startsWith("T") || servicesKey
				.trim().equals("WX11J7JT"))
				|| servicesKey.trim().length() > 8) {

			System.out.println("\n");
			System.out
					.println("ARG3  - Il nome utente della sezione 2 della busta (accesso ai servizi) : <"
							+ servicesKey + "> non e' stato indicato correttamente");
			System.out.println("PROCEDURA DI INVIO INTERROTTA");
			System.exit(0);
			return false;
		}

		try {

			// Autoflush is on, so each println reaches the file at once; FileOutputStream
			// truncates any existing log.
			fileLog = new PrintWriter(new FileOutputStream(pathFileLog), true);
		} catch (Throwable e) {
			System.out.println("\n");
			System.out.println("ARG4  - Impossibile aprire il file di Log : <"
					+ pathFileLog + ">");
			System.out.println("PROCEDURA DI INVIO INTERROTTA");
			System.exit(0);
			return false;
		}

		writeOnlyLog("\n" + VersioneApplicazione.getVersione() + "\n\n");
		
		// CI gets the same open log writer, so its messages go to the same file.
		CI = new ControlloreInvio(fileLog);
			return true;
	}
	
	private int leggiFileConfig() {
		
		int esito = -9;
		String linea = "";
		// The root string is joined straight to "prog" with no separator added here.
		pathFileConfig = CurrentDirectory.getRoot() + "prog" + FS
				+ "invioMF.txt";
		File f = new File(pathFileConfig);
		if (!f.exists())
			return -1;
		if (f.length() == 0)
			return -1;
		BufferedReader br = null;
		int nroParams = 0;
		try {

			br = new BufferedReader(new FileReader(pathFileConfig));

			linea = br.readLine();
			if (linea == null)
				return (-1);


			// Lines starting with # are skipped. Each key is matched by prefix, and its value is
			// the trimmed text after the first space. With no space, indexOf gives -1, so the
			// whole line is taken. A repeated key overwrites the value but is counted again.
			while (linea != null) {
				if (!linea.startsWith("#")) {
					if (linea.startsWith("ARG1")) {
						pathFileIn = linea.substring(linea.indexOf(" ") + 1)
								.trim();
						System.out.println("ARG1: <" + pathFileIn + ">");
						nroParams++;
					}
					if (linea.startsWith("ARG2")) {
						servicesKey = linea.substring(linea.indexOf(" ") + 1)
								.trim();
						nroParams++;
						System.out.println("ARG2: <" + servicesKey + ">");
					}
					if (linea.startsWith("ARG3")) {
						pathFileLog = linea.substring(linea.indexOf(" ") + 1)
								.trim();
						nroParams++;
						System.out.println("ARG3: <" + pathFileLog + ">");
					}
					// The text after ARG4 is ignored; any ARG4 line sets conn to "2".
					if (linea.startsWith("ARG4")) {
						conn = "2";
						nroParams++;
						System.out.println("ARG4: <" + conn + ">");
					}
					if (linea.startsWith("ARG5")) {
						proxy = "";
						// A bare "ARG5" sets an empty proxy and is not counted; only a longer line
						// counts.
						if (linea.length() > 5) {
							proxy = linea.substring(linea.indexOf(" ") + 1)
									.trim();
							nroParams++;
						}
						System.out.println("ARG5: <" + proxy + ">");
					}
					if (linea.startsWith("ARG6")) {
						porta = "";
						if (linea.length() > 5) {
							porta = linea.substring(linea.indexOf(" ") + 1)
									.trim();
							nroParams++;
						}
						System.out.println("ARG6: <" + porta + ">");
					}
				}
				linea = br.readLine();
			}

			br.close();

			System.err.println("N. parametri impostati: " + nroParams);
			// Four counted lines are enough; for example, ARG1 to ARG4 with no proxy or port gives
			// 4 and esito 0.
			if (nroParams > 3)
				esito = 0;			
		} catch (Throwable e) {
			e.printStackTrace();
			return -2;
		}
		if (esito != 0) 
			System.err.println("Il file di configurazione (invioMF.txt) non contiene tutti i parametri. Errore = "+esito);
		return esito;
	}
	
	public static void main(String[] args) {

		try {
			// The old file is deleted before LogError.getInstance receives the same name.
			File f = new File("logerror.txt");
			if (f.exists())
				f.delete();
			LogError.getInstance("logerror.txt");
			StartInvioMF so = new StartInvioMF();
			
			System.out.println("\n\nStartInvioMF <INVIA> <password per accesso ai servizi>");
			// At least two arguments are required; any extra arguments are ignored.
			if (args.length < 2){
				System.out.println("Comando incompleto: parametri assenti");
				System.exit(0);
			}
			so.function = args[0];
			if (!so.function.toUpperCase().equals("INVIA") ){
				System.out.println("Funzione non supportata");
				System.exit(0);
			}
			// This check always holds here, because any other function has already exited above.
			if (so.function.toUpperCase().equals("INVIA"))
				so.password = args[1];
			
			so.avvia();		
			
		} catch (Throwable e) {
			System.err.println("Exception occurred in main()");
			e.printStackTrace(System.out);
		}
	}


	private void showRiepilogoInvio() {

		String Rep = "", v = "";

		v = "" + TotFileInviati;
		// Each number is right-aligned in a 20-column field; "8" gets 19 leading spaces.
		int FieldLen = 20;
		String SPACES = "                                                                            ";

		Rep += "\n         ELENCO DEI FILE ELABORATI\n\n";

		Rep += "   Totale file elaborati       : "
				+ SPACES.substring(0, FieldLen - v.length()) + v + "\n";
		Rep += "      di cui " + "\n";

		v = "" + totNO_autenticati;
		Rep += "   Totale file non autenticati : "
				+ SPACES.substring(0, FieldLen - v.length()) + v + "\n";

		v = "" + TotFileNOK;
		Rep += "   Totale file non inviati     : "
				+ SPACES.substring(0, FieldLen - v.length()) + v + "\n";
		v = "" + TotFileOK;
		Rep += "   Totale file inviati         : "
				+ SPACES.substring(0, FieldLen - v.length()) + v + "\n";
		// The summary goes only to the log file, not to the console.
		fileLog.println(Rep);

	}


	/**
	 * This can be used only after initInvia has opened fileLog.
	 */
	private void writeLog(String msg) {

		System.out.println(msg);
		fileLog.println(msg);
	}


	private void writeOnlyLog(String msg) {

		fileLog.println(msg);
	}
}
