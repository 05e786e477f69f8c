package talvalix.V9TJU003.inviomf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Vector;

import talvalix.V9TJU000.utility.CostantiGlobali;
import talvalix.V9TJU000.utility.CurrentDirectory;
import talvalix.V9TJU000.utility.MuspsFile;
import talvalix.V9TJU000.utility.OptionManager;
import talvalix.V9TJU000.utility.User;
import talvalix.V9TJU000.utility.UserProfils;
import talvalix.V9TJU000.utility.Userinfo;

/**
 * Checks the environment and the user before a send, dials the connection if needed and records
 * the last error in msgerr. Every error is also written to the log and to the console.
 */
public class ControlloreInvio
{

  private static String FS = File.separator;

  // Messaggio di errore 
  private String msgerr = "";
  // Opzioni utente 
  private OptionManager OM;
  // Riferimento al file di log 
  private PrintWriter fileLog;

  // Costanti 
  // File non autenticato (non in formato CCF)
  private static final int ERR_NOK = 1;
  // File di configurazione mancante, vuoto o non leggibile 
  private static final int ERR_CONN_NOK = 2;
  // Connessione non attivata 
  private static final int ERR_CONN_NON_ATTIVA = 3;
  // Identificativo utente non definito
  private static final int ERR_IDUTENTE_NOK = 4;
  // Anomalia disconnessione 
  private static final int ERR_DISCONN_NOK = 5;
  private static final boolean InternalHandler = false;

  // Prima riga di output del comando di disconnessione 
  private String lineaOutput = null;
  // Prima riga di errore del comando di connessione 
  private String lineaLetta = null;
  // Identif. utente di cui inviare i file 
  private String IDutente = null;
  private MuspsFile muspsFile = null;
  private UserProfils profiloUtente = null;
  // Lista degli utenti 
  private Vector fieldUser = null;
  // flag 
  // indica se l'identificativo e'  valido  oppure no 
  private boolean esistenzaUtente = false;
  // L'utente attuale 
  private User UserInvio = null;
  // Flag 
  // indica il risultato dell'eventuale disconnessione automatica
  private boolean disconnessione = false;

  /**
   * Costruttore: riceve il file di log.
   */
  public ControlloreInvio(PrintWriter fileLog) {
    super();

    this.fileLog = fileLog;
  }

  /**
   * Attiva la connessione. 
   *
   * @return boolean Esito della chiamata del gestore della connessione
   */
  private boolean attivaConnessione(String IDutente) {

    boolean esito = false;
    int returnCode = 0;

    // Recupero il tipo di connessione richiesta, che e'
    // impostato nelle Opzioni dell'utente.
    OM = new OptionManager();
    writeLog("TIPO CONNESSIONE: " + OM.getConn());

    // Types 2, 3 and 4 assume the link is already up and return true without running anything.
    // Only type 1 dials. Any other value leaves esito false.
    if (OM.getConn().equals("3") || OM.getConn().equals("4") || OM.getConn().equals("2")) {
      writeLog("ATTENZIONE!!! Si ricorda che con le correnti\nimpostazioni la connessione " +
              "deve essere gia' attiva.");
      return true;
    } else {
      if (OM.getConn().equals("1")) {
        try {
          // Eseguo il comando di connessione opportuno per il sistema operativo in uso.
          System.out.println("Connessione in corso...");

          // A send URL starting with this prefix counts as connected, and no dialler is launched.
          if (OM.getUrlInvio().startsWith("https://203.0.113.10.")) {
            System.out.println("Connessione con il servizio attivata");
            return true;
          } else {

            if (CostantiGlobali.SistemaOp.equals("WIN")) {
              if (connettiWin(IDutente)) {
                System.out.println("Connessione con il servizio attivata");
                esito = true;
              } else {
                System.out.println("Connessione con il servizio fallita");
                esito = false;
              }
            } else {
              // Test su SO MAC
              if (CostantiGlobali.SistemaOp.equals("MAC")) {
                returnCode = connettiMac(IDutente);
                if (returnCode == 0) {
                  System.out.println("Connessione con il servizio attivata");

                  esito = true;
                }
              }
            }

          }
        }
        catch (Throwable e) {
          e.printStackTrace();
          esito = false;
        }
      }
    }

    return esito;
  }

