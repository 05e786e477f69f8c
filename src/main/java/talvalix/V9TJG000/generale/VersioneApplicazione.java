package talvalix.V9TJG000.generale;

/**
 * Versione dell'applicazione principale della suite.
 */
public class VersioneApplicazione {

	public static String versioneData = "FI01000203052007";

	public static String getVersioneData() {
		return versioneData;
	}
}
