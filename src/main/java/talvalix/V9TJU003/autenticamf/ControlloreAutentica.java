package talvalix.V9TJU003.autenticamf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import talvalix.V9TJC000.controllo.GestoreListaAutentica;
import talvalix.V9TJU000.utility.HashCodeManager;

/**
 * Checks a file before authentication: reads its first line, then verifies the check code, the
 * name, the end-of-record characters, the header tax code and that no output file already exists.
 * Each failed check stores a message readable through getError and writes it to the log.
 */
public class ControlloreAutentica {

	private String nomeSenzaEstensione = ""; // no estensione
	private String estensione = ""; // con il punto
	private static String FS = File.separator;
	private String CF_recA = "";
	private String CFCert = "";
	private String nomeFileAutenticato = "";
	private String codiceFornitura = "";
	/**
	 * Set only by leggiFile. It stays 0 until doControlli has read the file, so
	 * controlloCaratteriFineRec depends on that read having run first.
	 */
	private int lenRecord = 0;

	private String msgerr = "";
	private PrintWriter fileLog = null;
	private String pathFileOut = "";

	private int lenNomeFile = 0;

	/**
	 * These codes only select the message text in setError; callers never receive them.
	 */
	private static final int ERR_NO_CHECKED = 1;
	private static final int ERR_LEN_NOME = 2;
	private static final int ERR_CAR_CONTR = 3;
	private static final int ERR_FILE_OPEN = 4;
	private static final int ERR_FILE_READ = 5;
	private static final int ERR_FILE_CLOSE = 6;
	private static final int ERR_NO_REC_A = 7;
	private static final int ERR_MUL_REC_A = 8;
	private static final int ERR_NO_REC_B = 9;
	private static final int ERR_NO_REC_Z = 10;
	private static final int ERR_MUL_REC_Z = 11;
	private static final int ERR_CF_FORN = 12;
	private static final int ERR_PRES_FILE = 13;
	private static final int ERR_NOK = 14;
	private static final int ERR_COORD_BANC = 15;
	private static final int ERR_NO_CODAUT = 16;
	private static final int ERR_COMPUTE_HASH = 17;

//--------------------------------------------------------------------------------	

	public ControlloreAutentica(PrintWriter p) {
		// With this constructor pathFileOut stays empty, so controllaEsistenzaFile builds FS +
		// name + ".ccf", which is a path starting at the file system root.
		fileLog = p;
	}
	//--------------------------------------------------------------------------------	
	public ControlloreAutentica(PrintWriter p, String pathFileOut) {

		fileLog = p;

		this.pathFileOut = pathFileOut;

	}

	// -----------------------------------------------------------------------------
	/**
	* Controlla che il codice fiscale estratto dal record di testa dello stesso
	* file uguale a quello contenuto nella <code>X.509 Version 3</code>
	*
	* @param codiceFiscale codice fiscale contenuto nell'attestazione
	*/
	private boolean controllaCF1(String codiceFiscale) {
			
		boolean ris = true;
		// Only the certificate value is trimmed and uppercased; CF_recA is compared as extracted.
		// A null argument throws NullPointerException.
		if (! codiceFiscale.trim().toUpperCase().equals(CF_recA)) {
			
				ris = false;

		}
			
		return ris;
	}

	// -----------------------------------------------------------------------------
	public boolean controllaEsistenzaFile() {
		boolean esiste = false;
		nomeFileAutenticato = "";
		// Example: pathFileOut "out" and nomeSenzaEstensione "ABC" give "out/ABC.ccf" on Unix. The
		// path is kept for the ERR_PRES_FILE and ERR_CF_FORN messages.
		nomeFileAutenticato = new StringBuffer(String.valueOf(pathFileOut)).append(FS).append(
			nomeSenzaEstensione).append(".ccf").toString();
		if (new File(nomeFileAutenticato).exists()) {
			esiste = true;
		}

		return esiste;
	}
	
