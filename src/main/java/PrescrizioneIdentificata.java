/*
 * Asks the CVPService endpoint for getPrescrizioneIdentificata on one prescription, given the
 * patient tax code, health card and prescription identifier. The constructor stores the connection
 * and operator settings. Each call creates a new SistSecurity, gets the header message from it,
 * adds operator and application data, appends the four request fields and sends. Results reach the
 * caller through the Boolean return value and the public Last* fields.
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

public class PrescrizioneIdentificata {

	private String URL = "";
	private String CARD_PIN = "";
	private String CARD_SLOT = "";
	private String SIGN_ALIAS = "";
	private String MEDICO_CF = "";
	private String STRUTTURA = "";
	private String RUOLO = "";
	
	/**
	 * Always describe the most recent call, because they are cleared at its start and filled after
	 * its send or in its catch block.
	 */
	public String LastRequest="";
	public String LastResponse="";
	public String LastError="";
	public String LastErrorDebug = "";
	
	
	
	public PrescrizioneIdentificata(String sURL, String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS, String sMEDICO_CF, String sRUOLO, String  sSTRUTTURA)
	{
		URL = sURL;
		CARD_PIN = sCARD_PIN;
		CARD_SLOT = sCARD_SLOT;
		SIGN_ALIAS = sSIGN_ALIAS;
		MEDICO_CF = sMEDICO_CF;
		STRUTTURA = sSTRUTTURA;
		RUOLO = sRUOLO;
	}	
	
	/**
	 * The arguments are not validated. Empty or unexpected values are sent as they are, and any
	 * error surfaces only through SendMessage or an exception.
	 */
	public Boolean getPrescrizioneIdentificata(String ASS_CF, String TESSERA, String CODICE) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException
	{
		final String NAMESPACEURI_SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		final String ACTION = "urn:sist:pddsasl:bindings:1.0:CVPPortType#getPrescrizioneIdentificata";
		
		LastRequest = "";
		LastResponse = "";
		LastError = "";
		LastErrorDebug="";
		
		try {
		  
		    SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);
		    
		    SOAPMessage soapMessage = sistSec.creaHeader();
		    SOAPBody soapBody = soapMessage.getSOAPBody();
		    
			// SOAP Body
			SOAPElement getLista = soapBody.addChildElement("getPrescrizioneIdentificata", "", NAMESPACEURI_SCAT);
			
			sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
			sistSec.addDatiApplicativo(getLista);
			SOAPElement codFiscale = getLista.addChildElement("codiceFiscale");
			codFiscale.addTextNode(ASS_CF);
			SOAPElement codSanitario = getLista.addChildElement("codiceSanitario");
			codSanitario.addTextNode(TESSERA);
			SOAPElement identificativoRicetta = getLista.addChildElement("identificativoRicetta");
			// The children are codiceFiscale, codiceSanitario, identificativoRicetta, then
			// versione. The order follows the addChildElement calls, since each call appends a new
			// child.
			identificativoRicetta.addTextNode(CODICE);			
			SOAPElement versione = getLista.addChildElement("versione");
			versione.addTextNode("4.02");
			
			// The timeout is 1000*60*5, which is 300,000, the same as getPrescrizioneFirmata. Only
			// the action and the body element name differ between the two.
			Boolean ret = sistSec.SendMessage(soapMessage, URL+"/CVPService", ACTION, 1000*60*5);
			
			LastRequest = sistSec.LastRequest;
			LastResponse = sistSec.LastResponse;
			LastError = sistSec.LastError;
			LastErrorDebug = sistSec.LastErrorDebug;
			
			return ret;
			
		} catch (Exception e) {
				
			e.printStackTrace();
			
			// Any exception inside the try block ends here. The method returns false, LastRequest
			// and LastResponse stay empty, and LastErrorDebug holds e.getMessage().
			LastError = "Errore non previsto durante la lettura del paziente";
			LastErrorDebug = e.getMessage();
			
			return false;
			
		}

	}
	
}
