/*
 * Signs an input file with the user's keystore and copies the signed result, preceded by a short
 * header record, into an output folder. A caller first sets the key directory, the password and
 * the transmission flag. It then runs checkEnvironment, which validates the password, the
 * certificate and the key disk, and stores the certificate's code and site. autentica builds a
 * header from the input's first line and those stored values, has GestoreFirma sign into the
 * scratch file "fileappo" under the prog folder, checks the result's size and copies it to the
 * output path. autentica reports failures as returned strings; the checks report them through
 * showError, which writes to the log and the console.
 */
package talvalix.V9TJU003.autenticamf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

import talvalix.V9TJS000.sicurezza.GestoreCertificato;
import talvalix.V9TJS000.sicurezza.GestoreFirma;
import talvalix.V9TJS000.sicurezza.GestoreFirmaException;
import talvalix.V9TJS000.sicurezza.GestoreKeyStoreException;
import talvalix.V9TJS000.sicurezza.GestoreKeystore;
import talvalix.V9TJU000.utility.CurrentDirectory;
import talvalix.V9TJU000.utility.ExecutorExt;
import talvalix.V9TJU000.utility.FileCopy;

/**
 * Project Autenticamf
 */
public class Autenticatore {


	/**
	 * Error codes that showError turns into multi-line messages; within this class only codes 7,
	 * 8, 9 and 11 are ever passed to it.
	 */
	private static final int CERT_UTE_NOT_FOUND    = 1 ; // Attestazione utente non presente
	private static final int CERT_AMM1_NOT_FOUND   = 2 ; // Attestazione ente1 non presente
	private static final int CERT_AMM2_NOT_FOUND   = 3 ; // Attestazione ente2 non presente
	private static final int SECURITY_NOT_VALID    = 4 ; // Ambiente di sicurezza non valido
	private static final int CERT_READ_ERROR       = 5 ; // ERRORE IN LETTURA CERTIO
	private static final int HELP_ERROR            = 6 ; // ERRORE IN LETTURA FILE AIUTO
	private static final int KEY_NOT_PRESENT       = 7 ; // CHIAVE PRIVATA NON PRESENTE
	private static final int DISK_NOT_PRESENT      = 8 ; // FLOPPY NON INSERITO
	private static final int CERT_UTE_CORRUPTED    = 9 ; // Attestazione utente corrotta
	private static final int CERT_AMM1_CORRUPTED   = 10; // Attestazione ente1 corrotta
	private static final int KEY_PASSW_NOT_CORRECT = 11; // Password Chiave non corretta
	private static final int KEY_NOT_VALID         = 12; //Chiave privata non valida
	
	private static String FS = File.separator;
	
	/**
	 * Scratch folder under the application root; the scratch files "fileappo" and "fileIn" live
	 * here and are removed by delFileAuth or autentica.
	 */
	private String pathMacro = new String(CurrentDirectory.getRoot() + "prog" + FS);
	private ExecutorExt executor = null;
	private String tipoUtenteCertificato = new String();
	private String codiceFiscaleCertificato  = new String();
	/**
	 * Set through setPassword; the same value is length-checked in checkCertificati and then
	 * passed to the keystore and to makeSign.
	 */
	private String passwordKey = new String("");


	private String codiceFornitura = "";

	/**
	 * Chooses the five-character suffix added to the header in autentica: "****N" when true,
	 * "T***N" when false.
	 */
	private boolean txReale = false;
 
	private GestoreFirma GF = null;
	private GestoreCertificato GC = null;
	private GestoreKeystore GK = null;

	private PrintWriter fileLog;
	
	/**
	 * Folder expected to hold UTENTE.KS; if it is never set, new File(null) in discoChiavePrivata
	 * throws NullPointerException, which controllaKey reports as DISK_NOT_PRESENT.
	 */
	private String pathKey;
	
	/**
	 * Filled by checkCertificati from the certificate's CF value; impostaDati puts both at the
	 * front of the header, so without checkEnvironment the header starts with 16 spaces and an
	 * empty site.
	 */
	private String cf_cert = "";
	private String sede_cert = "";
  private String sede = "";

