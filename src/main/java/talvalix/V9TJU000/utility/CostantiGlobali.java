package talvalix.V9TJU000.utility;

/**
 * Costanti comuni della procedura.
 */
public class CostantiGlobali {

	/**
	 * Sistema operativo in uso: "WIN", "MAC" oppure "ALTRO". Impostato da getSistemaOp.
	 */
	public static String SistemaOp = "";

	/**
	 * Ricava il sistema operativo dalla proprieta' os.name e lo imposta in SistemaOp.
	 *
	 * @return il sistema operativo impostato
	 */
	public static String getSistemaOp() {
		String nomeSO = System.getProperty("os.name");
		if (nomeSO.regionMatches(true, 0, "win", 0, 3))
			SistemaOp = "WIN";
		else if (nomeSO.regionMatches(true, 0, "mac", 0, 3))
			SistemaOp = "MAC";
		else
			SistemaOp = "ALTRO";
		return SistemaOp;
	}
}
