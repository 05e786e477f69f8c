/*
 * Starts the HTTP service in stubs/ServizioInvio.java once for the whole class, then runs
 * StartInvioMF INVIA as a child JVM pointed at it through the inviomf.url property. Each test
 * checks the files the service saved and the content of invioMF.log. The service accepts only the
 * credentials TUTENTE1 and segreto1. It writes every accepted body into the one shared folder
 * ricevuti, so each test can see the files saved by earlier ones.
 */
package talvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * INVIA: i file .ccf della cartella inviati al servizio, qui lo stand-in di stubs/
 * avviato su questa macchina.
 */
public class InviaTest {

	static Process servizio;
	static File ricevuti;
	static String url;

	@BeforeClass
	public static void avviaServizio() throws Exception {
		ricevuti = Files.createTempDirectory("ricevuti").toFile();
		// java runs the .java source directly, and port 0 lets the service pick a free port.
		servizio = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				new File("stubs/ServizioInvio.java").getAbsolutePath(), "0", "TUTENTE1", "segreto1", ricevuti.getPath())
				.redirectErrorStream(true).start();
		String riga = new BufferedReader(new InputStreamReader(servizio.getInputStream())).readLine();
		// The first output line ends with the port number, taken after the last space and placed
		// into the -D option passed to each run.
		url = "-Dinviomf.url=http://127.0.0.1:" + riga.substring(riga.lastIndexOf(' ') + 1) + "/InvioClient/invio";
	}

	@AfterClass
	public static void fermaServizio() {
		servizio.destroy();
	}

	static String invia(CartellaProva prova, String password) throws Exception {
		prova.java(new String[] { url }, "talvalix.V9TJU003.inviomf.StartInvioMF", "INVIA", password);
		return prova.leggi("invioMF.log");
	}

	@Test
	public void inviaDueFile() throws Exception {
		CartellaProva prova = new CartellaProva();
		prova.scrivi("documenti/autenticati/uno.ccf", "ABC12****Nbusta uno");
		prova.scrivi("documenti/autenticati/due.ccf", "ABC12****Nbusta due");
		prova.scrivi("documenti/autenticati/note.txt", "non autenticato");

		String log = invia(prova, "segreto1");

		assertEquals("ABC12****Nbusta uno", new String(Files.readAllBytes(new File(ricevuti, "uno.ccf").toPath())));
		assertEquals("ABC12****Nbusta due", new String(Files.readAllBytes(new File(ricevuti, "due.ccf").toPath())));
		// 19 bytes, because ABC12****N is 10 characters and busta uno is 9.
		assertTrue(log.contains("File uno.ccf ricevuto: 19 byte"));
		// note.txt lacks the .ccf extension, so it is counted as not authenticated rather than
		// sent.
		assertTrue(log.contains("Totale file non autenticati :                    1"));
		assertTrue(log.contains("Totale file inviati         :                    2"));
	}

	@Test
	public void invioRifiutato() throws Exception {
		CartellaProva prova = new CartellaProva();
		prova.scrivi("documenti/autenticati/vuoto.ccf", "");
		String log = invia(prova, "segreto1");
		// The service answers code 01 for an empty body, and the program reports the file as
		// rejected.
		assertTrue(log.contains("Invio del file interrotto.\nFile vuoto.ccf rifiutato"));
		assertTrue(log.contains("Totale file non inviati     :                    1"));

		prova.scrivi("documenti/autenticati/altro.ccf", "ABC12****Naltro");
		// With the wrong password the service returns 401, and vuoto.ccf is still in the folder,
		// so both files count as not sent.
		log = invia(prova, "sbagliata");
		assertTrue(log.contains("ERRORE: 3"));
		assertTrue(log.contains("Totale file non inviati     :                    2"));
		assertTrue(log.contains("Totale file inviati         :                    0"));
		assertTrue(!new File(ricevuti, "altro.ccf").exists());
	}

	@Test
	public void nomeUtente() throws Exception {
		CartellaProva prova = new CartellaProva();
		prova.scrivi("documenti/autenticati/uno.ccf", "ABC12****Nbusta uno");
		String impostazioni = prova.leggi("prog/invioMF.txt");
		for (String utente : new String[] { "XUTENTE1", "TUTENTE12" }) {
			prova.scrivi("prog/invioMF.txt", impostazioni.replace("ARG2 TUTENTE1", "ARG2 " + utente));
			String uscita = prova.java(new String[] { url }, "talvalix.V9TJU003.inviomf.StartInvioMF", "INVIA", "segreto1");
			assertTrue(uscita.contains("<" + utente + "> non e' stato indicato correttamente"));
		}
		// Both user names are refused before invioMF.log is created.
		assertTrue(!prova.file("invioMF.log").exists());
	}
}