	/**
	 * Destination folder for the signed file built in autentica.
	 */
	private String pathFileOut = "";


	/**
	 * The log writer is used directly by showError and writeLog, so it must be non-null before any
	 * check reports an error.
	 */
	public Autenticatore(PrintWriter fileLog, String percorso){
		this.fileLog = fileLog;
		this.pathFileOut = percorso;
	}

//////////////////////////////////////////////////////////////////////////////////////////////
/////                metodo principale firma dei dati                   /////////////////////
//////////////////////////////////////////////////////////////////////////////////////////////

//*****

	public String autentica(String nomeFileIn, String nomeFile){
    
		// Signing always writes to this fixed scratch path; a leftover from an earlier run is
		// deleted first so that the size check and the copy only see this run's output.
		String nomeFileGenerato = pathMacro + "fileappo";
		String nomePercorsoChiave = pathKey + FS + "UTENTE.KS";
         
         
		File appofile = new File(nomeFileGenerato);
		if(appofile.exists())
			appofile.delete();
         
 		try{
       // impostaDati returns an empty string for an empty or unreadable input, which stops the
       // work here before any signing takes place.
       String data = impostaDati(nomeFileIn);
       
       if(data.trim().equals("")) return "Errore - Impostazione dati della testata";
       
			 System.out.println("\n\n------------\n\n INIZIO ELABORAZIONE DEL FILE: " + " " + nomeFileIn);

       boolean nocompr = true;
			 
			 String pathGestoreFirma = CurrentDirectory.getRoot() + "prog";
			 GF = new GestoreFirma(pathGestoreFirma);
			 GF.setHeader(data);
        
			 // Uses the keystore under pathKey with the current password to sign nomeFileIn into
			 // the scratch file, with the header set on the line before.
			 GF.makeSign(nomePercorsoChiave,getPassword(),nomeFileIn,nomeFileGenerato,nocompr);

      } catch(GestoreKeyStoreException ex) {
          // Keystore, signing and out-of-memory failures are returned as text rather than thrown,
          // so callers must compare the result with "OK".
          return  "Attenzione!\n"+ex.getMessaggio()+"\nErrore n. "+ex.getErrornum(); 
      } catch(GestoreFirmaException ex) {
          return  "Attenzione!\n"+ex.getMessaggio()+"\nErrore n. "+ex.getErrornum(); 
      } catch(OutOfMemoryError omem) {
          return "Errore - Memoria insufficiente";
      }
			       

			// controllo lunghezza file generato
			if(!controllaLunghezza(3145728, nomeFileGenerato)) 
					return  "Errore - File creato superiore a 3MB";       


			// controllo lunghezza file appo gen
			if(!controllaLunghezza(3145728, nomeFileGenerato))  								// 3 MB
					return  "Errore - File creato superiore a 3MB";

			// copia il file generato nella cartella di output con il record di testata
      try{	
  			String recA = "";
        // Gets only the five-character supply code from the input's first line. For example,
        // "IVA98" becomes "IVA98****N" for a real transmission, so recA is 10 characters, the same
        // number passed to copyIntoPut.
        recA = leggiPrimoRecord(nomeFileIn);

				if(getTrasmissioneReale())
    				recA = recA + "****N";
        else
            recA = recA + "T***N";
		    
        String appopath = pathFileOut + FS + nomeFile;

		    FileCopy fileCopy = new FileCopy(nomeFileGenerato);
			  
		    // A nonzero result means the copy failed; only then is the scratch file removed here,
		    // while after success it stays until the next autentica or delFileAuth.
		    if(fileCopy.copyIntoPut(appopath, recA.getBytes(), 10) != 0){
		    	if(appofile.exists())
		      		appofile.delete();
		        return "Errore - Scrittura file cifrato";
		    }
      } catch(Throwable e)    { return "Errore - Scrittura header";}

      System.out.println("\n\n FINE ELABORAZIONE OK\n\n------------");
	  // "OK" is the only success value; every other return from this method is an error message.
	  return "OK";
  }
//***** 

//////////////////////////////////////////////////////////////////////////////////////////////
//metodo controllo certificati
//////////////////////////////////////////////////////////////////////////////////////////////

