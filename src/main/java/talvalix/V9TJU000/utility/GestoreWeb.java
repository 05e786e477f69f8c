package talvalix.V9TJU000.utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Invio dei file al servizio telematico.
 *
 * Ogni file e' inviato con una POST HTTP: il corpo contiene i byte del file,
 * il parametro nomeFile il suo nome, l'intestazione Authorization le
 * credenziali dell'utente (HTTP Basic). La risposta del servizio ha nella prima
 * riga il codice di esito ("00" = file accettato) e nelle seguenti il messaggio.
 * Il servizio risponde 401 a un utente non riconosciuto.
 */
public class GestoreWeb {

	private static final int WEB_IOERROR = 1;
	private static final int WEB_RISPOSTA_NON_VALIDA = 2;
	public static final int WEB_USERNOTVALID = 3;

	private String utente = "";
	private String password = "";
	private Proxy proxy = Proxy.NO_PROXY;
	private boolean https = false;

	private String pageCode = "";
	private String invioResponse = "";

	/**
	 * @param utente il nome utente per l'accesso ai servizi
	 * @param password la password per l'accesso ai servizi
	 */
	public GestoreWeb(String utente, String password) {
		this.utente = utente;
		this.password = password;
	}

	/**
	 * Invia il file all'indirizzo indicato e conserva l'esito per getPageCode e
	 * getInvioResponse.
	 *
	 * @param url l'indirizzo del servizio
	 * @param nomeFile il file da inviare
	 * @exception GestoreWebException 3 se l'utente non e' riconosciuto, 1 per
	 *            errori di connessione, 2 per una risposta non valida
	 */
	public void invia(String url, String nomeFile) throws GestoreWebException {
		pageCode = "";
		invioResponse = "";
		int stato;
		String risposta;
		try {
			File file = new File(nomeFile);
			byte[] dati = Files.readAllBytes(file.toPath());
			String credenziali = Base64.getEncoder().encodeToString((utente + ":" + password).getBytes("UTF-8"));

			HttpURLConnection conn = (HttpURLConnection) new URL(url + "?nomeFile="
					+ URLEncoder.encode(file.getName(), "UTF-8")).openConnection(proxy);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Authorization", "Basic " + credenziali);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setFixedLengthStreamingMode(dati.length);
			OutputStream out = conn.getOutputStream();
			out.write(dati);
			out.close();

			stato = conn.getResponseCode();
			InputStream in = stato < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream corpo = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(corpo);
				in.close();
			}
			risposta = corpo.toString("UTF-8");
			conn.disconnect();
		} catch (IOException e) {
			throw new GestoreWebException(WEB_IOERROR, "Errore di connessione con il servizio telematico: " + e.getMessage());
		}

		if (stato == HttpURLConnection.HTTP_UNAUTHORIZED)
			throw new GestoreWebException(WEB_USERNOTVALID, "Utente non abilitato al servizio telematico.");
		if (stato != HttpURLConnection.HTTP_OK || risposta.length() < 2)
			throw new GestoreWebException(WEB_RISPOSTA_NON_VALIDA, "Risposta non valida dal servizio telematico (HTTP " + stato + ").");

		pageCode = risposta.substring(0, 2);
		invioResponse = risposta.substring(2).trim();
	}

	/**
	 * @return il codice di esito dell'ultimo invio ("00" = accettato)
	 */
	public String getPageCode() {
		return pageCode;
	}

	/**
	 * @return il messaggio del servizio per l'ultimo invio
	 */
	public String getInvioResponse() {
		return invioResponse;
	}

	/**
	 * Invia tramite il proxy HTTP indicato.
	 *
	 * @param host l'host del proxy
	 * @param porta la porta del proxy
	 */
	public void setProxy(String host, String porta) {
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(porta)));
	}

	/**
	 * Registra la modalita' HTTPS: l'indirizzo https basta alla connessione
	 * sicura, che la libreria del JDK gestisce da se'.
	 */
	public void setHTTPS() {
		https = true;
	}
}
