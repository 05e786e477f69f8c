package talvalix.V9TJU000.utility;

/**
 * Credenziali di un utente: nome utente e password.
 */
public class Utenza {

	private String username = "";
	private String password = "";

	public Utenza(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