	private boolean checkCertificati() {
  
		try {
    
			// The check uses the trimmed password, but the keystore receives it untrimmed; "
			// abc1234 " trims to 7 characters and is rejected before the keystore is opened.
			if(getPassword().trim().length() < 8) {
				showError(KEY_PASSW_NOT_CORRECT,null);
				return false;
			}      
      
      	String key = pathKey + FS + "UTENTE.KS";
      	GK = new GestoreKeystore(key,getPassword()); 
			
    		// Reads the encryption certificate; its CF value may carry a site after a dash.
    		GC = GK.getX509Cifra();

			String cf_c = GC.getCF();

			// "AAA111-002" gives code "AAA111" and site "002"; a value without a dash keeps the
			// whole code and gets site "000".
			if(cf_c.indexOf("-")!=-1) {
					cf_cert = cf_c.substring(0,cf_c.indexOf("-"));
					sede_cert = cf_c.substring(cf_c.indexOf("-")+1);
			} else {
					cf_cert = cf_c;
					sede_cert = "000";
			}
		
			setCFCert(cf_cert);

      System.out.println("-------- lettura certificato FLOPPY ---------");		
		} catch (GestoreKeyStoreException ex) {
      // A wrong password is told apart by the keystore's error number; any other keystore error is
      // shown as a corrupted user certificate, with that number and message.
      if(ex.getErrornum() == GestoreKeystore.KS_PASSWORD_ERRATA) {
          showError(KEY_PASSW_NOT_CORRECT,null);
          return false;
      } else {
          showError(CERT_UTE_CORRUPTED,ex.getErrornum() + " "+ex.getMessaggio());
          return false;
      }
		} catch (Exception e) {
 			System.out.println("Eccezione: " + e);
			// Any other exception gets a fixed message with error 999-AU, after it is printed to
			// the console.
			showError(CERT_UTE_CORRUPTED, "Errore n. : 999-AU Errore  nella  lettura  del certificato  dell' utente. ");
			return false;
		}
      
		return true;
  }
//////////////////////////////////////////////////////////////////////////////////////////////
//metodo controllo driver e chiave privata
//////////////////////////////////////////////////////////////////////////////////////////////

	public boolean checkEnvironment() {
  	boolean checkok;
  
		// Clears the scratch files, then reads the certificate, which fills cf_cert and sede_cert,
		// and only then checks the key folder; a failure returns before the second clean-up.
		delFileAuth();
				
    checkok = checkCertificati();
    if(!checkok) return false;
    
    checkok = controllaKey();
    if(!checkok) return false;
    
    delFileAuth();
    return true;
	} 		

//////////////////////////////////////////////////////////////////////////////////////////////
//metodo controllo Chiave privata
//////////////////////////////////////////////////////////////////////////////////////////////

	private boolean controllaKey() {
  
		try {
			// File.list returns null for a missing or unreadable folder, so discoChiavePrivata
			// throws NullPointerException in that case, reported here as "disk not present".
			if(!discoChiavePrivata(getPathKey())){
					showError(KEY_NOT_PRESENT,null); 
					return false;
			}
		} catch(NullPointerException nex) {
				showError(DISK_NOT_PRESENT,null);	
				return false;
		}
    
		return true;
  }
//////////////////////////////////////////////////////////////////////////////////////////////
//metodo controllo lunghezza file
//////////////////////////////////////////////////////////////////////////////////////////////

	private boolean controllaLunghezza(long lunghezza, String nomeFile) {
  
		File file = new File(nomeFile);
    
		// File.length gives 0 for a missing file, so a missing file passes; the limit is
		// inclusive, so exactly 3145728 bytes is accepted.
		long dimensioneFile = file.length();
    
		if(dimensioneFile > lunghezza)
			return false;
    
			return true;
	}


//////////////////////////////////////////////////////////////////////////////////////////////
//metodo per convertire i path
//////////////////////////////////////////////////////////////////////////////////////////////

