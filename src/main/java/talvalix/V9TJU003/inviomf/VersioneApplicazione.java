/*
 * Holds the application's version text as static strings and derives a slash-separated date and a
 * short receipt code from them.
 */
package talvalix.V9TJU003.inviomf;


public class VersioneApplicazione {
	public static String versione = "Applicazione  \"Invio Multifile\"  (versione 1.0.2 del 03/05/2007)";
	public static String numVersione = "1.0.2";
	public static String versioneData = "IM01000203052007";
	
	/**
	 * Joins characters 8–9, 10–11 and 12 onward of versioneData with slashes.
	 */
	public static String getData(){
		
		return getVersioneData().substring(8, 10) + "/" +
				getVersioneData().substring(10, 12) + "/" +
				getVersioneData().substring(12);
	}
	public static String getNumVersione(){
		
		return numVersione;
	}
	public static String getVersione(){
		
		return versione;
	}

	public static String getVersioneData(){
		
		return versioneData;
	}

	public static int getVersioneNum(){
		int v = 0;
		String s= getVersioneRicevute();
		s = s.substring(2);
		v = Integer.valueOf(s);
		return v;
	}
	/**
	 * With numVersione "1.0.2", characters 0, 2 and 4 give "EN102"; getVersioneNum drops "EN" and
	 * returns 102.
	 */
	public static String getVersioneRicevute(){
		
		return "EN"+getNumVersione().substring(0,1)+getNumVersione().substring(2,3) + getNumVersione().substring(4);
	}

}