	// -----------------------------------------------------------------------------
/**
* Controlla se la parte di nome definibile dal download ha la dimensione
* corretta e contiene solo caratteri ammessi
*
* @param nome il nome del file
* @return <code>true</code> se il nome ha la giusta dimensione,
* <code>false</code> altrimenti
*/
private boolean controllaNomeFile(String nome) {
	String nomeCompleto = new StringBuffer(nome).append(estensione).toString();
	GestoreListaAutentica autentica = new GestoreListaAutentica();
	String caratteriAmmessi = "1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM_-";
	// The limit counts the extension as 4 more characters: 26 + 4 = 30. It drops to 8 + 4 = 12
	// when the code does not start with "XXXXX" and the lookup returns "0".
	lenNomeFile = 26;
	
	if (!(codiceFornitura.startsWith("XXXXX")) && ( autentica.getLunghezzaNomeFile(codiceFornitura).equals("0"))) {
		lenNomeFile = 8;
	}
	
	
	// controlla lunghezza nome
	if (nomeCompleto.length() > (lenNomeFile + 4)) return false;
	

	// Only the base name is checked against the allowed characters. The extension is not checked,
	// and an empty base name is refused.
	int nomeLen = nome.length();
	
	if (nomeLen == 0) return false ;
	// Every character must be one of the 64 in caratteriAmmessi. A dot inside the base name fails,
	// e.g. "a.b.txt" leaves the base "a.b".
	for (int i = 0; i < nomeLen; i++) {
		char c = nome.charAt(i);
	 	int isFind = 0 ;
	 	for (int j = 0 ; j< 64 ; j++){ 
			if (c == caratteriAmmessi.charAt(j)){
				 isFind++ ;
			}
	 	}
	 	if (isFind == 0) {
	 		return false ;
	 	} 
	}
	
	return true;
	}

	// -----------------------------------------------------------------------------
	/**
	* Controlla la presenza dei caratteri di controllo alla fine del file
	* senza la determinazione di <code>intm</code>
	*
	* @return <code>true</code> se sono stati trovati i due caratteri di
	* controllo, <code>false</code> altrimenti
	*/
	public boolean controlloCaratteriFineRec(String fileAutentica) {
		boolean risultato = false;

		int bLetti = 0;

		byte[] buffGrossoDaLeggere = new byte[65335];
		File f = new File(fileAutentica);
		
		// len is the first line's length plus 2, so positions len-2 and len-1 hold the two control
		// characters of the first record.
		int len = lenRecord;

		byte[] buffRecordDaLeggere = new byte[len];

		FileInputStream fis = null;
		try {

			fis = new FileInputStream(f);
		} catch (IOException e) {
			risultato = false;
		}

		while (bLetti < len) {
			int bytesRead = 0;
			try {
				bytesRead = fis.read(buffGrossoDaLeggere, 0, 65335);
				// fine del file prima della fine del record: caratteri di controllo assenti
				if (bytesRead == -1)
					break;

				for (int i = 0; i < bytesRead && bLetti + i < len; i++)
					buffRecordDaLeggere[bLetti + i] = buffGrossoDaLeggere[i];

				bLetti += bytesRead;

				
				// The record must end with 0x0D followed by either 0x0A or 0x15.
				if ((buffRecordDaLeggere[len - 1] == 0x0A) || (buffRecordDaLeggere[len - 1] == 0x15))
					{
						if (buffRecordDaLeggere[len - 2] == 0x0D) 
							{
							risultato = true;
							}
					}

			} catch (IOException e) {
				risultato = false;
			}

		}

		try {
			fis.close();
		} catch (IOException e) {
			risultato = false;
		}

		System.out.println("bytes letti: " + bLetti);

		return risultato;
	}

