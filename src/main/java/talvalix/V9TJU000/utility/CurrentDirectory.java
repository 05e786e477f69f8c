package talvalix.V9TJU000.utility;

import java.io.File;

/**
 * Cartella in cui gira il programma: tutti i percorsi della procedura
 * (prog, documenti, ricezione) sono relativi a questa cartella.
 */
public class CurrentDirectory {

	/**
	 * Restituisce la cartella di lavoro del processo, terminata dal separatore,
	 * cosi' che il chiamante possa aggiungere "prog" + FS e simili.
	 *
	 * @return la cartella di lavoro con il separatore finale
	 */
	public static String getRoot() {
		String root = System.getProperty("user.dir");
		if (!root.endsWith(File.separator))
			root = root + File.separator;
		return root;
	}
}
