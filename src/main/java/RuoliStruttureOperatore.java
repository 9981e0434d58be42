/*
 * Sends a getRuoliStruttureOperatore SOAP request for the operator's fiscal code. SistSecurity,
 * built from the card and alias settings, supplies the message header. The request goes to the
 * configured URL with "/AAAService" appended. After each call, the request, response and error
 * text are copied into the public Last fields for callers to inspect.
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

public class RuoliStruttureOperatore {

	private String CARD_PIN = "";
	private String CARD_SLOT = "";
	private String SIGN_ALIAS = "";
	private String MEDICO_CF = "";

	private String URL = "";
	
	public String LastRequest = "";
	public String LastResponse = "";
	public String LastError = "";
	public String LastErrorDebug = "";
	
	public RuoliStruttureOperatore(String sURL, String sCARD_PIN,String sCARD_SLOT,String sSIGN_ALIAS, String sMEDICO_CF) 
	{
		CARD_PIN = sCARD_PIN;
		CARD_SLOT = sCARD_SLOT;
		SIGN_ALIAS = sSIGN_ALIAS;
		MEDICO_CF = sMEDICO_CF;
		URL = sURL;
	}
	
	public Boolean getRuoliStruttureOperatore() throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {
				
		String NAMESPACEURI_SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		String ACTION = "urn:sist:pddsasl:bindings:1.0:AAAPortType#getRuoliStruttureOperatore";

		// Cleared first so that values from an earlier call never survive a failed one.
		LastRequest = "";
		LastResponse = "";
		LastError = "";
		LastErrorDebug = "";
		
		try {

			SistSecurity sistSec = new SistSecurity(CARD_PIN,CARD_SLOT,SIGN_ALIAS);
			SOAPMessage soapMessage = sistSec.creaHeader();
				
			SOAPBody soapBody = soapMessage.getSOAPBody();
		
			SOAPElement getRuoli = soapBody.addChildElement("getRuoliStruttureOperatore", "", NAMESPACEURI_SCAT);
			SOAPElement codFiscale = getRuoli.addChildElement("codFiscaleOperatore");
			codFiscale.addTextNode(MEDICO_CF);

			// The endpoint is the base URL plus "/AAAService", so the base URL must not end with
			// that path.
			Boolean ret = sistSec.SendMessage(soapMessage, URL+"/AAAService", ACTION);
			
			LastRequest = sistSec.LastRequest;
			LastResponse = sistSec.LastResponse;
			LastError = sistSec.LastError;
			LastErrorDebug = sistSec.LastErrorDebug;
			return ret;
			
	        }
		catch (Exception e) {
			e.printStackTrace();
			LastError = e.getMessage();
			LastErrorDebug = e.getLocalizedMessage();
			return false;
		}

	}

	
}
