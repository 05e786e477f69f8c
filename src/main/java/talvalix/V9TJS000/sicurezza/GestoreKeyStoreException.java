package talvalix.V9TJS000.sicurezza;

/**
 * Errore nell'apertura o nella lettura del key store dell'utente. Il numero 10
 * indica una password errata.
 */
public class GestoreKeyStoreException extends Exception {

	private int errornum = 0;
	private String messaggio = "";

	/**
	 * @param errornum il numero dell'errore
	 * @param messaggio il messaggio per l'utente
	 */
	public GestoreKeyStoreException(int errornum, String messaggio) {
		super(messaggio);
		this.errornum = errornum;
		this.messaggio = messaggio;
	}

	public int getErrornum() {
		return errornum;
	}

	public String getMessaggio() {
		return messaggio;
	}
}
