/*
 * Looks up patients by sending a getAssistibili SOAP request. A SistSecurity instance supplies the
 * message with its header, operator data and application data. The method then adds the patient's
 * fiscal code, health code and a filtro_grp of personal details, and sends the message to the
 * AAGCService endpoint. The request, response and error texts from the send are copied into the
 * public Last* fields. Those fields are cleared at the start of each call, so they reflect only
 * the latest call.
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

public class Assistibili {

	/**
	 * Connection, card and operator settings are fixed at construction and reused by every call.
	 */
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
	public String LastErrorDebug = "";
	
	public Assistibili(String sURL, String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS, String sMEDICO_CF, String sRUOLO, String sSTRUTTURA) { 
		URL = sURL; 
		CARD_PIN = sCARD_PIN; 
		CARD_SLOT = sCARD_SLOT; 
		SIGN_ALIAS = sSIGN_ALIAS; 
		MEDICO_CF = sMEDICO_CF; 
		STRUTTURA = sSTRUTTURA; 
		RUOLO = sRUOLO; 
	}
	
	/**
	 * Returns the Boolean from SendMessage, or false when anything inside throws. The whole body
	 * runs inside the try, so the declared checked exceptions never reach the caller, and failures
	 * show up only in LastError and LastErrorDebug.
	 */
	public Boolean getAssistibili(String ASS_CF, String ASS_TESSERA, String ASS_ISTAT_NASCITA, String ASS_COGNOME, String ASS_DATA_NASCITA, String ASS_NOME, String ASS_SESSO) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {
		
		String NAMESPACEURI_SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/"; 
		String ACTION = "urn:sist:pddsasl:bindings:1.0:AAGCPortType#getAssistibili";
		
		LastRequest = "";
		LastResponse = "";
		LastError = "";
		LastErrorDebug = "";
		try {
		
			SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);		
							
			SOAPMessage soapMessage = sistSec.creaHeader();		
			SOAPBody soapBody = soapMessage.getSOAPBody();
			
			SOAPElement getLista = soapBody.addChildElement("getAssistibili", "", NAMESPACEURI_SCAT);

			// Operator and application data are added before the search fields, so they come first
			// inside getAssistibili.
			sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
			sistSec.addDatiApplicativo(getLista);			
			getLista.addChildElement("codFiscale").addTextNode(ASS_CF);
			getLista.addChildElement("codSanitario").addTextNode(ASS_TESSERA);
			
			// filtro_grp goes inside getAssistibili, after codSanitario.
			// Children keep the order in which they are added.
			SOAPElement filtro = getLista.addChildElement("filtro_grp");						
			filtro.addChildElement("codIstatNascita").addTextNode(ASS_ISTAT_NASCITA);
			filtro.addChildElement("cognome").addTextNode(ASS_COGNOME);
			filtro.addChildElement("dataNascita").addTextNode(ASS_DATA_NASCITA);
			filtro.addChildElement("nome").addTextNode(ASS_NOME);
			filtro.addChildElement("sesso").addTextNode(ASS_SESSO);

			// The endpoint is URL with "/AAGCService" appended, so a URL that ends in "/" produces
			// a double slash in the path.
			Boolean ret = sistSec.SendMessage(soapMessage, URL + "/AAGCService", ACTION, 1200000);
			LastRequest = sistSec.LastRequest;
			LastResponse = sistSec.LastResponse;				
			LastError = sistSec.LastError;
			LastErrorDebug = sistSec.LastErrorDebug;
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			LastError = "Errore non previsto durante la lettura degli assistibili";
			LastErrorDebug = e.getMessage();
			return false;
		}
	}	
		
}
