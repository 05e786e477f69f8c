package talvalix.V9TJU000.utility;

/**
 * Profilo di un utente della lista degli utenti.
 */
public class UserProfils {

	private User utente = null;

	public UserProfils(User utente) {
		this.utente = utente;
	}

	public User getUser() {
		return utente;
	}
}
