/*
 * Cancels a prescription by its identifier through a signed SOAP call. The method builds a fresh
 * SistSecurity from the stored card settings and takes a message from creaHeader. It adds the
 * operation element, operator and application data, the identifier and a fixed version, then sends
 * it to URL plus /CVPService. The Last* fields describe only the latest call.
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

public class AnnullaPrescrizione {

	private String URL = "";
	private String CARD_PIN = "";
	private String CARD_SLOT = "";
	private String SIGN_ALIAS = "";
	
	private String MEDICO_CF = "";
	/**
	 * Operator values forwarded to addDatiOperatore; the constructor takes RUOLO before STRUTTURA,
	 * while addDatiOperatore receives STRUTTURA first.
	 */
	private String STRUTTURA = "";
	private String RUOLO = "";
	
	public String LastRequest = "";
	public String LastResponse = "";
	public String LastError = "";
	public String LastErrorDebug 	= "";
	  
	
	public AnnullaPrescrizione(String sURL, String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS, String sMEDICO_CF, String sRUOLO, String sSTRUTTURA)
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
	 * Every exception inside the try is caught, so callers get false instead of the declared
	 * exceptions, with a fixed message in LastError and the exception text in LastErrorDebug.
	 */
	public Boolean setAnnullaPrescrizione(String CODICE) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException
	{
		final String NAMESPACEURI_SCAT="www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		final String ACTION = "urn:sist:pddsasl:bindings:1.0:CVPPortType#setAnnullaPrescrizione";
		
		LastRequest 	= "";
	 	LastResponse 	= "";
	 	LastError 		= "";
		LastErrorDebug 	= "";
		
			
		try
		{
			SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);
			
			SOAPMessage soapMessage = sistSec.creaHeader();
			
			SOAPBody soapBody = soapMessage.getSOAPBody();
			

			SOAPElement getLista = soapBody.addChildElement("setAnnullaPrescrizione","",NAMESPACEURI_SCAT);
			// Operator data, then application data, then the request fields: this order sets the
			// child order in the body.
			sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
			sistSec.addDatiApplicativo(getLista);
			getLista.addChildElement("identificativoPrescrizione").addTextNode(CODICE);
			// The version is fixed at 4.02 and is not supplied by the caller.
			getLista.addChildElement("versione").addTextNode("4.02");
			
			Boolean ret = sistSec.SendMessage(soapMessage, URL + "/CVPService", ACTION, 15000);
			
			this.LastRequest 	= sistSec.LastRequest;
		 	this.LastResponse	= sistSec.LastResponse;
		 	this.LastError 		= sistSec.LastError;
			this.LastErrorDebug 	= sistSec.LastErrorDebug;
			
			return ret;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			LastError 		= "Errore non previsto durante l'annullamento della prescrizione";
			LastErrorDebug 	= e.getMessage();
			return false;
		}
	}
	
}