  private String convertPath(String path) {

    	return(path);
  }

  private void creaFile(String path) {
    try{
      // Writes one fixed line of text to path; an I/O error is only printed and not passed on.
      BufferedWriter buf = new BufferedWriter(new FileWriter(path));
      buf.write("file da autenticare per la verifica dell'ambiente");
      buf.close();
    } catch(IOException ioe) {ioe.printStackTrace();}
  }

//////////////////////////////////////////////////////////////////////////////////////////////
//metodo per cancellare i file temporanei dell'autenticazione
//////////////////////////////////////////////////////////////////////////////////////////////

	private void delFileAuth() {    
		// Both scratch names are fixed under pathMacro; a missing file is skipped, and a failed
		// delete is ignored.
		File fileAppo = new File(pathMacro + "fileappo");
		File fileIn = new File(pathMacro + "fileIn");

		if(fileAppo.exists())
			fileAppo.delete();

		if(fileIn.exists())
			fileIn.delete();
	}

//////////////////////////////////////////////////////////////////////////////////////////////
//metodo che controlla il disco della chiave privata
//////////////////////////////////////////////////////////////////////////////////////////////
  
  private boolean discoChiavePrivata(String path) throws NullPointerException{
    
    File catalogo = new File(path);
    String nomeFileChiave="";
    String files[] = catalogo.list();
    // When os.name starts with "win" (case ignored), a folder with more than three entries is
    // rejected even if it holds the keystore.
    if(System.getProperty( "os.name" ).regionMatches(true,0,"win",0,3))
    	if(files.length > 3)
    	  return false;
    // Entries are compared in upper case, so "utente.ks" is also accepted.
    for(int i=0; i<files.length; i++){    
      nomeFileChiave = files[i];
			String prefisso = nomeFileChiave.toUpperCase();
      if(prefisso.equals("UTENTE.KS"))
          return true;   
    }
    return false;
  }
//metodi get
//************************************************************************************************
	public String getCFCert(){
		return codiceFiscaleCertificato;
	}

	public String getPassword() {
   	 return passwordKey;
  }

	private String getPathKey() {
   	 return pathKey;
  }
  
	public boolean getTrasmissioneReale(){
  		return txReale;
	}
 
