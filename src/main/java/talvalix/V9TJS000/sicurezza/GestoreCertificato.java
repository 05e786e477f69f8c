package talvalix.V9TJS000.sicurezza;

import java.security.cert.X509Certificate;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Certificato X.509 dell'utente.
 */
public class GestoreCertificato {

	private X509Certificate certificato = null;

	public GestoreCertificato(X509Certificate certificato) {
		this.certificato = certificato;
	}

	/**
	 * Restituisce il codice dell'utente, cioe' il CN del soggetto del
	 * certificato (nella forma CODICE oppure CODICE-SEDE).
	 *
	 * @return il CN del soggetto, oppure "" se il soggetto non ha CN
	 * @exception Exception se il soggetto non e' leggibile
	 */
	public String getCF() throws Exception {
		LdapName soggetto = new LdapName(certificato.getSubjectX500Principal().getName());
		for (Rdn rdn : soggetto.getRdns()) {
			if (rdn.getType().equalsIgnoreCase("CN"))
				return rdn.getValue().toString();
		}
		return "";
	}
}
