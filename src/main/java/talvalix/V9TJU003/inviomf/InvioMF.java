/*
 * Sends a list of files to a remote service through GestoreWeb and reports per-file results in the
 * log. The caller first fills in the key path, password, connection type, optional proxy and file
 * list through the setters, then calls invio. invio picks the service address, sends the files one
 * by one and updates the success and failure counters. Every log message goes to both standard
 * output and the PrintWriter passed to the constructor.
 */
package talvalix.V9TJU003.inviomf;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import talvalix.V9TJU000.utility.GestoreWeb;
import talvalix.V9TJU000.utility.GestoreWebException;

public class InvioMF {

  private static final int KEY_NOT_PRESENT = 1;
  private static final int DISK_NOT_PRESENT = 2;
  private static final int KEY_PASSW_NOT_CORRECT = 3;
  private static final int KEY_NOT_VALID = 4;

  private static String FS = File.separator;

  // Password utente.
  private String passwordKey = new String("");
  // Riferimento al file di log. 
  private PrintWriter fileLog;
  // Percorso in cui risiede il file della chiave privata
  private String pathKey = new String("");
  // Tipo di connessione
  private String connessione = new String("");
  // Porta del proxy
  private String porta = new String("");
  // Host del proxy
  private String proxy = new String("");
  // Path di invio
  private String path = new String("");
  // Lista con i file ccf da inviare
  private Vector listaFileDaInviare = new Vector();

  private GestoreWeb GW = null;
  private int totOK = 0;
  private int totNOK = 0;
  private int totLista = 0;

  // La proprieta' di sistema inviomf.url, se impostata, sostituisce i tre indirizzi del servizio.
  private static String URL
          = System.getProperty("inviomf.url", "https://telematici.agenziaentrate.gov.it/InvioClient/invio");
  private static String URLhttps
          = System.getProperty("inviomf.url", "https://telematici.agenziaentrate.gov.it/InvioClient/invio");
  private static String URLtest
          = System.getProperty("inviomf.url", "https://203.0.113.10/InvioClient/invio");

  /*
   Costruttore : riceve il file di log.
   */
  public InvioMF(PrintWriter fileLog) {
    super();
    this.fileLog = fileLog;
  }

  /**
   * Any interruption is swallowed, so the pause can end early without notice.
   */
  private void attendere(int tempo) {
    try {
      Thread.sleep(tempo);

    } catch (InterruptedException e) {
    }
  }

  /**
   * controllaKey always returns true, so this check currently always passes.
   */
  public boolean checkEnvironment() {

    if (!controllaKey()) {
      return false;
    }

    return true;
  }

  // Nessun controllo effettivo sulla chiave
  private boolean controllaKey() {
    return true;
  }

  /*
   Cancella il file indicato, se esiste.
   */
  private boolean del(String nomeFile) {
    File F = new File(nomeFile);
    if (F.exists()) {
      return F.delete();
    }
    return true;
  }

  public String getKey() {
    return pathKey;
  }

  public Vector getListaFile() {
    return listaFileDaInviare;
  }

  public String getPassword() {
    return passwordKey;
  }

  public String getPath() {
    return path;
  }

  public String getPorta() {
    return porta;
  }

  public String getProxy() {
    return proxy;
  }

  public String getTipoConnessione() {
    return connessione;
  }

  public int getTotNOK() {
    return totNOK;
  }

  public int getTotOK() {
    return totOK;
  }

