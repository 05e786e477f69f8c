package talvalix.V9TJS000.sicurezza;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Key store dell'utente (UTENTE.KS), del tipo creato da keytool: contiene la
 * chiave privata dell'utente con il suo certificato.
 */
public class GestoreKeystore {

	static final int KS_NON_TROVATO = 1;
	static final int KS_NON_LEGGIBILE = 2;
	static final int KS_SENZA_CHIAVE = 3;
	public static final int KS_PASSWORD_ERRATA = 10;

	private KeyStore keyStore = null;
	private PrivateKey chiavePrivata = null;
	private X509Certificate certificato = null;

	/**
	 * Apre il key store e ne legge la chiave privata.
	 *
	 * @param percorso il file del key store
	 * @param password la password del key store e della chiave
	 * @exception GestoreKeyStoreException 10 se la password e' errata, 1 se il
	 *            file non esiste, 2 se non e' leggibile, 3 se manca la chiave privata
	 */
	public GestoreKeystore(String percorso, String password) throws GestoreKeyStoreException {
		char[] pwd = password.toCharArray();
		if (!new File(percorso).isFile())
			throw new GestoreKeyStoreException(KS_NON_TROVATO, "Il file " + percorso + " non esiste.");
		try {
			keyStore = KeyStore.getInstance(new File(percorso), pwd);
		} catch (IOException e) {
			if (e.getCause() instanceof UnrecoverableKeyException)
				throw new GestoreKeyStoreException(KS_PASSWORD_ERRATA, "La password indicata non e' corretta.");
			throw new GestoreKeyStoreException(KS_NON_LEGGIBILE, "Il file " + percorso + " non e' leggibile: " + e.getMessage());
		} catch (Exception e) {
			throw new GestoreKeyStoreException(KS_NON_LEGGIBILE, "Il file " + percorso + " non e' leggibile: " + e.getMessage());
		}

		try {
			Enumeration alias = keyStore.aliases();
			while (alias.hasMoreElements() && chiavePrivata == null) {
				String nome = (String) alias.nextElement();
				if (keyStore.isKeyEntry(nome)) {
					chiavePrivata = (PrivateKey) keyStore.getKey(nome, pwd);
					certificato = (X509Certificate) keyStore.getCertificate(nome);
				}
			}
		} catch (UnrecoverableKeyException e) {
			throw new GestoreKeyStoreException(KS_PASSWORD_ERRATA, "La password indicata non e' corretta.");
		} catch (Exception e) {
			throw new GestoreKeyStoreException(KS_NON_LEGGIBILE, "La chiave privata non e' leggibile: " + e.getMessage());
		}
		if (chiavePrivata == null || certificato == null)
			throw new GestoreKeyStoreException(KS_SENZA_CHIAVE, "Il key store non contiene la chiave privata dell'utente.");
	}

	/**
	 * @return il certificato della chiave privata dell'utente
	 */
	public GestoreCertificato getX509Cifra() {
		return new GestoreCertificato(certificato);
	}

	PrivateKey getChiavePrivata() {
		return chiavePrivata;
	}

	X509Certificate getCertificato() {
		return certificato;
	}

	/**
	 * @return true se il certificato indicato e' tra quelli del key store
	 */
	boolean contieneCertificato(X509Certificate cert) throws Exception {
		return keyStore.getCertificateAlias(cert) != null;
	}
}
