package talvalix.V9TJU003.autenticamf;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import talvalix.V9TJS000.sicurezza.GestoreFirma;
import talvalix.V9TJS000.sicurezza.GestoreFirmaException;
import talvalix.V9TJS000.sicurezza.GestoreKeyStoreException;
import talvalix.V9TJS000.sicurezza.GestoreKeystore;
import talvalix.V9TJU000.utility.CurrentDirectory;
import talvalix.V9TJU000.utility.ExecutorExt;


/**
 * Verifies a receipt file with the user's key store, saves the extracted relation as a ".rel" file
 * in pathFileOut, and moves the receipt under documenti/ricevute/compresse.
 */
public class Apritore {

	private final static int KEY_NOT_PRESENT = 1;
	private final static int DISK_NOT_PRESENT = 2;
	private final static int KEY_PASSW_NOT_CORRECT = 3;
	private final static int KEY_NOT_VALID = 4;

	private String pathKey;
	private String pathFileOut;

		private GestoreFirma GF = null;
    private GestoreKeystore GK = null;

		private static String FS = File.separator;

		/**
		 * The temporary files tempric and temprel live here, so every Apritore under the same root
		 * shares them.
		 */
		private String pathMacro = new String(CurrentDirectory.getRoot() + "prog" +
				FS);
		private ExecutorExt executor = null;

		private String passwordKey = new String("");

		private java.io.PrintWriter fileLog;



	public Apritore(java.io.PrintWriter fileLog){
		this.fileLog = fileLog;
	}
  
  public Apritore(java.io.PrintWriter fileLog, String pathFileOut){
		this.fileLog = fileLog;
    this.pathFileOut = pathFileOut;
	}



