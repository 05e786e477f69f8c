package talvalix.V9TJU000.utility;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Log degli errori: l'unica istanza apre il file indicato e vi devia il flusso
 * di errore del processo, cosi' che messaggi e stack trace di System.err
 * finiscano nel file.
 */
public class LogError {

	private static LogError istanza = null;

	private LogError(String nomeFile) throws IOException {
		System.setErr(new PrintStream(new FileOutputStream(nomeFile), true));
	}

	/**
	 * Restituisce l'unica istanza, creandola alla prima chiamata.
	 *
	 * @param nomeFile il file di log degli errori
	 * @return l'istanza del log degli errori
	 * @exception IOException se il file non puo' essere aperto
	 */
	public static synchronized LogError getInstance(String nomeFile) throws IOException {
		if (istanza == null)
			istanza = new LogError(nomeFile);
		return istanza;
	}
}