  /**
   * Disconnessione automatica. 
   *
   * Esegue il comando di disconnessione del sistema operativo in uso e
   * segnala l'errore se la disconnessione non e' avvenuta.
   */
  public void attivaDisconnessione() {
    // OM is assigned only in attivaConnessione. doControlliGenerali(String) must therefore have
    // reached that step before this method is called.
    if (OM.getConn().equals("1") || OM.getConn().equals("2")) {
      // Once a disconnection has succeeded the flag stays true, so later calls neither rerun the
      // command nor report an error.
      if (!disconnessione) {
        if (CostantiGlobali.SistemaOp.equals("WIN")) {
          disconnetti();
        }
        else {
          // Test su SO MAC
          if (CostantiGlobali.SistemaOp.equals("MAC")) {
            disconnettiMac();
          }
        }
      }
      if (!disconnessione) {
        setError(ERR_DISCONN_NOK, "errore da impostare");
      }

    }
  }

  /**
   * Carica la lista degli utenti e verifica l'esistenza dell'utente corrente.
   *
   * @return boolean true se l'utente e' presente nella lista
   */
  public boolean caricaUtenti() {

    boolean result = false;
    this.muspsFile = new MuspsFile();

    // Builds fieldUser from the user file and stops at the first user whose folder name equals
    // IDutente. IDutente must be set before this call. With duplicate folder names, the first
    // entry wins. esistenzaUtente is only ever set to true here.
    String nome_musps = this.muspsFile.getNameMuspsFile();

    Vector diLista = this.muspsFile.getLista(nome_musps);

    // A null list leaves fieldUser unchanged and returns false.
    if (diLista != null) {

      Vector appoggio = new Vector();

      for (int i = 0; i < diLista.size(); i++) {
        appoggio.addElement(this.tablaStringtoUser((String[]) diLista.elementAt(i)));
      }

      this.fieldUser = appoggio;

      for (int i = 0; i < this.fieldUser.size(); i++) {
        usertoTableString((User) this.fieldUser.elementAt(i));
        if (this.esistenzaUtente) {
          result = true;
          return result;
        }
      }

    }

    return result;
  }