  /**
   * Verifica il file di ricevute indicato, salva la relazione estratta in pathFileOut
   * e sposta il file di ricevute nella cartella documenti/ricevute/compresse.
   *
   * @param nomeFileInput file di ricevute da elaborare
   * @param password non utilizzato: viene usata la password impostata con setPassword
   * @return "OK" oppure il messaggio di errore
   */
  public String apri(String nomeFileInput, String password){

    String tempRicevuta = new StringBuffer(pathMacro).append("tempric").toString();
    String tempRelazione = new StringBuffer(pathMacro).append("temprel").toString();
    String pathKeyStore = new StringBuffer(String.valueOf(pathKey)).append(FS).append(
          "UTENTE.KS").toString();

    File FileRelTemp = new File(tempRelazione);
    // Removes a relation left by an earlier run, so a failed verification cannot pass an old file
    // on as the new result.
    FileRelTemp.delete();

    System.out.println("\n\n------------\n\n INIZIO ELABORAZIONE DEL FILE:  "+nomeFileInput);

    int pos_fs = nomeFileInput.lastIndexOf(FS);
    String nome_rcc = nomeFileInput.substring(pos_fs+1,nomeFileInput.length());

    try {
      eliminaHeader(nomeFileInput, tempRicevuta);
      }
      catch (IOException ex) {
        del(tempRicevuta);
        return "Errore - Header non valida";
      }


      try {

        String pathGestoreFirma = CurrentDirectory.getRoot() + "prog";
        System.out.println(pathGestoreFirma);

        GF = new GestoreFirma(pathGestoreFirma);
        GF.makeVerify(pathKeyStore, getPassword(), tempRicevuta, tempRelazione);

        // For "ABC.rcc" this gives "ABC", the relation "ABC.rel" and the destination
        // ".../compresse/ABC.rcc". A name without a dot is used whole.
        int posPunto = nome_rcc.lastIndexOf(".");
        if (posPunto == -1) // il nome non ha estensione
          posPunto = nome_rcc.length(); // punto= lunghezza della stringa

        String strNomeF = nome_rcc.substring(0, posPunto); // strNomeF escluso estensione
        String nomeFileDaApriRel = new StringBuffer(String.valueOf(pathFileOut)).append(FS).append(strNomeF).append(".").append("rel").toString();

        String nomeFileDaProteggere = new StringBuffer(String.valueOf(CurrentDirectory.getRoot())).append("documenti").append(FS).append("ricevute").append(FS).append("compresse").append(FS).append(strNomeF).append(".").append("rcc").toString();



        File FileRelazione = new File(nomeFileDaApriRel);

        // The existing relation is removed first so that the move below can take its name.
        if (FileRelazione.exists()) {
          FileRelazione.delete();
        }

        System.out.println("Copia file in altre cartelle");
        // Files.move sposta anche tra volumi diversi e solleva un errore se lo spostamento fallisce
        Files.move(FileRelTemp.toPath(), FileRelazione.toPath(), StandardCopyOption.REPLACE_EXISTING);

        File fileRicevuta = new File(nomeFileInput);
        File proteggfile = new File(nomeFileDaProteggere);

        // This relative name resolves against the process working directory, not against
        // CurrentDirectory.getRoot().
        File old = new File("ricevute");

        // The temporary receipt is no longer needed once verification has written temprel.
        del(tempRicevuta);


        // se il file di input e' gia' quello di destinazione lo si sposta passando per un nome temporaneo
        if(nomeFileInput.toUpperCase().equals(nomeFileDaProteggere.toUpperCase())){
            System.out.println("dentro if");
            fileRicevuta.renameTo(old);
            old.renameTo(proteggfile);
        }
        else{
            // The old copy at the destination is deleted so the move below can succeed.
            if (proteggfile.exists()) {
              proteggfile.delete();
            }
            Files.move(fileRicevuta.toPath(), proteggfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
          }


          System.out.println("\n\n FINE ELABORAZIONE OK\n\n------------");
          return "OK";

	}catch (GestoreKeyStoreException ex) {
          ex.printStackTrace();
          del(tempRicevuta);
          String msgErrore = "";
          // The key store's wrong-password error is shown as such. Any other number is shown with
          // its message and number.
          if (ex.getErrornum() == GestoreKeystore.KS_PASSWORD_ERRATA)
            msgErrore = "Attenzione!\n\nPASSWORD ERRATA";
          else
          msgErrore = new StringBuffer("Attenzione!\n")
          .append(ex.getMessaggio()).append("\nErrore n. ")
          .append(ex.getErrornum()).toString();

            return msgErrore;

        } catch (GestoreFirmaException ex) {
        System.out.println("dettaglio:  "+ex.getDettaglio());
          ex.printStackTrace();
		    String msgErrore = "";
		    String property = System.getProperty("os.name");
		    // Se sono in ambiente mac ed e' stato sollevato
		    // un errore del tipo Errore n.166
		    // la causa e' collegata al disco rigido:
		    // su Mac il disco deve chiamarsi
		    // MACINTOSH HD
		    if (ex.getErrornum() == GestoreFirma.ERRORE_FILE && property.regionMatches(true, 0, "mac", 0, 3) && ex.getDettaglio().trim().indexOf("n.166") != -1) {
		    msgErrore = new StringBuffer("Attenzione!\n").append(
		        ex.getMessaggio()).append("\nErrore n. ").append(
		        ex.getErrornum()).append(
		        "\n\nVerificare che il nome del disco\nrigido sia \"MACINTOSH HD\", se\nrisulta diverso provare a\nrinominarlo.").
		        toString();
		    } else {
		    msgErrore = new StringBuffer("Attenzione!\n").append(
		        ex.getMessaggio()).append("\nErrore n. ").append(
		        ex.getErrornum()).toString();
        }

            del(tempRicevuta);
            return msgErrore;
        } catch (Exception ex) {
          ex.printStackTrace();
          del(tempRicevuta);
          return "Attenzione!\nErrore durante la fase di\nelaborazione delle ricevute.\nErrore n. ELAB-RIC-01";
        
        }catch (Throwable ex){
            return "NOK - Errore nella creazione del file di ricevute";
        }
          }

	/**
	 * Returns true only when the key folder holds UTENTE.KS, and on Windows at most 3 entries. It
	 * shows an error when it returns false.
	 */
	public boolean checkEnvironment(){
		return controllaKey();
	}

	private boolean controllaKey() {

		try {

			if (!discoChiavePrivata(getPathKey())) {
				showError(KEY_NOT_PRESENT, null);

				return false;
			}
			return true;
		} catch (NullPointerException nullP) {

			showError(DISK_NOT_PRESENT, null);

			return false;
		}

	}

	private boolean del(String pathName) {
		File myFile = new File(pathName);
		if (myFile.exists())
			return myFile.delete();
		return true;
	}

	/**
	 * A null pathKey, or a path that is not a readable directory (where list() returns null), ends
	 * in a NullPointerException. controllaKey reports that as DISK_NOT_PRESENT.
	 */
	private boolean discoChiavePrivata(String pathKey) throws
			NullPointerException {
		String[] nomiFile;

		//capisco il numero di file
		nomiFile = new File(pathKey).list();
		//in ambiente windows la cartella della chiave non deve contenere piu' di 3 file
		if ( (System.getProperty("os.name").regionMatches(true, 0, "win", 0, 3))) {
			if (nomiFile.length > 3) {
				return false;
			}
		}

		for (int i = 0; i < nomiFile.length; i++) {

			// The key store name is matched without regard to case, so "utente.ks" is accepted.
			if (nomiFile[i].toUpperCase().equals("UTENTE.KS")) {
				return true;
			}
		}
		return false;
	}




	/**
	 * Copies pathInput to pathTemp without its first 10 bytes, so a 1000-byte file gives a
	 * 990-byte copy. The whole file is read into memory, and its length is cast to int. A file
	 * shorter than its 10-byte header throws IOException.
	 */
	private void eliminaHeader(String pathInput, String pathTemp) throws  IOException{
		// copio il file in pathTemp senza i primi 10 byte (header)

		byte[] fullBuffer = null;
		byte[] buffer = null;
		int lunghezzaFile = (int) (new File(pathInput).length());
		RandomAccessFile inputFile = null, outputFile = null;
		if (lunghezzaFile < 10)
			throw new IOException("Header non valida");
		try {

			fullBuffer = new byte[lunghezzaFile];
			inputFile = new RandomAccessFile(pathInput, "r");
			outputFile = new RandomAccessFile(pathTemp, "rw");



			inputFile.read(fullBuffer);

			buffer = new byte[lunghezzaFile - 10];

			for (int i = 10; i < lunghezzaFile; ++i) {
				buffer[i - 10] = fullBuffer[i];
			}

			outputFile.write(buffer);
			inputFile.close();
			outputFile.close();
		} finally {
			// chiusura anche in caso di errore
			if (inputFile != null) inputFile.close();
			if (outputFile != null) outputFile.close();
		}
	}

  /**
   * @return the password
   */
  public String getPassword() {
    return passwordKey;
  }

  /**
   * @param passwordKey the password to set
   */
  public void setPassword(String passwordKey) {
    this.passwordKey = passwordKey;
  }

  /**
   * @return the pathKey
   */
  private String getPathKey() {
    return pathKey;
  }

  /**
   * @param pathKey the pathKey to set
   */
  public void setPathKey(String pathKey) {
    this.pathKey = pathKey;
  }

	/**
	* Metodo che scrive i messaggi di errore nel log e sulla console
	*
	* @param err codice che identifica l'errore
	* @param dettaglio utilizzato per mostrare del testo insieme al errore
	*/
	private void showError(int err, String dettaglio) {
		// An unknown code leaves the message empty, and it is still written to the log and the
		// console.
		String message = "";

		switch (err) {
			case KEY_NOT_PRESENT:
				message = new StringBuffer(message).append("Il floppy inserito non contiene\n").toString();
				message = new StringBuffer(message).append("la chiave privata dell'utente.\n").toString();

				break;
			case DISK_NOT_PRESENT:

				message = new StringBuffer(message).append("Il floppy non e' inserito nel drive o non\n").toString();
				message = new StringBuffer(message).append("contiene  la chiave privata  dell'utente.\n").toString();

				break;
			case KEY_PASSW_NOT_CORRECT:
				message = new StringBuffer(message).append("Attenzione : la password indicata\n").toString();
				message = new StringBuffer(message).append("non e' corretta.\n").toString();

				break;
			case KEY_NOT_VALID:
				message = new StringBuffer(message).append("Attenzione : la chiave privata\n").toString();
				message = new StringBuffer(message).append("non risulta integra.\n").toString();
				message = new StringBuffer(message).append("Errore: n. ").append(dettaglio).append("\n").toString();

				break;
		}

		fileLog.println(message);
		System.out.println(message);

	}
}
