package talvalix.V9TJU000.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Lista degli utenti, nel file prog/musps.txt: un utente per riga, nella forma
 * nomeutente;password;cartella. Le righe che iniziano con "#" sono commenti.
 */
public class MuspsFile {

	private static String FS = File.separator;

	/**
	 * @return il percorso del file della lista degli utenti
	 */
	public String getNameMuspsFile() {
		return CurrentDirectory.getRoot() + "prog" + FS + "musps.txt";
	}

	/**
	 * Legge la lista degli utenti.
	 *
	 * @param nomeFile il file della lista
	 * @return un Vector di String[] {nome utente, password, cartella}, oppure
	 *         null se il file non e' leggibile
	 */
	public Vector getLista(String nomeFile) {
		Vector lista = new Vector();
		try {
			BufferedReader in = new BufferedReader(new FileReader(nomeFile));
			String riga = in.readLine();
			while (riga != null) {
				if (!riga.startsWith("#") && riga.trim().length() != 0) {
					StringTokenizer st = new StringTokenizer(riga, ";");
					String[] utente = new String[3];
					for (int i = 0; i < 3; i++)
						utente[i] = st.hasMoreTokens() ? st.nextToken().trim() : "";
					lista.addElement(utente);
				}
				riga = in.readLine();
			}
			in.close();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
		return lista;
	}
}
