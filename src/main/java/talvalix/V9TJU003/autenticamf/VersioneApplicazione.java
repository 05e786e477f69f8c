/*
 * Holds version strings as static fields and derives a display date, a compact release code and
 * its number from them.
 */
package talvalix.V9TJU003.autenticamf;

public class VersioneApplicazione {

    public static String versione = "Applicazione  " + "\"Autentica - Apri Multifile\"" + "  (versione 1.0.2 del 03/05/2007)";
    public static String numVersione = "1.0.2";
    public static String versioneData = "AM01000203052007";

    public VersioneApplicazione() {
    }

    /**
     * Joins characters 8–9, 10–11 and 12 onward of versioneData with slashes.
     */
    public static String getData() {
        return getVersioneData().substring(8, 10) + "/" + getVersioneData().substring(10, 12) + "/" +
            getVersioneData().substring(12);
    }

    public static String getNumVersione() {
        return numVersione;
    }

    public static String getVersione() {
        return versione;
    }

    public static String getVersioneData() {
        return versioneData;
    }

    public static int getVersioneNum() {
        return Integer.parseInt(getVersioneRicevute().substring(2));
    }

    /**
     * Takes the characters at positions 0, 2 and 4 onward of numVersione, so "1.0.2" gives
     * "EN102", which getVersioneNum turns into 102.
     */
    public static String getVersioneRicevute() {
        return "EN" + getNumVersione().substring(0, 1) + getNumVersione().substring(2, 3) +
            getNumVersione().substring(4);
    }

}
