package talvalix.V9TJS000.sicurezza;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Firma e verifica dei file con la chiave privata dell'utente.
 *
 * Il file firmato e' una busta CMS (PKCS#7) SignedData che contiene la
 * testata seguita dai dati del file, la firma e il certificato del firmatario.
 */
public class GestoreFirma {

	private static final int FIRMA_NON_RIUSCITA = 1;
	private static final int BUSTA_NON_VALIDA = 2;
	private static final int FIRMA_NON_VALIDA = 3;
	private static final int FIRMATARIO_SCONOSCIUTO = 4;
	public static final int ERRORE_FILE = 5;

	private String testata = "";

	/**
	 * @param cartella la cartella di lavoro del chiamante: firma e verifica
	 *                 non vi scrivono file temporanei
	 */
	public GestoreFirma(String cartella) {
	}

	/**
	 * Imposta la testata che makeSign premette ai dati del file.
	 *
	 * @param testata la testata
	 */
	public void setHeader(String testata) {
		this.testata = testata;
	}

	/**
	 * Firma fileIn, preceduto dalla testata, e scrive la busta in fileOut.
	 *
	 * @param keyStore il file del key store dell'utente
	 * @param password la password del key store
	 * @param fileIn il file da firmare
	 * @param fileOut il file firmato
	 * @param nocompr sempre true: i dati non sono compressi
	 * @exception GestoreKeyStoreException se il key store non si apre
	 * @exception GestoreFirmaException se la firma non riesce
	 */
	public void makeSign(String keyStore, String password, String fileIn, String fileOut, boolean nocompr)
			throws GestoreKeyStoreException, GestoreFirmaException {
		GestoreKeystore GK = new GestoreKeystore(keyStore, password);
		try {
			ByteArrayOutputStream dati = new ByteArrayOutputStream();
			dati.write(testata.getBytes());
			dati.write(Files.readAllBytes(new File(fileIn).toPath()));

			String algoritmo = GK.getChiavePrivata().getAlgorithm();
			if (algoritmo.equals("EC"))
				algoritmo = "ECDSA";

			CMSSignedDataGenerator generatore = new CMSSignedDataGenerator();
			generatore.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().build()).build(
					new JcaContentSignerBuilder("SHA256with" + algoritmo).build(GK.getChiavePrivata()),
					GK.getCertificato()));
			generatore.addCertificates(new JcaCertStore(Collections.singletonList(GK.getCertificato())));

			CMSSignedData firmato = generatore.generate(new CMSProcessableByteArray(dati.toByteArray()), true);
			Files.write(new File(fileOut).toPath(), firmato.getEncoded());
		} catch (Exception e) {
			throw new GestoreFirmaException(FIRMA_NON_RIUSCITA, "Errore nella firma del file " + fileIn + ".", e.toString());
		}
	}

	/**
	 * Verifica la busta fileIn e ne scrive il contenuto in fileOut. Il
	 * firmatario deve essere uno dei certificati del key store.
	 *
	 * @param keyStore il file del key store dell'utente
	 * @param password la password del key store
	 * @param fileIn la busta firmata
	 * @param fileOut il file del contenuto
	 * @exception GestoreKeyStoreException se il key store non si apre
	 * @exception GestoreFirmaException 2 se la busta non e' valida, 3 se la
	 *            firma non e' valida, 4 se il firmatario non e' nel key store,
	 *            5 in caso di errore di scrittura
	 */
	public void makeVerify(String keyStore, String password, String fileIn, String fileOut)
			throws GestoreKeyStoreException, GestoreFirmaException {
		GestoreKeystore GK = new GestoreKeystore(keyStore, password);

		CMSSignedData busta;
		SignerInformation firmatario;
		X509CertificateHolder certificato;
		try {
			busta = new CMSSignedData(Files.readAllBytes(new File(fileIn).toPath()));
			firmatario = (SignerInformation) busta.getSignerInfos().getSigners().iterator().next();
			Collection certificati = busta.getCertificates().getMatches(firmatario.getSID());
			certificato = (X509CertificateHolder) certificati.iterator().next();
		} catch (Exception e) {
			throw new GestoreFirmaException(BUSTA_NON_VALIDA, "Il file non contiene una busta firmata valida.", e.toString());
		}

		try {
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(certificato);
			if (!GK.contieneCertificato(cert))
				throw new GestoreFirmaException(FIRMATARIO_SCONOSCIUTO, "Il firmatario del file non e' riconosciuto.",
						cert.getSubjectX500Principal().getName());
			if (!firmatario.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)))
				throw new GestoreFirmaException(FIRMA_NON_VALIDA, "La firma del file non e' valida.", "verifica negativa");
		} catch (GestoreFirmaException e) {
			throw e;
		} catch (Exception e) {
			throw new GestoreFirmaException(FIRMA_NON_VALIDA, "La firma del file non e' valida.", e.toString());
		}

		try {
			Files.write(new File(fileOut).toPath(), (byte[]) busta.getSignedContent().getContent());
		} catch (IOException e) {
			throw new GestoreFirmaException(ERRORE_FILE, "Errore nella scrittura del file " + fileOut + ".", e.toString());
		}
	}
}
