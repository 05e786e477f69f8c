package talvalix.V9TJU003.autenticamf;

import talvalix.V9TJU000.utility.HashCodeManager;

/**
 * Gestore del codice di riscontro del file di invio.
 *
 */
public class HashCodeManagerMF extends HashCodeManager{

	
    

    /**
     * Costruttore a tre argomenti.
     *
     * @param fileName nome identificativo del file locale.
     * @param isRemoteFile flag per gestire i file remoti
     * @param refreshLeft numero di righe iniziali da trascurare nel calcolo
     *                    del codice di riscontro
     * @see HashCodeManager
     * @exception Throwable
     */
    public HashCodeManagerMF(String fileName, boolean isRemoteFile, int refreshLeft) throws Throwable {
		super(fileName, isRemoteFile, refreshLeft);
	}
	/**
	 * Same as the three-argument form, with lenRecord also passed to the superclass.
	 */
	public  HashCodeManagerMF(String fileName, boolean isRemoteFile, int refreshLeft, int lenRecord) 
	throws Throwable{
		super(fileName, isRemoteFile, refreshLeft, lenRecord);
	}

    /**
     * Costruttore a un argomento.
     *
     * @param fileName nome identificativo del file locale.
     * @see HashCodeManager
     * @exception Throwable
     */
	
    public HashCodeManagerMF(String fileName) throws Throwable {
		// ControlloreAutentica uses this form to read and recompute the check code.
		super(fileName);
    }
    public HashCodeManagerMF(String fileName, boolean isRemoteFile) throws Throwable {
		super(fileName, isRemoteFile);
    }

    /**
     * An empty override, so the superclass finalize is not called. ControlloreAutentica deletes
     * the temporary file explicitly through delFileTemp.
     */
    public void finalize() {
    }
}