	// -----------------------------------------------------------------------------
	/**
	* Controlla l'hashcode del file
	*
	* @param fileAutentica e' la stringa contenente il filename del file
	* @return <code>true</code> se evvenuta con successo
	* elaborazione, <code>false</code> altrimenti
	*/
	public boolean doControlli(String fileAutentica) {

		try {
			// Must run first: it sets codiceFornitura and lenRecord, which the later checks read.
			codiceFornitura = leggiFile(fileAutentica);

		} catch (Throwable t) {

			// This replaces the ERR_FILE_READ message already set inside leggiFile.
			setError(ERR_NOK, null);
			return false;
		}

		// These supply codes are refused before any other check.
		if (codiceFornitura.startsWith("FTR") || codiceFornitura.startsWith("F24") || codiceFornitura.startsWith("LOC")) {
			setError(ERR_COORD_BANC, null);
			return false;

		}
		// Must come before controllaNomeFile and controllaEsistenzaFile, which read
		// nomeSenzaEstensione and estensione.
		elaboraNomeFile(fileAutentica);

		// verifica del codice di riscontro del file
		if (lenRecord > 1800) {
			// Runs only when the first line is longer than 1798 characters. Result 1 passes; 0
			// means a mismatch, 2 an error, 3 an empty computed code.
			int isHashOk = isFileControllato(fileAutentica);
			if (isHashOk == 0) {
				setError(ERR_NO_CHECKED, null);
				return false;
			} else if ( isHashOk ==2 ) {
				setError(ERR_NO_CODAUT, null);
				return false;
			} else if ( isHashOk ==3 ) {
				setError(ERR_COMPUTE_HASH, null);
				return false;
			}

		}

		if (!controllaNomeFile(nomeSenzaEstensione)) {
			setError(ERR_LEN_NOME, null);
			return false;
		}
		if (!controlloCaratteriFineRec(fileAutentica)) {

			setError(ERR_CAR_CONTR, null);
			System.out.println("*************** controllo caratterifinerec NOK *************");
			return false;
		}
		// For "ARCA0" the header tax code is neither extracted nor compared.
		if (codiceFornitura.equals("ARCA0")) {
		} //false alert non difficare
		else if (!estraiCfRecA(fileAutentica)) {return false;};
		if (controllaEsistenzaFile()) {
			setError(ERR_PRES_FILE, nomeFileAutenticato);
			return false;
		}
		// A mismatch only records the message; the method still returns true.
		if (! codiceFornitura.equals("ARCA0"))
			if (!controllaCF1(CFCert)) {
				setError(ERR_CF_FORN, null);
				
		}

		return true;

	}

	// ------------------------------------------------------------------------------
	/**
	* Elabora il percorso del file
	*
	* @param fileAutentica e' la stringa contenente il filename del file
	*/
	private void elaboraNomeFile(String fileAutentica) {
		String nomeFileTmp = "";
		int posSeparatore = 0;
		int posPunto = 0;

		// Example: "dir/ABC.txt" gives nomeSenzaEstensione "ABC" and estensione ".txt". A name
		// without a dot gives an empty extension.
		posSeparatore = fileAutentica.lastIndexOf(FS);
		if (posSeparatore == (-1))
			nomeFileTmp = fileAutentica;
		else
			nomeFileTmp = fileAutentica.substring(posSeparatore + 1);

		posPunto = nomeFileTmp.lastIndexOf(".");
		if (posPunto == (-1)) {
			nomeSenzaEstensione = nomeFileTmp;
			estensione = "";
		} else {
			nomeSenzaEstensione = nomeFileTmp.substring(0, posPunto);
			estensione = nomeFileTmp.substring(posPunto);
		}
	}

	// ------------------------------------------------------------------------------
	/**
	* Estrae il cf del recod A
	*
	* @param fileAutentica e' la stringa contenente il filename del file
	* @return <code>true</code> se l'operazione si e' conclusa con
	* successo, <code>false</code> altrimenti
	*/
	
	public boolean estraiCfRecA(String fileAutentica) {
		BufferedReader in = null;
		CF_recA = "";

		try {
			in = new BufferedReader(new FileReader(fileAutentica));

		} catch (FileNotFoundException e) {
			setError(ERR_FILE_OPEN, null);
			return false;
		}

		try {
			String line = null;
			line = in.readLine();

			// The tax code is taken only when the first line starts with "A": characters 22 to 37
			// (or up to the end of a shorter line), trimmed. Otherwise CF_recA stays empty and the
			// method still returns true.
			if (line.substring(0, 1).equals("A")) {

				CF_recA = line.substring(22, Math.min(38, line.length())).trim();
			}

			in.close();
		} catch (IOException e) {
			setError(ERR_FILE_READ, null);
			return false;

		}
		try {
			in.close();
		} catch (IOException e) {
			setError(ERR_FILE_CLOSE, null);
			return false;
		}

		return true;

	}

	/*
	* Ritorna la stringa dell'errore
	*
	* @return la stringa dell'errore
	*/
	public String getError() {
		return msgerr;
		}