  public String invio() {

    // On Windows, sets the JVM-wide default time zone to Europe/Rome before the start timestamp is
    // formatted. This affects the whole process, not only this object.
    if (System.getProperty("os.name").startsWith("Win")) {
      TimeZone tz = TimeZone.getTimeZone("Europe/Rome");
      TimeZone.setDefault(tz);
    }

    // totNOK starts at the list size captured by setListaFile(Vector) and drops by one per
    // accepted file. For example, with 3 files and 1 accepted, it ends at 2. Files left unsent
    // after an exception stay counted as failures.
    totNOK = totLista;

    String esito = "NOK - Errore in fase di invio del file";

    Date dts = null;
    String keyFile = "";

    keyFile = this.getKey();

    String password = this.getPassword();

    if (listaFileDaInviare.size() > 1) {

    }

    dts = new Date();
    String dt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(dts);
    writeLog("\n\nINIZIO OPERAZIONE DI INVIO - " + dt + "\n\n");
    String currFileItem = "";

    try {

      // If the constructor or any send throws GestoreWebException, control jumps to the catch and
      // the remaining files are not sent.
      GW = new GestoreWeb(keyFile, password);

      // La presenza del file filetest00 abilita l'ambiente di test
      File file = new File("filetest00");
      // The test address wins whenever filetest00 exists in the working directory, even if the
      // connection type is "2". In that case setHTTPS is not called.
      String urlUtilizzato = URL;
      if (file.exists()) {
        urlUtilizzato = URLtest;
      } else if (connessione.equals("2")) {
        GW.setHTTPS();
        urlUtilizzato = URLhttps;
      }

      // The proxy is applied only when both host and port are non-blank after trimming.
      if (!this.getProxy().trim().equals("") && !this.getPorta().trim().equals("")) {
        GW.setProxy(this.getProxy().trim(), this.getPorta().trim());
      }

      for (int i = 0; i < listaFileDaInviare.size(); i++) {
        currFileItem = (String) listaFileDaInviare.elementAt(i);
        writeLog("Invio del file " + currFileItem + ".");
        GW.invia(urlUtilizzato, currFileItem);

        // Page code "00" means the file was accepted. Any other code is logged with the service
        // response and counted as a failure, and the loop moves on to the next file.
        if (!GW.getPageCode().equals("00")) {
          writeLog("Invio del file interrotto.\n" + GW.getInvioResponse() + ".\n                  ----------\n");

        }
        else {

          totNOK = totNOK - 1;
          totOK = totOK + 1;
          writeLog("Invio del file effettuato correttamente.\n" + GW.getInvioResponse() + ".\n                  ----------\n");

        }

        // Pauses 7000 ms between files but not after the last one. For 3 files that is two pauses,
        // 14 seconds in total.
        if (i < (listaFileDaInviare.size() - 1)) {
          System.out.println("Attendere...");
          this.attendere(7000);
        }
      }

      GW = null;
      // "OK" only means the loop finished; individual files may still have been rejected, so
      // callers should read getTotNOK.
      esito = "OK";

    }

    catch (GestoreWebException e) {
      System.out.println("GestoreWebException: " + e.getErrornum());

      // Both branches return the same result and differ only in the log text; the else branch also
      // asks the user to check the connection.
      if (e.getErrornum() == GestoreWeb.WEB_USERNOTVALID) {
        System.out.println("GestoreWebException - WEB_USERNOTVALID");

        esito = "NOK - Errore in fase di invio del file";
        e.printStackTrace();
        writeLog("Invio del file interrotto\nERRORE: " + e.getErrornum()
                + "\n" + e.getMessaggio());

      }
      else {
        System.out.println("GestoreWebException - Altro");
        e.printStackTrace();
        esito = "NOK - Errore in fase di invio del file";

        String msg = "Invio del file interrotto" + "\nERRORE: " + e.getErrornum()
                + "\n" + e.getMessaggio();

        writeLog(msg + "\nVerificare che la connessione sia attiva.");
      }

      GW = null;

    }

    catch (Exception e) {
      System.out.println("Eccezioni generiche");
      e.printStackTrace();
      esito = "NOK - Errore in fase di invio del file";
      // currFileItem holds the file being handled when the exception occurred, or is empty if the
      // failure came before the first send.
      writeLog("\nIl file \"" + currFileItem + "\" non e' stato inviato\n" +
              "in quanto si e' verificato un errore in fase di invio.\n (Errore: 900.\n\n");

      GW = null;

    }

    return esito;
  }

  /*
   Imposta il percorso della chiave privata.
   */
  public void setKey(String nomeFile) {
    pathKey = nomeFile;
  }

  /*
   Imposta la password della chiave.
   */
  public void setListaFile(String key) {

    this.passwordKey = key;

  }

  /*
   Imposta la lista dei file da inviare.
   */
  public void setListaFile(Vector l) {
    // The Vector is kept by reference. totLista is fixed here, so later changes to the Vector
    // alter the send loop but not the starting totNOK.
    listaFileDaInviare = l;
    totLista = listaFileDaInviare.size();

  }

  /*
   Imposta la password.
   */
  public void setPassword(String key) {
    passwordKey = key;
  }

  /*
   Imposta il path.
   */
  public void setPath(String p) {
    path = p;
  }

  /*
   Imposta la porta in caso di proxy*/
  public void setPorta(String p) {
    porta = p;
  }

  /*
   Imposta il proxy*/
  public void setProxy(String p) {
    proxy = p;
  }

  /*
   Imposta il tipo di connessione.
   */
  public void setTipoConnessione(String conn) {

    connessione = conn;

  }

  /*
   Gestisce i messaggi di errore.
   */
  private void showError(int codiceParam, String parametro) {
    String msg = "";
    // A code outside the four constants leaves msg empty, and an empty line is still printed to
    // both outputs.
    switch (codiceParam) {

      case KEY_NOT_PRESENT: {
        msg = msg + "Il floppy inserito non contiene\n";
        msg = msg + "la chiave privata dell'utente.\n";
        break;
      }

      case DISK_NOT_PRESENT: {
        msg = "Il floppy non e' inserito nel drive o non\n";
        msg = msg + "contiene  la chiave privata  dell'utente.\n";
        break;
      }

      case KEY_PASSW_NOT_CORRECT: {
        msg = "Attenzione : la password indicata\n";
        msg = msg + "non e' corretta.\n";
        break;
      }

      case KEY_NOT_VALID: {
        msg = "Attenzione : la chiave privata\n";
        msg = msg + "non risulta integra.\n";
        msg = msg + "Errore: n. " + parametro + "\n";
        break;
      }

    }
    fileLog.println(msg);
    System.out.println(msg);

  }

  // Scrive un messaggio nei file di log
  private void writeLog(String msg) {
    System.out.println(msg);
    fileLog.println(msg);

  }

}
