package talvalix.V9TJU000.utility;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Opzioni di connessione della procedura, lette dal file prog/options.cfg
 * nella forma chiave=valore:
 * CONNESSIONE (tipo di connessione da "1" a "4"), URL_INVIO, TELEFONO e
 * NOME_CONNESSIONE. Un'opzione assente vale "".
 */
public class OptionManager {

	private static String FS = File.separator;

	private Properties opzioni = new Properties();

	public OptionManager() {
		try {
			FileInputStream in = new FileInputStream(CurrentDirectory.getRoot() + "prog" + FS + "options.cfg");
			opzioni.load(in);
			in.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public String getConn() {
		return opzioni.getProperty("CONNESSIONE", "").trim();
	}

	public String getUrlInvio() {
		return opzioni.getProperty("URL_INVIO", "").trim();
	}

	public String getNumTelephone() {
		return opzioni.getProperty("TELEFONO", "").trim();
	}

	public String getConnectionName() {
		return opzioni.getProperty("NOME_CONNESSIONE", "").trim();
	}
}
