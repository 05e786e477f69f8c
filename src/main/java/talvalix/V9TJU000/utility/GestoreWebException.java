package talvalix.V9TJU000.utility;

/**
 * Errore nel colloquio con il servizio telematico.
 */
public class GestoreWebException extends Exception {

	private int errornum = 0;
	private String messaggio = "";

	/**
	 * @param errornum il numero dell'errore
	 * @param messaggio il messaggio per l'utente
	 */
	public GestoreWebException(int errornum, String messaggio) {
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
