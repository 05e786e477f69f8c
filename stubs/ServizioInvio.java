/*
 * STAND-IN del servizio telematico di invio: sostituisce, su questa macchina, il server
 * che riceve i file .ccf, che qui non e' raggiungibile. Non fa parte della procedura.
 *
 * Avvio:   java stubs/ServizioInvio.java <porta> <utente> <password> <cartella>
 *          (porta 0: ne sceglie una libera e la stampa)
 *
 * Ascolta solo su 127.0.0.1. A ogni POST controlla le credenziali HTTP Basic con
 * quelle di avvio (altrimenti risponde 401), salva il corpo nella cartella con il nome
 * del parametro nomeFile e risponde con il codice di esito nella prima riga ("00" =
 * accettato) e il messaggio nelle seguenti. Un file vuoto e' rifiutato con il codice "01".
 */

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServizioInvio {

	private static String credenziali = "";
	private static File cartella = null;
	private static int protocollo = 0;

	public static void main(String[] args) throws IOException {
		if (args.length < 4) {
			System.out.println("ServizioInvio <porta> <utente> <password> <cartella>");
			System.exit(1);
		}
		credenziali = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes("UTF-8"));
		cartella = new File(args[3]);
		cartella.mkdirs();

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", ServizioInvio::ricevi);
		server.start();
		System.out.println("Servizio di invio in ascolto sulla porta " + server.getAddress().getPort());
	}

	private static synchronized void ricevi(HttpExchange scambio) throws IOException {
		byte[] dati = scambio.getRequestBody().readAllBytes();
		if (!credenziali.equals(scambio.getRequestHeaders().getFirst("Authorization"))) {
			rispondi(scambio, 401, "Utente non riconosciuto");
			return;
		}
		String nomeFile = "";
		String query = scambio.getRequestURI().getRawQuery();
		if (query != null && query.startsWith("nomeFile="))
			nomeFile = new File(URLDecoder.decode(query.substring(9), "UTF-8")).getName();
		if (nomeFile.equals("") || dati.length == 0) {
			rispondi(scambio, 200, "01\nFile " + nomeFile + " rifiutato: file vuoto o senza nome.");
			return;
		}
		Files.write(new File(cartella, nomeFile).toPath(), dati);
		protocollo++;
		System.out.println("Ricevuto " + nomeFile + " (" + dati.length + " byte), protocollo " + protocollo);
		rispondi(scambio, 200, "00\nFile " + nomeFile + " ricevuto: " + dati.length + " byte, protocollo n. " + protocollo);
	}

	private static void rispondi(HttpExchange scambio, int stato, String testo) throws IOException {
		byte[] corpo = testo.getBytes("UTF-8");
		scambio.sendResponseHeaders(stato, corpo.length);
		OutputStream out = scambio.getResponseBody();
		out.write(corpo);
		out.close();
	}
}
