/*
 * Calls ControlloreInvio inside the test JVM with user.dir pointed at a fresh test folder, so that
 * it reads prog/options.cfg and the user settings from there, and collects its log in a
 * StringWriter.
 */
package talvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.After;
import org.junit.Test;

import talvalix.V9TJU000.utility.Userinfo;
import talvalix.V9TJU003.inviomf.ControlloreInvio;

/**
 * I controlli dell'ambiente di invio e la disconnessione automatica, chiamati come
 * li chiama un programma che gira nella cartella di prova.
 */
public class ControlloreInvioTest {

	private final String cartellaDiLavoro = System.getProperty("user.dir");
	private final StringWriter log = new StringWriter();
	private final ControlloreInvio CI = new ControlloreInvio(new PrintWriter(log, true));

	private CartellaProva cartella() throws Exception {
		CartellaProva prova = new CartellaProva();
		// user.dir is a JVM-wide property, so ripristina restores the value saved at construction
		// after every test, and later tests see the real working directory.
		System.setProperty("user.dir", prova.dir.getPath());
		return prova;
	}

	@After
	public void ripristina() {
		System.setProperty("user.dir", cartellaDiLavoro);
	}

	@Test
	public void controlliConUtenteNoto() throws Exception {
		cartella();
		assertTrue(CI.doControlliGenerali());
		// Called with and without a user; the default options.cfg copied from prog/ selects
		// connection type 2.
		assertTrue(CI.doControlliGenerali("UTENTE1"));
		assertTrue(log.toString().contains("TIPO CONNESSIONE: 2"));
		assertTrue(log.toString().contains("la connessione deve essere gia' attiva"));

		assertTrue(CI.caricaUtenti());
		CI.impostaIDUtente();
		// The UTENTE1 given above ends up in Userinfo as TUTENTE1 with password1.
		assertEquals("TUTENTE1", Userinfo.getUserName());
		assertEquals("password1", Userinfo.getPassword());

		CI.attivaDisconnessione();
		assertTrue(CI.getError().contains("Procedere manualmente."));
	}

	@Test
	public void controlliNonSuperati() throws Exception {
		CartellaProva prova = cartella();
		assertFalse(CI.doControlliGenerali("UTENTE9"));
		assertTrue(CI.getError().contains("<UTENTE9>\n   non risulta definito"));

		prova.scrivi("prog/options.cfg", "CONNESSIONE=1\nURL_INVIO=http://127.0.0.1:8080/InvioClient/invio\n");
		assertFalse(CI.doControlliGenerali("UTENTE1"));
		// assertEquals on the full text shows that getError holds only the latest error, not the
		// one left from UTENTE9.
		assertEquals("   La connessione non e' stata attivata.\n", CI.getError());

		prova.file("prog/options.cfg").delete();
		assertFalse(CI.doControlliGenerali(""));
		assertTrue(CI.getError().contains("options.cfg\n   non esiste oppure risulta vuoto o non leggibile."));
	}
}
