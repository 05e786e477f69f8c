/*
 * Runs the two main classes, StartMF and StartInvioMF, as child JVMs with wrong arguments, with
 * incomplete or missing configuration and with wrong folders, and checks the messages they print
 * or log. Every run must still end with exit code 0, because CartellaProva.esegui asserts it. The
 * tests also call Autenticatore.writeVersioneFI directly on a temporary file and compare the
 * version values of the two VersioneApplicazione classes.
 */
package talvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.Test;

import talvalix.V9TJU003.autenticamf.Autenticatore;

/**
 * L'avvio dei due programmi e i controlli dei parametri, la versione scritta nel file e
 * le versioni dei programmi.
 */
public class AvvioTest {

	@Test
	public void controlliDiAvvio() throws Exception {
		CartellaProva prova = new CartellaProva();

		// One argument instead of two prints the usage line and creates logerror.txt in the
		// folder.
		assertTrue(prova.startMF("AUTENTICA").contains("StartMF <AUTENTICA|APRI> <password>"));
		assertTrue(prova.file("logerror.txt").exists());
		assertTrue(prova.startMF("FOO", "x").contains("Funzione non supportata"));
		assertTrue(prova.java(new String[0], "talvalix.V9TJU003.inviomf.StartInvioMF")
				.contains("Comando incompleto: parametri assenti"));

		// The line starting with # is not counted as a parameter, so only three of the required
		// ones are set, as logerror.txt then reports.
		prova.scrivi("prog/ricevuteMF.txt", "ARG1 documenti/daaprire\nARG2 chiavi\n# ARG3 assente\nARG4 ricevuteMF.log\n");
		String uscita = prova.startMF("APRI", "password1");
		assertTrue(uscita.contains("non contiene tutti i parametri richiesti"));
		assertTrue(uscita.contains("PROCEDURA DI APRI INTERROTTA"));
		assertTrue(prova.leggi("logerror.txt").contains("N. parametri impostati: 3"));

		prova.file("prog/autenticaMF.txt").delete();
		uscita = prova.startMF("AUTENTICA", "password1");
		assertTrue(uscita.contains("Il file di configurazione non esiste o e' vuoto o non risulta leggibile"));
	}

	@Test
	public void controlliDelleCartelle() throws Exception {
		CartellaProva prova = CartellaProva.conChiave();
		String[] invio = new String[0];
		String invia = "talvalix.V9TJU003.inviomf.StartInvioMF";
		assertTrue(prova.java(invio, invia, "INVIA", "segreto1").contains("Cartella contenente i file da inviare vuota"));
		// 201 files, one over the limit of 200.
		for (int i = 0; i < 201; i++)
			prova.scrivi("documenti/autenticati/f" + i + ".ccf", "x");
		assertTrue(prova.java(invio, invia, "INVIA", "segreto1").contains("Non e' possibile inviare piu' di 200 file"));

		assertTrue(prova.startMF("APRI", "password1").contains("Cartella contenente i file da elaborare vuota"));
		prova.scrivi("prog/ricevuteMF.txt", prova.leggi("prog/ricevuteMF.txt").replace("ARG4 ricevuteMF.log", "ARG4 manca/ricevuteMF.log"));
		assertTrue(prova.startMF("APRI", "password1").contains("Impossibile aprire il file di Log: manca/ricevuteMF.log"));

		// File.delete removes a directory only when it is empty; daautenticare holds nothing here,
		// so it is gone before the run.
		prova.file("documenti/daautenticare").delete();
		assertTrue(prova.startMF("AUTENTICA", "password1").contains("Il percorso documenti/daautenticare non e' corretto."));
	}

	@Test
	public void versioneScrittaNelFile() throws Throwable {
		File f = File.createTempFile("versione", ".txt");
		Files.write(f.toPath(), (CartellaProva.recordA("ABC12", "RSSMRA80A01H501U", 1900) + "\r\n").getBytes());

		// The record is 1900 characters plus CRLF, 1902 bytes; the 16-character value lands in
		// positions 1770-1785 without changing the length or the first 1770 characters.
		new Autenticatore(new PrintWriter(new StringWriter()), "").writeVersioneFI("FI010002AM010002", f.getPath());

		String dopo = new String(Files.readAllBytes(f.toPath()));
		assertEquals("FI010002AM010002", dopo.substring(1770, 1786));
		assertEquals(CartellaProva.recordA("ABC12", "RSSMRA80A01H501U", 1770), dopo.substring(0, 1770));
		assertEquals(1902, dopo.length());
	}

	@Test
	public void versioniDeiProgrammi() {
		// Both packages must report the same date and version values.
		assertEquals("03/05/2007", talvalix.V9TJU003.autenticamf.VersioneApplicazione.getData());
		assertEquals("EN102", talvalix.V9TJU003.autenticamf.VersioneApplicazione.getVersioneRicevute());
		assertEquals(102, talvalix.V9TJU003.autenticamf.VersioneApplicazione.getVersioneNum());
		assertEquals("03/05/2007", talvalix.V9TJU003.inviomf.VersioneApplicazione.getData());
		assertEquals("EN102", talvalix.V9TJU003.inviomf.VersioneApplicazione.getVersioneRicevute());
		assertEquals(102, talvalix.V9TJU003.inviomf.VersioneApplicazione.getVersioneNum());
	}
}