	private String impostaDati(String nomeFileIn){
        String data = "";
        
        try{
        
        // One version object comes from the general package and the other from this package; the
        // first 8 characters of each are spliced into long records below.
        talvalix.V9TJG000.generale.VersioneApplicazione vaGenerale = new talvalix.V9TJG000.generale.VersioneApplicazione();
		
		    VersioneApplicazione vaProgramma = new VersioneApplicazione();
            
            // Only the first 8 characters of each version string are used, 16 characters in all.
            String versioneFI = vaGenerale.getVersioneData().substring(0,8);
            String versioneProg = vaProgramma.getVersioneData().substring(0,8);
            
		    // Only the first line is used; leggiFile returns null for an empty file, and a missing
		    // file raises IOException, which makes this method return "".
		    String recordA = leggiFile(nomeFileIn);
		    // file vuoto: nessun primo record
		    if(recordA == null) return data;

        String CF_utente = cf_cert.trim();

		    // Pads the trimmed code with spaces to 16 characters, so an 11-character code gets 5
		    // spaces; the code must not exceed 16 characters.
		    CF_utente = CF_utente + "                     ".substring(0,16-cf_cert.trim().length());
         
		    // For a line longer than 1800 characters, characters 1770–1785 are replaced by the 16
		    // version characters and the length stays the same.
		    if(recordA.length()>1800)
		        recordA = recordA.substring(0,1770) + versioneFI + versioneProg + recordA.substring(1786);

        // Header = 16-character code + site (for example "000") + edited first line + CRLF.
        recordA = CF_utente + sede_cert + recordA + "\r\n";
        
		    return  recordA;
		    
		}    catch(IOException ioe)    {  }
      
        return data;

  }
//*******
	private boolean leggiCompresse(String nomeFile) throws IOException {
        // Returns true only when characters 5–9 of the first line are RICEV, RICE1, RICE2, RICE3
        // or ELEN1; any error, such as a line shorter than 10 characters, is swallowed and returns
        // false.
        boolean risultato = false;
		
		try {
			BufferedReader br = null;
			br = new BufferedReader(new FileReader(nomeFile));
			String riga = br.readLine();
			if(riga == null)  {
		    br.close();
		    return risultato;
			}
			//leggo il codice trasmissione 
			String ctr = riga.substring(5,10);
			if(!ctr.equals("RICEV") && !ctr.equals("RICE1") && !ctr.equals("RICE2") && !ctr.equals("ELEN1") && !ctr.equals("RICE3"))
		     	risultato=false;
       			
            else
                	risultato = true;
			br.close();
		} catch(Throwable e) { }
		
		return risultato;
	}



//*******
  private String leggiFile(String pathOut) throws IOException {
  // Returns only the first line, or null when the file is empty; open and read failures are
  // printed and then rethrown.
  BufferedReader s = null;

  String recordA = "";
	try {
	    s = new BufferedReader(new FileReader(pathOut));
	} catch(FileNotFoundException fnfe) { fnfe.printStackTrace(); throw fnfe;}

   try {
	    recordA = s.readLine();
	    s.close();
  } catch(IOException ioe)    {  s.close(); ioe.printStackTrace(); throw ioe;}
	
  return recordA;
  }
// *************************************************************************************************************
// *****
 //ottieni codice fornitura
 	private String leggiPrimoRecord(String nomeFile) throws Throwable {
 		String s = null;
 		// Reset on each call, so a failed read leaves no code from an earlier call.
 		codiceFornitura = "";	
 		RandomAccessFile raf = null;
 		try {
 			raf = new RandomAccessFile(nomeFile, "r");
 			s = raf.readLine();
 // Characters 17–21 are examined: by default the code is characters 15–19, but if 17–21 match one
 // of the eight listed codes, those are used instead; if 15–21 read "XX73098", the result is
 // "73098", not "XX730".
 String sigla = s.substring(17,22);
 			if(!s.equals("")){
  					codiceFornitura = s.substring(15,20);
  					if(sigla.equals("73098")||sigla.equals("UNI98")||sigla.equals("75098")||sigla.equals("76098")||sigla.equals("77098")||sigla.equals("76198")||sigla.equals("SCE98")||sigla.equals("IVA98"))
  							codiceFornitura = s.substring(17,22);
 			}
     	raf.close();
				
		} catch(Throwable e) {
			// The file is closed and the exception rethrown, which autentica reports as "Errore -
			// Scrittura header".
			if(raf != null) raf.close();
			throw e;
		}
		return codiceFornitura;
 }
 // *****
//*************************************************************************************************************
//metodi set
	private void setCFCert(String cf){
        this.codiceFiscaleCertificato = cf;
  }

	public void setPassword(String password) {
    	this.passwordKey = password;
  }

  public void setPathKey(String path) {
    	this.pathKey = path;
  }
	
  public void setTrasmissioneReale(boolean trasReale) {
    	this.txReale = trasReale;
  }
	
  private void setTUCert(String tipoUtente) {
    	this.tipoUtenteCertificato = tipoUtente;
  }
	
//*************************************************************************************************************    
//metodi di gestione errori