  /**
   * Attiva la connessione su MAC. 
   *
   * @return int Codice letto da connect.out per il comando connect generico,
   * -1111 in caso di errore, 0 altrimenti.
   */
  private int connettiMac(String IDutente) {

    String sistema = new String();
    String cmdLine = "";

    boolean versione9oX = true;

    if (System.getProperty("os.version").startsWith("9.")) {
      sistema = "exe" + FS + "connect9 ";
      versione9oX = true;
    }
    else {
      if (System.getProperty("os.version").indexOf("10.") != -1) {
        System.out.println("connectX");
        sistema = "exe" + FS + "connectX ";
        versione9oX = true;
      }
      else {
        sistema = "exe" + FS + "connect ";
        versione9oX = false;
      }
    }

    cmdLine = cmdLine + sistema;

    Process proc = null;
    boolean esitoOk = false;

    File connInput = new File("exe" + FS + "connect.in");
    File connOutput = new File("exe" + FS + "connect.out");

    // Cancellazione eventuali vecchi file di output e di input 
    if (connOutput.exists()) {
      connOutput.delete();
    }

    if (connInput.exists()) {
      connInput.delete();
    }

    if (versione9oX == false) {
      // Solo il comando connect generico legge telefono e credenziali
      // dal file connect.in

      String strTelefono = "";
      if (OM.getConn().equals("1")) {
        strTelefono = OM.getNumTelephone();

      }

      // Each value ends with a carriage return. For example, phone 0612345, user ABC and password
      // XY give "0612345\rABC\rXY\r". The credentials are upper-cased and are left out when the
      // user name is empty.
      String contenutoConn = strTelefono + (char) 13;

      String name;
      String password;
      name = "";
      password = "";

      if (OM.getConn().equals("1")) {
        name = new String(Userinfo.getUserName().toUpperCase());
        password = new String(Userinfo.getPassword().toUpperCase());
      }

      if (!name.equals(null) && !name.equals("")) {
        contenutoConn = contenutoConn + name + (char) 13 + password + (char) 13;
      }

      try {
        RandomAccessFile connI = new RandomAccessFile("exe" + FS + "connect.in", "rw");
        connI.writeBytes(contenutoConn);
        connI.close();
      }
      catch (IOException e) {

        if (connInput.exists()) {
          connInput.delete();
        }

        if (connOutput.exists()) {
          connOutput.delete();
        }

        return -1111;
      }
    }

    try {
      proc = Runtime.getRuntime().exec(cmdLine);
      esitoOk = true;
    }
    catch (IOException e) {

      if (connInput.exists()) {
        connInput.delete();
      }

      if (connOutput.exists()) {
        connOutput.delete();
      }

      return -1111;
    }

    if (esitoOk && versione9oX) {
      // Attendo la creazione del file connect.out
      try {
        // Polls once a second until the helper creates connect.out. If interrupted, the method
        // cleans up and returns -1111.
        while (!connOutput.exists())
        {
          Thread.sleep(1000);
        }
      }
      catch (InterruptedException e) {

        if (connInput.exists()) {
          connInput.delete();
        }

        if (connOutput.exists()) {
          connOutput.delete();
        }

        e.printStackTrace();
        return -1111;
      }
    }

    if (esitoOk && versione9oX == false) {
      try {
        // The process is allowed to finish first. connect.out is then given one more second and
        // its first line parsed as the result code. A missing file, an I/O error or a line that is
        // not a number yields -1111. Both files are deleted before returning.
        proc.waitFor();

        // Il file connect.out contiene il codice di esito della connessione
        if (!connOutput.exists())
        {
          Thread.sleep(1000);
        }

        int codiceErrore;
        try {
          BufferedReader connO = new BufferedReader(new FileReader("exe" + FS + "connect.out"));
          String ret = connO.readLine();
          connO.close();
          codiceErrore = Integer.parseInt(ret);
        }
        catch (IOException | NumberFormatException e) {
          e.printStackTrace();
          codiceErrore = -1111;
        }

        if (connInput.exists()) {
          connInput.delete();
        }

        if (connOutput.exists()) {
          connOutput.delete();
        }

        return codiceErrore;
      }
      catch (InterruptedException e) {

        if (connInput.exists()) {
          connInput.delete();
        }

        if (connOutput.exists()) {
          connOutput.delete();
        }

        e.printStackTrace();
        return -1111;
      }
    }

    // connect.out is kept on this path. disconnettiMac deletes it later.
    if (connInput.exists()) {
      connInput.delete();
    }

    return 0;
  }

