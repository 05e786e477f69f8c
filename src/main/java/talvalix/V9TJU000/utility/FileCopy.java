package talvalix.V9TJU000.utility;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copia di un file con l'aggiunta di un record di testata.
 */
public class FileCopy {

	private String nomeFileOrigine = "";

	/**
	 * @param nomeFileOrigine il file da copiare
	 */
	public FileCopy(String nomeFileOrigine) {
		this.nomeFileOrigine = nomeFileOrigine;
	}

	/**
	 * Scrive in nomeFileDest i primi lunghezza byte di testata e poi tutto il
	 * file di origine.
	 *
	 * @param nomeFileDest il file da scrivere
	 * @param testata il record di testata
	 * @param lunghezza il numero di byte della testata da scrivere
	 * @return 0 se la copia e' riuscita, 1 altrimenti
	 */
	public int copyIntoPut(String nomeFileDest, byte[] testata, int lunghezza) {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(nomeFileOrigine);
			out = new FileOutputStream(nomeFileDest);
			out.write(testata, 0, lunghezza);
			byte[] buffer = new byte[8192];
			int letti;
			while ((letti = in.read(buffer)) != -1)
				out.write(buffer, 0, letti);
			in.close();
			out.close();
			return 0;
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException ioe) {
			}
			return 1;
		}
	}
}
