package talvalix.V9TJS000.sicurezza;

/**
 * Errore nella firma o nella verifica di un file.
 */
public class GestoreFirmaException extends Exception {

	private int errornum = 0;
	private String messaggio = "";
	private String dettaglio = "";

	/**
	 * @param errornum il numero dell'errore
	 * @param messaggio il messaggio per l'utente
	 * @param dettaglio la causa tecnica dell'errore
	 */
	public GestoreFirmaException(int errornum, String messaggio, String dettaglio) {
		super(messaggio);
		this.errornum = errornum;
		this.messaggio = messaggio;
		this.dettaglio = String.valueOf(dettaglio);
	}

	public int getErrornum() {
		return errornum;
	}

	public String getMessaggio() {
		return messaggio;
	}

	public String getDettaglio() {
		return dettaglio;
	}
}
