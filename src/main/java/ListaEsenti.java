/*
 * Builds a signed SOAP request asking the AAGCService endpoint for the getListaEsenti list and
 * sends it through SistSecurity. The constructor only stores settings. Each getListaEsenti call
 * creates a new SistSecurity from the card PIN, slot and alias, gets the message from creaHeader,
 * fills the body and sends it. The caller reads the outcome from the returned Boolean and from the
 * public Last* fields.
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

public class ListaEsenti {

	private String URL = "";
	private String CARD_PIN = "";
	private String CARD_SLOT = "";
	private String SIGN_ALIAS = "";
	private String MEDICO_CF = "";
	private String STRUTTURA = "";
	private String RUOLO = "";
	private String MEDICO_CODICE = "";

	/**
	 * Set by the latest call, either copied from SistSecurity after a send or, for the two error
	 * fields, written in the catch block.
	 */
	public String LastRequest="";
	public String LastResponse="";
	public String LastError="";
	public String LastErrorDebug = "";
	
	
	public ListaEsenti(String sURL, String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS, String sMEDICO_CF, String sRUOLO, String  sSTRUTTURA, String sMEDICO_CODICE)
	{
		URL = sURL;
		CARD_PIN = sCARD_PIN;
		CARD_SLOT = sCARD_SLOT;
		SIGN_ALIAS = sSIGN_ALIAS;
		MEDICO_CF = sMEDICO_CF;
		STRUTTURA = sSTRUTTURA;
		RUOLO = sRUOLO;
		MEDICO_CODICE = sMEDICO_CODICE;
	}	
	
	public Boolean getListaEsenti() throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException
	{
		final String NAMESPACEURI_SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		final String ACTION = "urn:sist:pddsasl:bindings:1.0:AAGCPortType#getListaEsenti";
		
		// Cleared first, so a failed call never shows request or response text left over from an
		// earlier one.
		LastRequest = "";
		LastResponse = "";
		LastError = "";
		LastErrorDebug="";
		
		try {
		  
		    SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);
		    
		    SOAPMessage soapMessage = sistSec.creaHeader();
		    SOAPBody soapBody = soapMessage.getSOAPBody();
		    
			// SOAP Body
			SOAPElement getLista = soapBody.addChildElement("getListaEsenti", "", NAMESPACEURI_SCAT);
			
			sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
			sistSec.addDatiApplicativo(getLista);
			// Added after the operator and application data, so codRegionale is the last child of
			// getListaEsenti.
			SOAPElement codRegionale = getLista.addChildElement("codRegionale");
			codRegionale.addTextNode(MEDICO_CODICE);
			
			
			// The timeout 1000*60*100 evaluates to 6,000,000, twenty times the 300,000 used by the
			// prescription lookups.
			Boolean ret = sistSec.SendMessage(soapMessage, URL+"/AAGCService", ACTION, 1000*60*100);
			
			LastRequest = sistSec.LastRequest;
			LastResponse = sistSec.LastResponse;
			LastError = sistSec.LastError;
			LastErrorDebug = sistSec.LastErrorDebug;
			
			return ret;
			
		} catch (Exception e) {
				
			e.printStackTrace();
			
			// Every exception thrown while building, signing or sending ends up here, so none of
			// the declared checked exceptions leaves the method. LastRequest and LastResponse stay
			// empty because the copy above was skipped.
			LastError = "Errore non previsto durante la lettura dei pazienti esenti";
			LastErrorDebug = e.getMessage();
			
			return false;
			
		}

	}

}
