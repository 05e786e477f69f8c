/*
 * Prepares plain-text files in documenti/daautenticare, runs StartMF AUTENTICA as a child JVM and
 * checks the .ccf files in documenti/autenticati, the process output and autenticaMF.log. recordA
 * builds the first record each file starts with, which holds the codice fornitura and the user
 * code at fixed columns. blocco cuts out the part of the output for one file, so that a message
 * can be tied to that file. conCodiceDiRiscontro writes an MD5 check code into a long first
 * record. Each test uses its own folder with a copy of the shared key store.
 */
package talvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;

/**
 * AUTENTICA: i file della cartella controllati e firmati in file .ccf, con le regole di
 * controllo su cui si basa.
 */
public class AutenticaTest {

	/**
	 * Same user code as in the key store's CN, so files carrying it match the signer.
	 */
	static final String CF = CartellaProva.CF;

	@Test
	public void autenticaDueFile() throws Exception {
		CartellaProva prova = CartellaProva.conChiave();
		String recordA = CartellaProva.recordA("ABC12", CF, 60);
		prova.scrivi("documenti/daautenticare/prova1.txt", recordA + "\r\nB riga dati\r\nZ fine\r\n");
		prova.scrivi("documenti/daautenticare/prova2.txt", recordA + "\r\nB altri dati\r\n");

		prova.startMF("AUTENTICA", "password1");

		KeyStore ks = KeyStore.getInstance(prova.file("chiavi/UTENTE.KS"), "password1".toCharArray());
		X509Certificate cert = (X509Certificate) ks.getCertificate("utente");
		for (String nome : new String[] { "prova1", "prova2" }) {
			byte[] ccf = Files.readAllBytes(prova.file("documenti/autenticati/" + nome + ".ccf").toPath());
			// A .ccf starts with ten plain bytes, the five-character codice fornitura and ****N,
			// and the CMS SignedData follows from byte 10.
			assertEquals("ABC12****N", new String(ccf, 0, 10));

			CMSSignedData busta = new CMSSignedData(Arrays.copyOfRange(ccf, 10, ccf.length));
			SignerInformation firmatario = busta.getSignerInfos().getSigners().iterator().next();
			// The signature must verify against the certificate under alias utente, the alias
			// keytool gave the key in creaKeyStore.
			assertTrue(firmatario.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
			// The signed content is a header line made of the user code and 012 (the CN CF-012
			// without the hyphen), the first record and CRLF, followed by the whole original file
			// unchanged.
			String atteso = CF + "012" + recordA + "\r\n" + prova.leggi("documenti/daautenticare/" + nome + ".txt");
			assertEquals(atteso, new String((byte[]) busta.getSignedContent().getContent(), "ISO-8859-1"));
		}
		String log = prova.leggi("autenticaMF.log");
		assertTrue(log.contains("Totale file elaborati              : 2"));
		assertTrue(log.contains("Totale file con esito positivo     : 2"));
	}

	/** Il blocco dell'uscita che riguarda il file indicato. */
	static String blocco(String uscita, String nome) {
		// The name must appear followed by a newline, or inizio is -1 and substring throws
		// StringIndexOutOfBoundsException; the block ends at the next file header or, for the last
		// file, at the next INIZIO ELABORAZIONE.
		int inizio = uscita.indexOf("daautenticare/" + nome + "\n");
		int fine = uscita.indexOf("FILE DA AUTENTICARE", inizio);
		return uscita.substring(inizio, fine == -1 ? uscita.indexOf("INIZIO ELABORAZIONE", inizio) : fine);
	}

	/** Scrive nel primo record il codice di riscontro MD5 calcolato sul file. */
	static byte[] conCodiceDiRiscontro(byte[] dati) throws Exception {
		// The digest covers every byte except 1738-1769, the 32 bytes that will hold its own hex
		// form, so writing the code does not change the data it was computed on.
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(dati, 0, 1738);
		md.update(dati, 1770, dati.length - 1770);
		byte[] digest = md.digest();
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
			hex.append(String.format("%02X", b));
		// Sixteen digest bytes give 32 uppercase hex digits, copied in place into bytes 1738-1769
		// of the same array that is returned.
		System.arraycopy(hex.toString().getBytes(), 0, dati, 1738, 32);
		return dati;
	}

	@Test
	public void regoleDiControllo() throws Exception {
		CartellaProva prova = CartellaProva.conChiave();
		String dir = "documenti/daautenticare/";
		prova.scrivi(dir + "ftr.txt", CartellaProva.recordA("FTR01", CF, 60) + "\r\n");
		prova.scrivi(dir + "nomelungo.txt", CartellaProva.recordA("ABC12", CF, 60) + "\r\n");
		prova.scrivi(dir + "nomelungoiva.txt", CartellaProva.recordA("00IVA98", CF, 60) + "\r\n");
		prova.scrivi(dir + "nocrlf.txt", CartellaProva.recordA("ABC12", CF, 60) + "\nB dati\n");
		prova.scrivi(dir + "altrocf.txt", CartellaProva.recordA("ABC12", "BNCGNN70B02F205X", 60) + "\r\n");
		prova.scrivi(dir + "gia.txt", CartellaProva.recordA("ABC12", CF, 60) + "\r\n");
		prova.scrivi("documenti/autenticati/gia.ccf", "gia' autenticato");
		prova.scrivi(dir + "unariga.txt", CartellaProva.recordA("ABC12", CF, 60));
		// With length 33 the format already yields 38 characters (1 + 14 + 7 + 16), so no X is
		// added and the 11-digit code is padded with five spaces.
		prova.scrivi(dir + "corto.txt", CartellaProva.recordA("ABC12", "12345678901", 33) + "\r\n");
		prova.scrivi(dir + "senzapunto", CartellaProva.recordA("ABC12", CF, 60) + "\r\n");

		// The 1898-character record plus CRLF and B dati CRLF gives 1908 bytes, and the MD5 code
		// is written into the record before the file is saved.
		byte[] lungo = conCodiceDiRiscontro((CartellaProva.recordA("ABC12", CF, 1898) + "\r\nB dati\r\n").getBytes());
		Files.write(prova.file(dir + "rispok.txt").toPath(), lungo);
		// Index 1905 is the i of B dati (B at 1900, space at 1901, dati at 1902-1905); changing it
		// after the code was computed makes rispko fail the check while rispok passes.
		lungo[1905] = 'X';
		Files.write(prova.file(dir + "rispko.txt").toPath(), lungo);

		String uscita = prova.startMF("AUTENTICA", "password1");

		assertTrue(blocco(uscita, "ftr.txt").contains("richiede l'inserimento delle coordinate bancarie"));
		assertTrue(blocco(uscita, "nomelungo.txt").contains("prevista e' di 8 caratteri compresa l'estensione"));
		assertTrue(blocco(uscita, "nocrlf.txt").contains("Assenza caratteri di controllo."));
		assertTrue(blocco(uscita, "unariga.txt").contains("Assenza caratteri di controllo."));
		// corto and altrocf are named in the output with their code, yet both still get a .ccf
		// below, so these messages do not stop authentication.
		assertTrue(blocco(uscita, "corto.txt").contains("(12345678901)"));
		assertTrue(blocco(uscita, "gia.txt").contains("Un file autenticato con lo stesso nome"));
		assertTrue(blocco(uscita, "rispko.txt").contains("Il file selezionato non risulta controllato."));
		assertTrue(blocco(uscita, "altrocf.txt").contains("(BNCGNN70B02F205X)"));
		// The existing gia.ccf keeps its content, and gia is not among the five positive results.
		assertEquals("gia' autenticato", prova.leggi("documenti/autenticati/gia.ccf"));
		for (String nome : new String[] { "ftr", "nomelungo", "nocrlf", "rispko", "unariga" })
			assertFalse(nome, prova.file("documenti/autenticati/" + nome + ".ccf").exists());
		for (String nome : new String[] { "nomelungoiva", "altrocf", "rispok", "corto", "senzapunto" })
			assertTrue(nome, prova.file("documenti/autenticati/" + nome + ".ccf").exists());
		assertTrue(prova.leggi("autenticaMF.log").contains("Totale file con esito positivo     : 5"));
	}

	@Test
	public void erroriDelKeyStore() throws Exception {
		CartellaProva prova = CartellaProva.conChiave();
		prova.scrivi("documenti/daautenticare/prova1.txt", CartellaProva.recordA("ABC12", CF, 60) + "\r\n");

		// With a wrong password the failure is written to the log and no file is processed.
		prova.startMF("AUTENTICA", "sbagliata");
		String log = prova.leggi("autenticaMF.log");
		assertTrue(log.contains("la password indicata"));
		assertFalse(log.contains("INIZIO OPERAZIONE DI AUTENTICA"));
		assertFalse(prova.file("documenti/autenticati/prova1.ccf").exists());

		prova.file("chiavi/UTENTE.KS").delete();
		// With the key store deleted the message appears in the process output instead, and again
		// nothing is authenticated.
		String uscita = prova.startMF("AUTENTICA", "password1");
		assertTrue(uscita.contains("non risulta integra"));
		assertFalse(uscita.contains("INIZIO OPERAZIONE DI AUTENTICA"));
		assertFalse(prova.file("documenti/autenticati/prova1.ccf").exists());
	}
}
