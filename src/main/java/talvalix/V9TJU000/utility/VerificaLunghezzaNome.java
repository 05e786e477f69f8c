package talvalix.V9TJU000.utility;

/**
 * Accorcia i nomi di file troppo lunghi per i riepiloghi.
 */
public class VerificaLunghezzaNome {

	/**
	 * Restituisce il nome invariato se ha al massimo max caratteri, altrimenti
	 * "..." seguito dalla parte finale del nome, per max caratteri in tutto.
	 *
	 * @param nome il nome da controllare
	 * @param max la lunghezza massima
	 * @return il nome, accorciato se necessario
	 */
	public String controllaLunghezza(String nome, int max) {
		if (nome.length() <= max)
			return nome;
		return "..." + nome.substring(nome.length() - (max - 3));
	}
}
