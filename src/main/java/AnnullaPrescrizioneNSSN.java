/*
 * Cancels an NSSN prescription for a given patient through a signed SOAP call. A fresh
 * SistSecurity is built from the stored card settings, and creaHeader supplies the message. The
 * operation element receives operator and application data, the patient code and the prescription
 * number. It is then sent to URL plus /CVPNSSNService. The Last* fields describe only the latest
 * call.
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

public class AnnullaPrescrizioneNSSN {

	private String URL = "";
	private String CARD_PIN = "";
	private String CARD_SLOT = "";
	private String SIGN_ALIAS = "";
	
	private String MEDICO_CF = "";
	private String STRUTTURA = "";
	private String RUOLO = "";
	
	public String LastRequest = "";
	public String LastResponse = "";
	public String LastError = "";
	public String LastErrorDebug 	= "";
	  
	
	/**
	 * Parameter order places RUOLO before STRUTTURA, the reverse of the order later passed to
	 * addDatiOperatore.
	 */
	public AnnullaPrescrizioneNSSN(String sURL, String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS, String sMEDICO_CF, String sRUOLO, String sSTRUTTURA)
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
	 * Every exception inside the try is caught, so the method returns false rather than throwing,
	 * with a fixed message in LastError and the exception text in LastErrorDebug.
	 */
	public Boolean setAnnullaPrescrizioneNSSN(String CODICE, String COD_PAZIENTE) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException
	{
		final String NAMESPACEURI_SCAT="www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		final String ACTION = "urn:sist:pddsasl:bindings:1.0:CVPPortType#setAnnullaPrescrizioneNSSN";
		
		// Reset first so a failure before sending leaves no data from a previous call.
		LastRequest 	= "";
	 	LastResponse 	= "";
	 	LastError 		= "";
		LastErrorDebug 	= "";
		
			
		try
		{
			SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);
			
			SOAPMessage soapMessage = sistSec.creaHeader();
			
			SOAPBody soapBody = soapMessage.getSOAPBody();
			

			SOAPElement getLista = soapBody.addChildElement("setAnnullaPrescrizioneNSSN","",NAMESPACEURI_SCAT);
			sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
			sistSec.addDatiApplicativo(getLista);
			// CODICE, the first parameter, fills nrbe, and COD_PAZIENTE fills codPaziente;
			// codPaziente comes first in the body.
			getLista.addChildElement("codPaziente").addTextNode(COD_PAZIENTE);
			getLista.addChildElement("nrbe").addTextNode(CODICE);
			
			// Uses its own endpoint suffix, /CVPNSSNService, not the /CVPService of the plain
			// cancellation.
			Boolean ret = sistSec.SendMessage(soapMessage, URL + "/CVPNSSNService", ACTION, 15000);
			
			this.LastRequest 	= sistSec.LastRequest;
		 	this.LastResponse	= sistSec.LastResponse;
		 	this.LastError 		= sistSec.LastError;
			this.LastErrorDebug 	= sistSec.LastErrorDebug;
			
			return ret;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			LastError 		= "Errore non previsto durante l'annullamento della prescrizione NSSN";
			LastErrorDebug 	= e.getMessage();
			return false;
		}
	}
	
}
