/*
 * Requests the list of patients registered with one doctor, picked by the doctor code given to the
 * constructor rather than by the operator's fiscal code. getListaAssistitiMedico builds a message
 * through SistSecurity and adds a getListaAssistitiMedico body with operator and application
 * blocks, codiceMedico and the reference date from getDateNow. It then sends the message to the
 * AAGCService endpoint. The Boolean result and the public Last fields report the outcome.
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

public class ListaAssistitiMedico {
	private String URL = ""; // url del host
	private String CARD_PIN = ""; // pin della smart card
	private String CARD_SLOT = ""; // slot della smartcard
	private String SIGN_ALIAS = ""; // certificato di firma
	private String MEDICO_CF = ""; // codice fiscale del medico
	private String STRUTTURA = ""; // struttura
	private String RUOLO = ""; // ruolo nella struttura
	private String MEDICO_CODICE = ""; // codice del medico di cui leggere gli assistiti
	/**
	 * Cleared at the start of each call. Request, response and error text are copied from
	 * SistSecurity after sending, while a caught exception sets only the two error fields.
	 */
	public String LastRequest = "";
	public String LastResponse = "";
	public String LastError = "";
	public String LastErrorDebug = "";

	public ListaAssistitiMedico(String sURL, String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS, String sMEDICO_CF,
			String sRUOLO, String sSTRUTTURA, String sMEDICO_CODICE) {
		URL = sURL;
		CARD_PIN = sCARD_PIN;
		CARD_SLOT = sCARD_SLOT;
		SIGN_ALIAS = sSIGN_ALIAS;
		MEDICO_CF = sMEDICO_CF;
		STRUTTURA = sSTRUTTURA;
		RUOLO = sRUOLO;
		MEDICO_CODICE = sMEDICO_CODICE;
	}
	
	/**
	 * Takes no arguments: all query data comes from the constructor, so one instance always asks
	 * for the same doctor, dated on the day of each call.
	 */
	public Boolean getListaAssistitiMedico() throws SOAPException,
		NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException,
		KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {

		String NAMESPACEURI_SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		String ACTION = "urn:sist:pddsasl:bindings:1.0:AAGCPortType#getListaAssistitiMedico";
		LastRequest = "";
		LastResponse = "";
		LastError = "";
		LastErrorDebug = "";
		try {
			SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);
			SOAPMessage soapMessage = sistSec.creaHeader();
			SOAPBody soapBody = soapMessage.getSOAPBody();
			SOAPElement getLista = soapBody.addChildElement("getListaAssistitiMedico", "", NAMESPACEURI_SCAT);
			sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
			sistSec.addDatiApplicativo(getLista);
			// MEDICO_CODICE selects whose patients are listed, while MEDICO_CF identifies the
			// operator in the operator block; the two can differ.
			getLista.addChildElement("codiceMedico").addTextNode(MEDICO_CODICE);
			getLista.addChildElement("dataRiferimento").addTextNode(sistSec.getDateNow());
			// The last argument, 1200000, is the largest among these request classes, against
			// 300000 for the exemption lookup on the same service path.
			Boolean ret = sistSec.SendMessage(soapMessage, URL + "/AAGCService", ACTION, 1200000);
			LastRequest = sistSec.LastRequest;
			LastResponse = sistSec.LastResponse;
			LastError = sistSec.LastError;
			LastErrorDebug = sistSec.LastErrorDebug;
			return ret;
		} catch (Exception e) {
			// Any exception, including one raised inside SendMessage, ends here with false, and
			// LastRequest and LastResponse stay empty.
			e.printStackTrace();
			LastError = "Errore non previsto durante la lettura della lista degli assistiti del medico";
			LastErrorDebug = e.getMessage();
			return false;
		}
	}
}
