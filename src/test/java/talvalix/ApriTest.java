/*
 * Builds signed receipts in a fresh test folder, runs StartMF APRI as a child JVM and checks the
 * files and the ricevuteMF.log it leaves. ricevuta writes each receipt straight into
 * documenti/daaprire, so it must run before startMF. Each startMF call goes through
 * CartellaProva.esegui, which also asserts exit code 0, so even the rejected runs here must end
 * normally. The second test reuses one folder for three runs, so later checks see the files left
 * by earlier ones.
 */
package talvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import talvalix.V9TJS000.sicurezza.GestoreFirma;

/**
 * APRI: le ricevute verificate con il key store, il contenuto estratto nei file .rel e le
 * ricevute spostate in documenti/ricevute/compresse.
 */
public class ApriTest {

	/** Una ricevuta: cinque caratteri e RICEV, poi la busta firmata con il key store indicato. */
	static void ricevuta(CartellaProva prova, String nome, String keyStore, String contenuto) throws Exception {
		// Temporary files outside the test folder hold the plain content and the envelope, because
		// GestoreFirma reads and writes by path.
		File dati = File.createTempFile("dati", ".txt");
		File busta = File.createTempFile("busta", ".p7m");
		Files.write(dati.toPath(), contenuto.getBytes());
		GestoreFirma firma = new GestoreFirma(prova.file("prog").getPath());
		firma.setHeader("");
		firma.makeSign(keyStore, "password1", dati.getPath(), busta.getPath(), true);
		// ISO-8859-1 maps each byte 0-255 to one char, and scrivi encodes back with the same
		// charset, so the binary envelope reaches the file byte for byte after the ten-character
		// prefix ABC12RICEV.
		prova.scrivi("documenti/daaprire/" + nome, "ABC12RICEV" + new String(Files.readAllBytes(busta.toPath()), "ISO-8859-1"));
	}

	@Test
	public void apreDueRicevute() throws Exception {
		CartellaProva prova = CartellaProva.conChiave();
		String ks = prova.file("chiavi/UTENTE.KS").getPath();
		ricevuta(prova, "ric1.rcc", ks, "ESITO 1\r\nfile accolto\r\n");
		ricevuta(prova, "ric2.rcc", ks, "ESITO 2\r\nfile scartato\r\n");
		// ric3 has no extension, yet it is still opened as ric3.rel and filed in compresse as
		// ric3.rcc.
		ricevuta(prova, "ric3", ks, "ESITO 3\r\n");

		prova.startMF("APRI", "password1");

		assertEquals("ESITO 1\r\nfile accolto\r\n", prova.leggi("documenti/aperti/ric1.rel"));
		assertEquals("ESITO 2\r\nfile scartato\r\n", prova.leggi("documenti/aperti/ric2.rel"));
		assertEquals("ESITO 3\r\n", prova.leggi("documenti/aperti/ric3.rel"));
		for (String nome : new String[] { "ric1.rcc", "ric2.rcc", "ric3" })
			assertFalse(prova.file("documenti/daaprire/" + nome).exists());
		for (String nome : new String[] { "ric1.rcc", "ric2.rcc", "ric3.rcc" })
			assertTrue(prova.file("documenti/ricevute/compresse/" + nome).exists());
		// The total counts all three receipts, including the one without an extension.
		assertTrue(prova.leggi("ricevuteMF.log").contains("Totale file con esito positivo     : 3"));
	}

	@Test
	public void ricevuteRifiutate() throws Exception {
		CartellaProva prova = CartellaProva.conChiave();
		ricevuta(prova, "alterata.rcc", prova.file("chiavi/UTENTE.KS").getPath(), "ESITO 1\r\nfile accolto\r\n");
		// Changing accolto to ACCOLTO after signing alters the signed content inside the envelope,
		// so the signature check must fail.
		prova.scrivi("documenti/daaprire/alterata.rcc",
				prova.leggi("documenti/daaprire/alterata.rcc").replace("accolto", "ACCOLTO"));
		CartellaProva altra = new CartellaProva();
		altra.creaKeyStore("chiavi/UTENTE.KS", "ALTRO-001", "password1");
		// estranea.rcc is signed with a key store whose CN is ALTRO-001 instead of the user's, so
		// its signer is unknown; testo.txt below is plain text without the receipt prefix.
		ricevuta(prova, "estranea.rcc", altra.file("chiavi/UTENTE.KS").getPath(), "ESITO 3\r\n");
		prova.scrivi("documenti/daaprire/testo.txt", CartellaProva.recordA("ABC12", CartellaProva.CF, 60) + "\r\n");

		prova.startMF("APRI", "password1");

		String log = prova.leggi("ricevuteMF.log");
		assertTrue(log.contains("aperti/alterata.rel"));
		assertTrue(log.contains("Attenzione!\nLa firma del file non e' valida."));
		assertTrue(log.contains("Attenzione!\nIl firmatario del file non e' riconosciuto."));
		assertTrue(log.contains("Il file documenti/daaprire/testo.txt non puo' essere aperto"));
		assertTrue(log.contains("Totale file con esito negativo     : 2"));
		// No .rel is kept for any rejected file, even though the log names aperti/alterata.rel,
		// and the altered receipt stays in daaprire.
		assertEquals(0, prova.file("documenti/aperti").list().length);
		assertTrue(prova.file("documenti/daaprire/alterata.rcc").exists());

		// Same folder with a wrong key store password: the log must report PASSWORD ERRATA.
		prova.startMF("APRI", "sbagliata");
		assertTrue(prova.leggi("ricevuteMF.log").contains("PASSWORD ERRATA"));

		// cartella dei .rel inesistente: la relazione non e' salvata e l'esito lo dice
		ricevuta(prova, "buona.rcc", prova.file("chiavi/UTENTE.KS").getPath(), "ESITO 4\r\n");
		// Only ARG3 changes and the rest of prog/ricevuteMF.txt stays as copied from prog/, so the
		// validly signed buona.rcc is then counted as failed and not moved.
		prova.scrivi("prog/ricevuteMF.txt", prova.leggi("prog/ricevuteMF.txt").replace("ARG3 documenti/aperti", "ARG3 documenti/manca"));
		prova.startMF("APRI", "password1");
		log = prova.leggi("ricevuteMF.log");
		assertTrue(log.contains("Errore n. ELAB-RIC-01"));
		assertTrue(log.contains("Totale file con esito positivo     : 0"));
		assertTrue(prova.file("documenti/daaprire/buona.rcc").exists());
	}
}
