package talvalix.V9TJU000.utility;

/**
 * Utente corrente della procedura: il profilo impostato con setUserProfiles
 * vale per tutto il processo.
 */
public class Userinfo {

	private static UserProfils profiloCorrente = null;

	/**
	 * Rende corrente l'utente del profilo indicato.
	 *
	 * @param profilo il profilo dell'utente
	 */
	public void setUserProfiles(UserProfils profilo) {
		profiloCorrente = profilo;
	}

	public static String getUserName() {
		return profiloCorrente.getUser().getUsername();
	}

	public static String getPassword() {
		return profiloCorrente.getUser().getPassword();
	}
}
