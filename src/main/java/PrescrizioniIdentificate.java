/*
 * Queries prescriptions on a remote SOAP service, filtered by facility, patient tax code,
 * prescriber, status, type and issue and dispensing date ranges. The constructor only stores
 * endpoint, card and operator settings. Each call builds a fresh SistSecurity from the card
 * settings, which creates the header and the operator and application blocks; the call then
 * appends the filters and sends the message. The outcome is read from the public Last* fields
 * after the call returns.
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

public class PrescrizioniIdentificate {

	/**
	 * Base address: "/CVPService" is appended to it, so a base ending in "/" would give a path
	 * containing "//CVPService".
	 */
	private String URL = "";
	private String CARD_PIN = "";
	private String CARD_SLOT = "";
	private String SIGN_ALIAS = "";
	
	private String MEDICO_CF = "";
	private String STRUTTURA = "";
	private String RUOLO = "";
	
	/**
	 * Every call overwrites these, so they describe only the most recent call on this instance.
	 */
	public String LastRequest = "";
	public String LastResponse = "";
	public String LastError = "";
	public String LastErrorDebug = "";

	public PrescrizioniIdentificate(String sURL, String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS,
			String sMEDICO_CF, String sRUOLO, String sSTRUTTURA) {
		URL = sURL;
		CARD_PIN = sCARD_PIN;
		CARD_SLOT = sCARD_SLOT;
		SIGN_ALIAS = sSIGN_ALIAS;
		
		MEDICO_CF = sMEDICO_CF;
		STRUTTURA = sSTRUTTURA;
		RUOLO = sRUOLO;
	}
	
	public Boolean getPrescrizioniIdentificate(String STRUTTURA_EROG, String ASS_CF, String PRESCRITTORE, String STATO, String TIPO,
											   String DALLA_DATA_EM, String ALLA_DATA_EM, String DALLA_DATA_ER, String ALLA_DATA_ER)
		throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, 
		KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {
		String NAMESPACEURI_SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		String ACTION = "urn:sist:pddsasl:bindings:1.0:CVPPortType#getPrescrizioniIdentificate";
	
		// Cleared first so nothing from an earlier call survives; if an exception is thrown,
		// LastRequest and LastResponse stay empty.
		LastRequest = "";
		LastResponse = "";
		LastError = "";
		LastErrorDebug = "";

		try {
			// Creazione SOAP
			SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);
			SOAPMessage soapMessage = sistSec.creaHeader();  
			SOAPBody soapBody = soapMessage.getSOAPBody();
			
			SOAPElement getLista = soapBody.addChildElement("getPrescrizioniIdentificate", "", NAMESPACEURI_SCAT);
			// Operator and application data are added before the filters, so they precede them
			// among the children of the operation element.
			sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
			sistSec.addDatiApplicativo(getLista);
			
			// An empty filter string still produces an empty element instead of leaving the
			// element out.
			getLista.addChildElement("codStruttErog").addTextNode(STRUTTURA_EROG);
			getLista.addChildElement("codFiscale").addTextNode(ASS_CF);
			getLista.addChildElement("codPrescrittore").addTextNode(PRESCRITTORE);
			getLista.addChildElement("statoPrescr").addTextNode(STATO);
			getLista.addChildElement("tipoPrescr").addTextNode(TIPO);
			getLista.addChildElement("dataEmissioneDal").addTextNode(DALLA_DATA_EM);
			getLista.addChildElement("dataEmissioneAl").addTextNode(ALLA_DATA_EM);
			getLista.addChildElement("dataErogazioneDal").addTextNode(DALLA_DATA_ER);
			getLista.addChildElement("dataErogazioneAl").addTextNode(ALLA_DATA_ER);	  
			getLista.addChildElement("versione").addTextNode("4.02");

			Boolean ret = sistSec.SendMessage(
				soapMessage, 
				URL + "/CVPService",
				ACTION,
				300000); // timeout 5'

			LastRequest = sistSec.LastRequest;
			LastResponse = sistSec.LastResponse;
			LastError = sistSec.LastError;
			LastErrorDebug = sistSec.LastErrorDebug;
			
	    	return ret;
	    
	  } catch (Exception e) {
	  	// Every failure ends here, including the checked exceptions in the throws clause: the
	  	// stack trace is printed and false is returned, so callers detect errors through the
	  	// return value and LastError.
	  	e.printStackTrace();
			LastError = "Errore non previsto durante la lettura del paziente";
	  	LastErrorDebug = e.getMessage();
	  	return false;
	  }
	}
	
}
