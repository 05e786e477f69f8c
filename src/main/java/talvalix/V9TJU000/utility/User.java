package talvalix.V9TJU000.utility;

/**
 * Utente della lista degli utenti: alle credenziali aggiunge il nome della
 * sua cartella sotto ricezione.
 */
public class User extends Utenza {

	private String nomeCartella = "";

	public User(String username, String password, String nomeCartella) {
		super(username, password);
		this.nomeCartella = nomeCartella;
	}

	public String getNomeCartella() {
		return nomeCartella;
	}
}