	// ------------------------------------------------------------------------------
	/**
	* Controlla lo stato del file
	*
	* @param fileAutentica e' la stringa contenente il filename del file
	* @return 1 se il codice di riscontro letto coincide con quello calcolato,
	* 0 se differisce, 2 in caso di errore, 3 se il codice calcolato e' vuoto
	*/
	private int isFileControllato(String fileAutentica) {
		// Returns 1 when the codes match, 0 when they differ, 2 when any Throwable is caught, and
		// 3 when the computed code is blank.
		int isOk = 0;
		String hashRead = "";
		String hashComputed = "";

		HashCodeManager objHashCodeRead = null;

		try {
			objHashCodeRead = new HashCodeManagerMF(fileAutentica);

			try {
				hashRead = objHashCodeRead.readHash();

				hashComputed = objHashCodeRead.computeHash();
				if((hashComputed.equals(hashRead)))
				{
					isOk=1;	
				} else
				{
					isOk =0;
				}
            	// codice di riscontro calcolato vuoto
            	if (hashComputed.trim().equals(""))
            	{
            		isOk =3;
            	}

			} catch (Throwable th) {
				isOk =2;
			} finally {
				// The temporary file is removed whether the comparison succeeds or throws.
				objHashCodeRead.delFileTemp();
			}

		} catch (Throwable t) {
			isOk = 2;
			t.printStackTrace();
		}

		return isOk;
	

	}

	//------------------------------------------------------------------------------

