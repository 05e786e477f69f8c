package talvalix.V9TJC000.controllo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;

import talvalix.V9TJU000.utility.CurrentDirectory;

/**
 * Lista dei codici fornitura autenticabili, nel file prog/forniture.txt: per
 * ogni riga un codice fornitura e la lunghezza ammessa per il nome del file,
 * separati da spazi. Le righe che iniziano con "#" sono commenti.
 */
public class GestoreListaAutentica {

	private static String FS = File.separator;

	/**
	 * Cerca il codice fornitura nella lista.
	 *
	 * @param codiceFornitura il codice fornitura del file
	 * @return la lunghezza ammessa per il nome del file, oppure "0" se il codice
	 *         non e' nella lista o la lista non e' leggibile
	 */
	public String getLunghezzaNomeFile(String codiceFornitura) {
		try {
			BufferedReader in = new BufferedReader(new FileReader(CurrentDirectory.getRoot() + "prog" + FS + "forniture.txt"));
			String riga = in.readLine();
			while (riga != null) {
				StringTokenizer st = new StringTokenizer(riga);
				if (!riga.startsWith("#") && st.countTokens() == 2 && st.nextToken().equals(codiceFornitura.trim())) {
					in.close();
					return st.nextToken();
				}
				riga = in.readLine();
			}
			in.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return "0";
	}
}