  	private void showError(int errorType, String err) {
		// Builds the message for the code; only the corrupted-certificate, security and
		// invalid-key messages include err, and an unlisted code prints an empty line.
		String msgerr="";

    	switch(errorType) {
        	case CERT_READ_ERROR:
           		msgerr="Errore irreversibile\n";
            	msgerr += "Errore nella CertIO\n";
            	break;
        	case CERT_UTE_NOT_FOUND:
            	msgerr = "Non  risulta   l'attestazione  d'iscrizione\n";
					msgerr += "dell'utente   pertanto  il  file  selezionato\n";
					msgerr += "non puo' essere autenticato.  E' necessario  \n";
					msgerr += "richiederne una nuova copia.              \n";
					break;
        	case CERT_AMM1_NOT_FOUND:
            	msgerr = "Non risulta l'attestazione dell'Amministrazione\n";
					msgerr += "finanziaria pertanto il file  selezionato non puo'\n";
					msgerr += "essere  autenticato.   E' necessario  richiederne\n";
					msgerr += "una  nuova  copia del file \"entrate.att\".      \n";
					break;
				case CERT_AMM2_NOT_FOUND:
            	msgerr = "Non risulta l'attestazione dell'Amministrazione\n";
					msgerr += "finanziaria pertanto il file  selezionato non puo'\n";
					msgerr += "essere  autenticato.   E' necessario  richiederne\n";
					msgerr += "una  nuova  copia del file \"dip.att\".           \n";
					break;
				case SECURITY_NOT_VALID:
            	msgerr = "Attenzione : l'ambiente di sicurezza non risulta\n";
					msgerr += "integro. Verificare i file relativi alle attestazioni\n";
					msgerr += "dell'utente  e  dell'ente destinatario e la chiave\n";
					msgerr += "privata  dell'utente. Errore n: "+err+"\n";
					break;
				case HELP_ERROR:
            	msgerr = "Errore irrecuperabile. \n";
					msgerr += "L'opzione \"Aiuto\" non e' visualizzabile\n";	
					break;
				case KEY_NOT_PRESENT:
          	msgerr = "Il floppy inserito non contiene\n";
					msgerr += "la chiave privata dell'utente.\n";
						break;
				case DISK_NOT_PRESENT:
          	msgerr = "Il floppy non e' inserito nel drive o non\n";
					msgerr += "contiene  la chiave privata  dell'utente.\n";
						break;
				case CERT_UTE_CORRUPTED:
          	msgerr = "L'attestazione  d'iscrizione dell'utente\n";
					msgerr += "non risulta integra.\n";
					msgerr+="Errore: n. "+err+"\n";
					break;
				case CERT_AMM1_CORRUPTED:
          	msgerr = "L'attestazione  dell'Amministrazione\n";
					msgerr += "finanziaria non risulta integra.\n";
					msgerr+="Errore: n. "+err+"\n";
					break;
				case KEY_PASSW_NOT_CORRECT:
          	msgerr = "Attenzione: la password indicata\n";
					msgerr += "non \u00e8 corretta.\n";
					break;
				case KEY_NOT_VALID:
          	msgerr = "Attenzione: la chiave privata\n";
					msgerr += "non risulta integra.\n";
					msgerr+="Errore: n. "+err+"\n";
					break;
    	}
     
    	// Every message goes to both the log writer and the console.
    	fileLog.println(msgerr);
    	System.out.println(msgerr);
  }
  private void writeLog(String str) {
    System.out.println(str);
    fileLog.println(str);
  }
//*********************************************************************************************************

//*****
	public void writeVersioneFI(String versioneFI, String path) throws Throwable{
    	RandomAccessFile raf = null;
    	// Same offset at which impostaDati splices the version strings into the header line.
    	int posizione = 1770;
      
        try {
            raf = new RandomAccessFile(path,"rw");	//--- file da modificare ---//

            // The first line is read only to echo it to the console; seek is absolute, so the
            // write position does not depend on that read.
            String reca = raf.readLine();
            System.out.println("RecA:"+reca);
            raf.seek(posizione);
            // writeBytes keeps only the low byte of each character and overwrites the bytes in
            // place without changing the file length, unless it writes past the end.
            raf.writeBytes(versioneFI);
            raf.close();
        } 
        catch(Throwable e) { 
        	e.printStackTrace();
      		// If opening failed, raf is null and close throws; that is swallowed so the original
      		// exception is rethrown.
      		try{
            	raf.close(); 
      		}
      		catch(Throwable eio) { }
      		throw e;
      	}
    }
}