  /**
   * Attiva la connessione su Windows tramite rasdial95, passando il nome
   * della connessione, l'identificativo utente e la password.
   *
   * @return boolean Esito della chiamata del gestore della connessione
   */
  private boolean connettiWin(String IDutente) {
    profiloUtente = new UserProfils(UserInvio);
    Userinfo objUO = new Userinfo();
    objUO.setUserProfiles(profiloUtente);
    OptionManager OM = new OptionManager();

    boolean esito = false;
    String cmdLine = "";

    try {
      if (OM.getConn().equals("1")) {
        cmdLine = "exe" + FS + "rasdial95 " + OM.getConnectionName()
                + " " + Userinfo.getUserName().toUpperCase() + " " + Userinfo.getPassword().toUpperCase();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // Esecuzione del comando 
    int exitStatus = this.handleExt(cmdLine);

    if (exitStatus != 0) {
      esito = false;
    }
    else {
      esito = true;
    }

    return esito;
  }

  /**
   * Controllo sull'utente di cui inviare i file. 
   *
   * @return boolean Restituisce il risultato del controllo sull'identificativo
   * dell'utente
   */
  private boolean controllaUtente(String IDu) {

    IDutente = IDu;

    // IDutente must be assigned before caricaUtenti, which compares each folder name against it.
    this.caricaUtenti();

    if (!esistenzaUtente) {
      return false;
    }

    profiloUtente = new UserProfils(UserInvio);
    Userinfo objUO = new Userinfo();
    objUO.setUserProfiles(profiloUtente);

    return true;
  }

  /**
   * Controllo sull'autenticazione dei file da inviare. 
   *
   * @param filename Nome del file di cui si vuole controllare l'autenticita'
   * @return boolean Restituisce il risultato del controllo sull'autenticita'
   * del file
   */
  private boolean controlloAutenticazione(String filename) {
    boolean authOK = false;

    // Accepts any name containing ".CCF" in any letter case, anywhere in the name. For example,
    // "dati.ccf" and "dati.CCF.bak" both pass.
    if (filename.toUpperCase().lastIndexOf(".CCF") != -1) {
      authOK = true;
    }
    return authOK;
  }

  /**
   * Controlla che il file di configurazione esista, non sia vuoto e sia leggibile. 
   *
   * @param nomeFile Nome del file da controllare
   * @return boolean Restituisce il risultato del controllo
   */
  private boolean controlloConnessione(String nomeFile) {
    boolean fileOK = false;

    File f = new File(nomeFile);
    // Valid means the file exists, has at least one byte, and one line can be read from it.
    if (f.exists() && f.length() > 0) {
      try {

        RandomAccessFile raf = new RandomAccessFile(nomeFile, "r");
        raf.readLine();
        raf.close();

        fileOK = true;

      }

      catch (IOException e) {
        fileOK = false;
      }

    }
    else
    {
      fileOK = false;
    }

    return fileOK;
  }

  /**
   * Disconnessione dalla rete. 
   *
   */
  private void disconnetti() {

    // Istanzio il comando per la disconnessione 
    String cmdLine = "exe" + FS + "rasdial95 " + OM.getConnectionName() + " /disconnect";

    // Esecuzione del comando 
    int exitStatus = this.handleExtDisconnessione(cmdLine);

    if (exitStatus != 0 || lineaOutput == null) {
      disconnessione = false;
    }
    else {
      // Guardo il messaggio di output :
      //  - se inizia con "Disconnecting from" la disconnessione e' avvenuta
      //    correttamente;
      //  - se inizia con "You are not connected to" non vi era connessione
      //    attiva, quindi e' come se fosse stata fatta.
      if (lineaOutput.trim().startsWith("Disconnecting from")) {
        disconnessione = true;
      }
      else {
        if (lineaOutput.trim().startsWith("You are not connected to")) {
          disconnessione = true;
        }
      }
    }
  }

  /**
   * Disconnette la connessione su MAC.
   */
  private void disconnettiMac() {

    // Istanzio il comando per la disconnessione 
    String sistOp = "";
    String cmdLine = "";

    if (System.getProperty("os.version").startsWith("9.")) {
      sistOp = "exe" + FS + "disconnect9 ";
    }
    else {
      if (System.getProperty("os.version").indexOf("10.") != -1) {
        sistOp = "exe" + FS + "disconnectX ";
      }
      else {
        sistOp = "exe" + FS + "disconnect ";
      }
    }

    cmdLine = cmdLine + sistOp;

    boolean esitoOk = false;

    try {
      Runtime.getRuntime().exec(cmdLine);
      esitoOk = true;
    }
    catch (Exception e) {
      e.printStackTrace();
      esitoOk = false;
    }

    if (esitoOk) {
      // Success is assumed as soon as the command starts. The process is not waited for.
      disconnessione = true;

      File connOutput = new File("exe" + FS + "connect.out");
      if (connOutput.exists()) {
        connOutput.delete();
      }

    }
    else {
      disconnessione = false;
    }
  }

  /**
   * Routine di controllo generale (non mirati al singolo invio). 
   *
   * @return boolean Restituisce il risultato del controllo generale
   */
  public boolean doControlliGenerali() {
    boolean esito = true;
    CostantiGlobali.getSistemaOp();
    String nomeFileOpzioni = CurrentDirectory.getRoot() + "prog" + FS + "options.cfg";
    String nomeFileOpzioniUtente = CurrentDirectory.getRoot() + "ricezione" +
            FS + "user_options.cfg";

    if (!controlloConnessione(nomeFileOpzioni)) {
      this.setError(ERR_CONN_NOK, nomeFileOpzioni);
      return false;
    }

    if (!controlloConnessione(nomeFileOpzioniUtente)) {
      this.setError(ERR_CONN_NOK, nomeFileOpzioniUtente);
      return false;
    }

    return esito;
  }

  /**
   * Routine di controllo generale (mirati al singolo invio). 
   *
   * @param IDUtente Identificativo dell'utente di cui verificare l'invio
   * @return boolean Restituisce il risultato del controllo generale
   */
  public boolean doControlliGenerali(String IDUtente) {

    boolean esito = true;

    CostantiGlobali.getSistemaOp();
    String nomeFileOpzioni = CurrentDirectory.getRoot() + "prog" + FS + "options.cfg";
    String nomeFileOpzioniUtente = CurrentDirectory.getRoot() + "ricezione" +
            FS + "user_options.cfg";

    if (IDUtente.trim().length() != 0) {
      nomeFileOpzioniUtente = CurrentDirectory.getRoot() + "ricezione" +
              FS + IDUtente + FS + "user_options.cfg";
    }

    if (!controlloConnessione(nomeFileOpzioni)) {
      this.setError(ERR_CONN_NOK, nomeFileOpzioni);
      return false;
    }

    if (IDUtente.trim().length() != 0 && !controllaUtente(IDUtente.trim())) {
      this.setError(ERR_IDUTENTE_NOK, IDUtente.trim());
      return false;
    }

    if (!controlloConnessione(nomeFileOpzioniUtente)) {
      this.setError(ERR_CONN_NOK, nomeFileOpzioniUtente);
      return false;
    }

    if (IDUtente.trim().length() != 0 && !controllaUtente(IDUtente.trim())) {
      this.setError(ERR_IDUTENTE_NOK, IDUtente.trim());
      return false;
    }

    if (!attivaConnessione(IDUtente.trim())) {
      this.setError(ERR_CONN_NON_ATTIVA, "errore da impostare");
      return false;
    }

    return esito;
  }

  /**
   * Routine di controllo sul singolo file. 
   *
   * @param nomeFileDaVerificare Nome del file di cui verificare l'invio
   * @return boolean Restituisce il risultato del controllo sul singolo file
   */
  public boolean doControlliSingoloFile(String nomeFileDaVerificare) {
    boolean esito = true;

    if (!controlloAutenticazione(nomeFileDaVerificare)) {
      this.setError(ERR_NOK, nomeFileDaVerificare);
      return false;
    }
    return esito;
  }

  /**
   * Fornisce l'ultimo messaggio di errore : stringa vuota se nessuno. 
   *
   * @return java.lang.String Restituisce l'ultimo messaggio di errore
   */
  public String getError() {
    return msgerr;
  }

  /**
   * Esegue un comando nativo e ne legge l'eventuale errore. 
   *
   * @param comando String Comando da eseguire
   * @return int Valore di ritorno del processo (-1111 == fallito,
   * 0 per l'esito positivo)
   */
  private int handleExt(String comando) {

    Process proc = null;
    InputStream errGobbler = null;
    int codiceErrore = 0;

    try {
      proc = Runtime.getRuntime().exec(comando);
      System.out.println("esecuzione :" + comando);
    }
    catch (IOException e) {
      codiceErrore = -1111;
      e.printStackTrace();
      return codiceErrore;
    }

    if (proc != null) {
      try {
        // Attendo la terminazione del processo
        codiceErrore = proc.waitFor();

        // In caso di errore leggo il messaggio originale del sistema
        if (codiceErrore != 0) {
          errGobbler = proc.getErrorStream();
          BufferedReader errRead = new BufferedReader(new InputStreamReader(errGobbler));
          lineaLetta = errRead.readLine();
          errGobbler.close();
        }
        proc.destroy();
        return codiceErrore;
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    return -1111;
  }

  /**
   * Processa l'output del processo di disconnessione. 
   *
   * @param comando String Comando di disconnessione da eseguire
   * @return int Valore di ritorno del processo (-1111 == fallito,
   * 0 per l'esito positivo)
   */
  private int handleExtDisconnessione(String comando) {

    Process proc = null;
    InputStream outGobbler = null;
    int codiceErrore = 0;

    try {
      proc = Runtime.getRuntime().exec(comando);
    }
    catch (IOException e) {
      codiceErrore = -1111;
      return codiceErrore;
    }

    if (proc != null) {
      try {
        // Attendo la terminazione del processo
        codiceErrore = proc.waitFor();

        // Leggo il messaggio originale del sistema
        outGobbler = proc.getInputStream();
        BufferedReader outRead = new BufferedReader(new InputStreamReader(outGobbler));
        lineaOutput = outRead.readLine();
        outGobbler.close();
        proc.destroy();
        return codiceErrore;
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    return -1111;
  }

  /**
   * Imposta il profilo del primo utente della lista come utente corrente. 
   *
   */
  public void impostaIDUtente() {
    try {
      // Uses the first user loaded by caricaUtenti. If the list is null or empty, the exception is
      // discarded and no profile is set.
      profiloUtente = new UserProfils(((User) this.fieldUser.elementAt(0)));
      Userinfo objUO = new Userinfo();
      objUO.setUserProfiles(profiloUtente);
    }
    catch (Exception e) {
    }
  }

  /**
   * Imposta i messaggi di errore : dopo chiamata a setError, l'errore e'
   * reperibile attraverso getError. 
   *
   * @param codiceParam int Codice d'errore
   * @param parametro String Argomento aggiuntivo all'errore in questione
   */
  private void setError(int codiceParam, String parametro) {

    // Only the last error is kept. An unknown code logs an empty message.
    msgerr = "";

    switch (codiceParam) {
      case ERR_NOK: {
        msgerr = "   Il file " + parametro + " non e' " +
                "un file autenticato (in formato CCF).\n";
        break;
      }

      case ERR_CONN_NOK: {
        msgerr = "   Il file " + parametro + "\n";
        msgerr = msgerr + "   non esiste oppure risulta vuoto o non leggibile.\n";
        msgerr = msgerr + "   Verificare le impostazioni della connessione " + "mediante\n" +
                "l'applicazione Entratel.";
        break;
      }

      case ERR_CONN_NON_ATTIVA: {
        msgerr = "   La connessione non e' stata attivata.\n";
        break;
      }

      case ERR_IDUTENTE_NOK: {
        // Shows the field IDutente set by controllaUtente, not parametro.
        msgerr = "   L'identificativo utente indicato <" + IDutente + ">\n";
        msgerr = msgerr + "   non risulta definito in Entratel.";
        break;
      }

      case ERR_DISCONN_NOK: {
        msgerr = "   La disconnessione non e' avvenuta automaticamente.\n";
        msgerr = msgerr + "   Procedere manualmente.";
        break;
      }

    }

    fileLog.println(msgerr);
    System.out.println(msgerr);

  }

  /**
   * Trasforma una tupla di stringhe in un User. 
   *
   * @param s String[] username, password e nome della cartella
   * @return User
   */
  public User tablaStringtoUser(String[] s) {

    // s must hold at least three entries: user name, password and folder name, in that order.
    return new User(s[0], s[1], s[2]);
  }

  /**
   * Trasforma un user in una tupla di stringhe e, se il nome della cartella
   * coincide con l'identificativo utente, lo imposta come utente corrente.
   *
   * @param user User
   */
  public void usertoTableString(User user) {
    String[] stringaRit = new String[3];

    // IDutente must not be null.
    stringaRit[0] = user.getUsername();
    stringaRit[1] = user.getPassword();
    stringaRit[2] = user.getNomeCartella();

    if (IDutente.equals(stringaRit[2])) {
      esistenzaUtente = true;
      UserInvio = user;
    }

  }

  // Scrive un messaggio nei file di log
  private void writeLog(String msg) {
    System.out.println(msg);
    fileLog.println(msg);
  }
}
