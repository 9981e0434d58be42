/*
 * Looks up a patient in the registry for a reference date through a signed SOAP call. A fresh
 * SistSecurity is built from the stored card settings, and creaHeader supplies the message. The
 * operation element receives operator and application data, the patient code and the date. It is
 * then sent to URL plus /AAGCService. The Last* fields hold only the latest call's request,
 * response and errors.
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

public class AssistibileInAnagrafe {

	private String URL = "";
	private String CARD_PIN = "";
	private String CARD_SLOT = "";
	private String SIGN_ALIAS = "";
	
	private String MEDICO_CF = "";
	/**
	 * Operator values forwarded to addDatiOperatore; the constructor takes RUOLO before STRUTTURA,
	 * while that call receives STRUTTURA first.
	 */
	private String STRUTTURA = "";
	private String RUOLO = "";
	
	public String LastRequest = "";
	public String LastResponse = "";
	public String LastError = "";
	public String LastErrorDebug 	= "";
	  
	
	public AssistibileInAnagrafe(String sURL, String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS, String sMEDICO_CF, String sRUOLO, String sSTRUTTURA)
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
	 * Catches every exception inside the try, so callers see false instead of the declared
	 * exceptions; DATA_RIF is sent as text unchanged, with no format check here.
	 */
	public Boolean getAssistibileInAnagrafe(String ASS_CF, String DATA_RIF) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException
	{
		final String NAMESPACEURI_SCAT="www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		final String ACTION = "urn:sist:pddsasl:bindings:1.0:AAGCPortType#getAssistibileInAnagrafe";
		
		LastRequest 	= "";
	 	LastResponse 	= "";
	 	LastError 		= "";
		LastErrorDebug 	= "";
		
			
		try
		{
			SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);
			
			SOAPMessage soapMessage = sistSec.creaHeader();
			
			SOAPBody soapBody = soapMessage.getSOAPBody();
			

			SOAPElement getLista = soapBody.addChildElement("getAssistibileInAnagrafe","",NAMESPACEURI_SCAT);
			sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
			sistSec.addDatiApplicativo(getLista);
			getLista.addChildElement("codAssistito").addTextNode(ASS_CF);
			// Operator and application data precede these two fields, which fixes the child order
			// in the body.
			getLista.addChildElement("dataRiferimento").addTextNode(DATA_RIF);
			
			// Passes 300000 (5*60*1000), twenty times the 15000 used by the other requests.
			Boolean ret = sistSec.SendMessage(soapMessage, URL + "/AAGCService", ACTION, 5*60*1000);
			
			this.LastRequest 	= sistSec.LastRequest;
		 	this.LastResponse	= sistSec.LastResponse;
		 	this.LastError 		= sistSec.LastError;
			this.LastErrorDebug 	= sistSec.LastErrorDebug;
			
			return ret;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			// Fixed message for unexpected failures; the exception message goes to LastErrorDebug,
			// and LastRequest and LastResponse stay empty.
			LastError 		= "Errore non previsto durante la lettura del paziente";
			LastErrorDebug 	= e.getMessage();
			return false;
		}
	}
	
}
