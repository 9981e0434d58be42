/*
 * Requests the exemptions active for one patient on the current date. The constructor stores the
 * operator and smart-card settings. getEsenzioniAttive builds a message through SistSecurity, adds
 * a getEsenzioniAttive body with operator and application blocks, the patient's fiscal code and
 * the date from getDateNow, then sends it to the AAGCService endpoint. Success is returned as a
 * Boolean, and the exchange is left in the public Last fields.
 */
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class EsenzioniAttive {
	private String URL = ""; // url del host
	private String CARD_PIN = ""; // pin della smart card
	private String CARD_SLOT = ""; // slot della smartcard
	private String SIGN_ALIAS = ""; // certificato di firma
	private String MEDICO_CF = ""; // codice fiscale del medico
	private String STRUTTURA = ""; // struttura
	private String RUOLO = ""; // ruolo nella struttura
	/**
	 * Reset at the start of each call and copied from SistSecurity after sending; on an exception
	 * only the two error fields are set.
	 */
	public String LastRequest = "";
	public String LastResponse = "";
	public String LastError = "";
	public String LastErrorDebug = "";

	public EsenzioniAttive(String sURL, String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS, String sMEDICO_CF,
			String sRUOLO, String sSTRUTTURA) {
		URL = sURL;
		CARD_PIN = sCARD_PIN;
		CARD_SLOT = sCARD_SLOT;
		SIGN_ALIAS = sSIGN_ALIAS;
		MEDICO_CF = sMEDICO_CF;
		STRUTTURA = sSTRUTTURA;
		RUOLO = sRUOLO;
	}

	/**
	 * ASS_CF is sent unchanged as codFiscale. Exceptions raised while building or sending are
	 * caught and turned into a false result rather than thrown.
	 */
	public Boolean getEsenzioniAttive(String ASS_CF) throws SOAPException,
			NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException,
			KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {
		String NAMESPACEURI_SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		String ACTION = "urn:sist:pddsasl:bindings:1.0:AAGCPortType#getEsenzioniAttive";
		LastRequest = "";
		LastResponse = "";
		LastError = "";
		LastErrorDebug = "";
		try {
			SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);
			SOAPMessage soapMessage = sistSec.creaHeader();
			SOAPBody soapBody = soapMessage.getSOAPBody();
			SOAPElement getLista = soapBody.addChildElement("getEsenzioniAttive", "", NAMESPACEURI_SCAT);
			sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
			// Children appear in the body in the order they are added: operator block, application
			// block, then the query fields.
			sistSec.addDatiApplicativo(getLista);
			getLista.addChildElement("codFiscale").addTextNode(ASS_CF);
			getLista.addChildElement("dataRiferimento").addTextNode(sistSec.getDateNow());
			// Same AAGCService path as ListaAssistitiMedico, which uses a different SOAP action
			// and a larger last argument (1200000 against 300000).
			Boolean ret = sistSec.SendMessage(soapMessage, URL + "/AAGCService", ACTION, 300000);
			LastRequest = sistSec.LastRequest;
			LastResponse = sistSec.LastResponse;
			LastError = sistSec.LastError;
			LastErrorDebug = sistSec.LastErrorDebug;
			return ret;
		} catch (Exception e) {
			// A caught exception leaves LastRequest and LastResponse empty from the reset above.
			e.printStackTrace();
			LastError = "Errore non previsto durante la lettura delle esenzioni attive";
			LastErrorDebug = e.getMessage();
			return false;
		}
	}
}
