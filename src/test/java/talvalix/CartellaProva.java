package talvalix;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Cartella di prova come la prepara un utente: le impostazioni spedite sotto prog/ e
 * ricezione/, le cartelle dei documenti e delle chiavi. I programmi vi sono avviati come
 * processi java figli.
 */
public class CartellaProva {

	/** Il codice dell'utente del key store di prova, con la sede 012 nel CN. */
	public static final String CF = "RSSMRA80A01H501U";
	private static File keyStore = null;

	public final File dir;

	/** Una cartella di prova con il key store dell'utente in chiavi/UTENTE.KS (password1). */
	public static synchronized CartellaProva conChiave() throws Exception {
		if (keyStore == null) {
			CartellaProva chiavi = new CartellaProva();
			chiavi.creaKeyStore("chiavi/UTENTE.KS", CF + "-012", "password1");
			keyStore = chiavi.file("chiavi/UTENTE.KS");
		}
		CartellaProva prova = new CartellaProva();
		Files.copy(keyStore.toPath(), prova.file("chiavi/UTENTE.KS").toPath());
		return prova;
	}

	public CartellaProva() throws IOException {
		dir = Files.createTempDirectory("prova").toFile();
		copia(Paths.get("prog"), dir.toPath().resolve("prog"));
		copia(Paths.get("ricezione"), dir.toPath().resolve("ricezione"));
		for (String d : new String[] { "chiavi", "documenti/daautenticare", "documenti/autenticati",
				"documenti/daaprire", "documenti/aperti", "documenti/ricevute/compresse" })
			file(d).mkdirs();
	}

	private static void copia(Path da, Path a) throws IOException {
		try (Stream<Path> s = Files.walk(da)) {
			for (Path p : (Iterable<Path>) s::iterator)
				Files.copy(p, a.resolve(da.relativize(p).toString()));
		}
	}

	public File file(String nome) {
		return new File(dir, nome);
	}

	public String leggi(String nome) throws IOException {
		return new String(Files.readAllBytes(file(nome).toPath()), StandardCharsets.ISO_8859_1);
	}

	public void scrivi(String nome, String testo) throws IOException {
		Files.write(file(nome).toPath(), testo.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Avvia un comando nella cartella e ne restituisce l'uscita, standard ed errori insieme. */
	public String esegui(List<String> comando) throws Exception {
		Process p = new ProcessBuilder(comando).directory(dir).redirectErrorStream(true).start();
		String uscita = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		p.waitFor(60, TimeUnit.SECONDS);
		assertEquals(uscita, 0, p.exitValue());
		return uscita;
	}

	/** Avvia una classe principale come la avvia l'utente, con le opzioni della JVM indicate. */
	public String java(String[] opzioni, String classe, String... argomenti) throws Exception {
		List<String> comando = new ArrayList<>();
		comando.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		comando.addAll(Arrays.asList(opzioni));
		comando.add("-cp");
		comando.add(System.getProperty("java.class.path"));
		comando.add(classe);
		comando.addAll(Arrays.asList(argomenti));
		return esegui(comando);
	}

	public String startMF(String... argomenti) throws Exception {
		return java(new String[0], "talvalix.V9TJU003.autenticamf.StartMF", argomenti);
	}

	/** Crea con keytool il key store chiavi/UTENTE.KS con una chiave RSA e il CN indicato. */
	public void creaKeyStore(String nome, String cn, String password) throws Exception {
		esegui(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "utente", "-dname", "CN=" + cn,
				"-validity", "365", "-keystore", nome, "-storepass", password));
	}

	/** Il primo record di un file da autenticare: codice fornitura a 15-19 (o 17-21), CF a 22-37. */
	public static String recordA(String codiceFornitura, String cf, int lunghezza) {
		StringBuilder r = new StringBuilder(String.format("A%-14s%-7s%-16s", "", codiceFornitura, cf));
		while (r.length() < lunghezza)
			r.append('X');
		return r.toString();
	}
}
