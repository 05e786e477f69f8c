package talvalix.V9TJU000.utility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

/**
 * Gestore del codice di riscontro di un file.
 *
 * Il codice di riscontro e' il digest MD5 del file in 32 cifre esadecimali
 * maiuscole, scritto nel primo record dalla posizione 1738 alla 1769 (contate
 * da 0, prima della versione che occupa le posizioni 1770-1785). Il digest e'
 * calcolato su tutti i byte del file, escluse le righe iniziali da trascurare
 * e i 32 byte del codice stesso.
 *
 * Il costruttore lavora su una copia temporanea del file, che delFileTemp
 * cancella.
 */
public class HashCodeManager {

	private static final int INIZIO_CODICE = 1738;
	private static final int LUNGHEZZA_CODICE = 32;

	private File fileTemp = null;
	private int refreshLeft = 0;
	private int lenRecord = 0;

	/**
	 * @param fileName nome identificativo del file locale
	 * @exception Throwable se la copia di lavoro non puo' essere creata
	 */
	public HashCodeManager(String fileName) throws Throwable {
		this(fileName, false, 0, 0);
	}

	/**
	 * @param fileName nome identificativo del file locale
	 * @param isRemoteFile flag per i file remoti: il file e' sempre letto dal disco locale
	 * @exception Throwable se la copia di lavoro non puo' essere creata
	 */
	public HashCodeManager(String fileName, boolean isRemoteFile) throws Throwable {
		this(fileName, isRemoteFile, 0, 0);
	}

	/**
	 * @param fileName nome identificativo del file locale
	 * @param isRemoteFile flag per i file remoti: il file e' sempre letto dal disco locale
	 * @param refreshLeft numero di righe iniziali da trascurare nel calcolo
	 * @exception Throwable se la copia di lavoro non puo' essere creata
	 */
	public HashCodeManager(String fileName, boolean isRemoteFile, int refreshLeft) throws Throwable {
		this(fileName, isRemoteFile, refreshLeft, 0);
	}

	/**
	 * @param fileName nome identificativo del file locale
	 * @param isRemoteFile flag per i file remoti: il file e' sempre letto dal disco locale
	 * @param refreshLeft numero di righe iniziali da trascurare nel calcolo
	 * @param lenRecord lunghezza fissa dei record in byte; con 0 le righe sono
	 *                  delimitate dal carattere di fine riga
	 * @exception Throwable se la copia di lavoro non puo' essere creata
	 */
	public HashCodeManager(String fileName, boolean isRemoteFile, int refreshLeft, int lenRecord) throws Throwable {
		this.refreshLeft = refreshLeft;
		this.lenRecord = lenRecord;
		fileTemp = File.createTempFile("riscontro", ".tmp");
		Files.copy(new File(fileName).toPath(), fileTemp.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Legge il codice di riscontro riportato nel primo record.
	 *
	 * @return il codice letto
	 * @exception IOException se il primo record non contiene il codice
	 */
	public String readHash() throws IOException {
		RandomAccessFile raf = new RandomAccessFile(fileTemp, "r");
		try {
			String recordA = raf.readLine();
			if (recordA == null || recordA.length() < INIZIO_CODICE + LUNGHEZZA_CODICE)
				throw new IOException("Il primo record non contiene il codice di riscontro");
			return recordA.substring(INIZIO_CODICE, INIZIO_CODICE + LUNGHEZZA_CODICE);
		} finally {
			raf.close();
		}
	}

	/**
	 * Calcola il codice di riscontro dai dati del file.
	 *
	 * @return il codice calcolato
	 * @exception Exception in caso di errore di lettura
	 */
	public String computeHash() throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] dati = Files.readAllBytes(fileTemp.toPath());

		// inizio dei dati dopo le righe da trascurare
		int inizio = 0;
		if (lenRecord > 0) {
			inizio = Math.min(dati.length, refreshLeft * lenRecord);
		} else {
			for (int righe = 0; righe < refreshLeft && inizio < dati.length; inizio++) {
				if (dati[inizio] == '\n')
					righe++;
			}
		}

		for (int i = inizio; i < dati.length; i++) {
			if (i < INIZIO_CODICE || i >= INIZIO_CODICE + LUNGHEZZA_CODICE)
				md.update(dati[i]);
		}

		StringBuffer codice = new StringBuffer();
		byte[] digest = md.digest();
		for (int i = 0; i < digest.length; i++)
			codice.append(String.format("%02X", digest[i] & 0xFF));
		return codice.toString();
	}

	/**
	 * Cancella la copia di lavoro del file.
	 */
	public void delFileTemp() {
		if (fileTemp != null && fileTemp.exists())
			fileTemp.delete();
	}

	/**
	 * Cancella la copia di lavoro rimasta.
	 */
	public void finalize() {
		delFileTemp();
	}
}