	private String leggiFile(String nomefile) throws Throwable {
		String ris = "";
		
		lenRecord = 0;

		BufferedReader in = null;

		try {

			in = new BufferedReader(new FileReader(nomefile));

			String line = in.readLine();

			//record case con i 2 caratteri di controllo a fine record
			lenRecord = line.length() + 2;

			// substring throws on a line shorter than 22 characters. The catch below sets
			// ERR_FILE_READ and rethrows.
			String tipDoc = line.substring(17, 22);
			if (!line.equals("")) {
				// The supply code is normally characters 15 to 19. For the listed document types
				// it is characters 17 to 21 instead.
				ris = line.substring(15, 20);
				if (tipDoc.equals("73098") || tipDoc.equals("UNI98") || tipDoc.equals("75098")
				 || tipDoc.equals("76098") || tipDoc.equals("77098") || tipDoc.equals("76198")
				 || tipDoc.equals("SCE98") || tipDoc.equals("IVA98")) {
					ris = line.substring(17, 22);
				}
			}

			in.close();

		} catch (Throwable t) {
			if (in != null)
				in.close();
			t.printStackTrace();
			setError(ERR_FILE_READ, null);
			throw (t);
		}
		return ris;
	
	}

//------------------------------------------------------------------------------
	/**
	 * Setta il codice fiscale dell'attestazione
	 *
	 * @param codiceFiscale il codice fiscale dell'attestazione
	 */
	public void setCFCert(String codiceFiscale) {
		
		CFCert = codiceFiscale ;
		
	}
	//------------------------------------------------------------------------------
	/**
	 * Imposta la stringa dell'errore
	 *
	 * @param err l'errore
	 */
	private void setError(int err, String msgtmp) {
		// Cleared on each call, so only the most recent error is kept.
		msgerr = "";
		switch (err) {
			case ERR_NO_CHECKED :
				msgerr = "Il file selezionato non risulta controllato.\n";

				break;

			case ERR_LEN_NOME :
				msgerr =
					"Il nome del file puo' essere composto da numeri, lettere\n";
				msgerr =
					new StringBuffer(msgerr).append(
							"non accentate ed i seguenti caratteri speciali:\n").toString();
				msgerr =
					new StringBuffer(msgerr).append(
							"\"_\" o \"-\". La lunghezza massima per questo documento\n").toString();
				msgerr =
					new StringBuffer(msgerr) .append(
							"prevista e' di " ).append(lenNomeFile).append(" caratteri compresa l'estensione.\n").toString();
				break;

			case ERR_CAR_CONTR :
				msgerr = "Assenza caratteri di controllo.\n";
				msgerr =
					new StringBuffer(msgerr).append(
							"Il file  selezionato non risponde alle specifiche\n").toString();
				msgerr =
					new StringBuffer(msgerr).append(
							"tecniche definite dal Ministero delle Finanze.\n").toString();
				break;

			case ERR_FILE_OPEN :
				msgerr = "Errore in fase di apertura del file.\n";

				break;

			case ERR_FILE_READ :
				msgerr = "Errore durante la lettura del file.\n";

				break;

			case ERR_FILE_CLOSE :
				msgerr = "Errore in fase di chiusura del file.\n";

				break;

			case ERR_NO_REC_A :
				msgerr = "Assenza record A.\n";
				msgerr =
					new StringBuffer(msgerr).append(
							"Il file  selezionato non risponde alle specifiche\n").toString();
				msgerr =
					new StringBuffer(msgerr).append(
							"tecniche definite dal Ministero delle Finanze.\n").toString();
				break;

			case ERR_MUL_REC_A :
				msgerr = "Presenza di piu' record A.\n";
				msgerr =
					new StringBuffer(msgerr).append(
							"Il file  selezionato non risponde alle specifiche\n").toString();
				msgerr =
					new StringBuffer(msgerr).append(
							"tecniche definite dal Ministero delle Finanze.\n").toString();
				break;

			case ERR_NO_REC_B :
				msgerr = "Assenza record B.\n";
				msgerr =
					new StringBuffer(msgerr).append(
							"Il file  selezionato non risponde alle specifiche\n").toString();
				msgerr =
					new StringBuffer(msgerr).append(
							"tecniche definite dal Ministero delle Finanze.\n").toString();
				break;

			case ERR_NO_REC_Z :
				msgerr = "Assenza record Z.\n";
				msgerr =
					new StringBuffer(msgerr).append(
							"Il file  selezionato non risponde alle specifiche\n").toString();
				msgerr =
					new StringBuffer(msgerr).append(
							"tecniche definite dal Ministero delle Finanze.\n").toString();
				break;

			case ERR_MUL_REC_Z :
				msgerr = "Presenza di piu' record Z.\n";
				msgerr =
					new StringBuffer(msgerr).append(
							"Il file  selezionato non risponde alle specifiche\n").toString();
				msgerr =
					new StringBuffer(msgerr).append(
							"tecniche definite dal Ministero delle Finanze.\n").toString();
				break;

			case ERR_CF_FORN :
				// Reads CF_recA, CFCert and nomeFileAutenticato, so it must follow estraiCfRecA
				// and controllaEsistenzaFile, as it does in doControlli.
				msgerr = "Il codice fiscale del fornitore (" + CF_recA + ")\n";
				msgerr =
					new StringBuffer(msgerr).append(
							"presente sul record di testa del file da autenticare\n").toString();
				msgerr =
					new StringBuffer(msgerr).append(
							"non risulta uguale a quello contenuto nell'attestazione\n").toString();
				msgerr =
					new StringBuffer(msgerr).append(
							"d'iscrizione dell'utente (" + CFCert + ").\n\n").toString();
				msgerr =
					new StringBuffer(msgerr).append(
							"Il file " + nomeFileAutenticato + " potrebbe essere scartato.\n").toString();
				break;

			case ERR_PRES_FILE :
				msgerr = "Un file autenticato con lo stesso nome\n";
				msgerr =
					new StringBuffer(msgerr).append(
							"e' presente nella cartella di invio\n").toString();
				msgerr =
					new StringBuffer(msgerr).append(msgtmp + "\n").toString();

				break;

			case ERR_NOK :
				msgerr = "Il file selezionato contiene un codice fornitura\n";
				// If leggiFile threw, codiceFornitura still holds its previous value, which is
				// empty on the first call.
				msgerr = new StringBuffer( msgerr) .append("non riconosciuto (" + codiceFornitura.trim().toUpperCase() + ").\n").toString();
				break;

			case ERR_COORD_BANC :
				msgerr = "Il file selezionato non e' gestito dall'applicazione\n";
				msgerr =
					new StringBuffer(msgerr).append(
							"poiche' richiede l'inserimento delle coordinate bancarie.\n").toString();
				break;
			case ERR_NO_CODAUT :
				msgerr = "Il tipo documento " + codiceFornitura.trim().toUpperCase() + " contenuto nel file selezionato\n";
				msgerr =
					new StringBuffer(msgerr).append(
							"non risulta gestito dalla versione corrente di Entratel.\n").toString();
				msgerr =
					new StringBuffer(msgerr).append(
							"Per poterlo autenticare tramite questa applicazione occorre\n").toString();
				msgerr =
					new StringBuffer(msgerr).append(
							"aggiornare la versione di Entratel\n").toString();
				break;
			case ERR_COMPUTE_HASH :
				msgerr =
					new StringBuffer(msgerr).append(
							"Non e' possibile procedere al calcolo del codice di riscontro\n").toString();
				break;

		}

		// Every error goes to both the console and fileLog, preceded by a separator line.
		writeLog("----------------------------------------------------------------------------");
		writeLog(msgerr);
	}

	//------------------------------------------------------------------------------
	private void writeLog(String messaggio) {
		System.out.println(messaggio);
		fileLog.println(messaggio);
	}

}
