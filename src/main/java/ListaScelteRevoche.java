/*
 * Requests from the AAGCService endpoint the getListaScelteRevoche list for one doctor code over a
 * date range. It uses the same per-call flow as the other request classes: store settings in the
 * constructor, then on each call create a new SistSecurity, take its header message, add operator
 * and application data, append the request fields and send. The public Last* fields and the
 * Boolean result carry the outcome back to the caller.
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

public class ListaScelteRevoche {

	private String URL = "";
	private String CARD_PIN = "";
	private String CARD_SLOT = "";
	private String SIGN_ALIAS = "";
	private String MEDICO_CF = "";
	private String STRUTTURA = "";
	private String RUOLO = "";
	private String MEDICO_CODICE = "";

	/**
	 * Readable after getListaScelteRevoche returns. They are reset at the start of each call, so
	 * their contents always belong to the latest attempt.
	 */
	public String LastRequest="";
	public String LastResponse="";
	public String LastError="";
	public String LastErrorDebug = "";
	
	
	public ListaScelteRevoche(String sURL, String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS, String sMEDICO_CF, String sRUOLO, String  sSTRUTTURA, String sMEDICO_CODICE)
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
	
	/**
	 * DATA_INIZIO and DATA_FINE go into the message exactly as given, with no format or order
	 * check here.
	 */
	public Boolean getListaScelteRevoche(String DATA_INIZIO, String DATA_FINE) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException
	{
		final String NAMESPACEURI_SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		final String ACTION = "urn:sist:pddsasl:bindings:1.0:AAGCPortType#getListaScelteRevoche";
		
		LastRequest = "";
		LastResponse = "";
		LastError = "";
		LastErrorDebug="";
		
		try {
		  
		    SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);
		    
		    SOAPMessage soapMessage = sistSec.creaHeader();
		    SOAPBody soapBody = soapMessage.getSOAPBody();
		    
			// SOAP Body
			SOAPElement getLista = soapBody.addChildElement("getListaScelteRevoche", "", NAMESPACEURI_SCAT);
			
			sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
			sistSec.addDatiApplicativo(getLista);
			// The child order is codiceMedico, dataInizioPeriodo, dataFinePeriodo, following the
			// order of the addChildElement calls after the shared operator and application blocks.
			SOAPElement codiceMedico = getLista.addChildElement("codiceMedico");
			codiceMedico.addTextNode(MEDICO_CODICE);
			SOAPElement dataInizioPeriodo = getLista.addChildElement("dataInizioPeriodo");
			dataInizioPeriodo.addTextNode(DATA_INIZIO);
			SOAPElement dataFinePeriodo = getLista.addChildElement("dataFinePeriodo");
			dataFinePeriodo.addTextNode(DATA_FINE);
			
			// 1000*60*20 evaluates to 1,200,000, a fifth of the value used by ListaEsenti.
			Boolean ret = sistSec.SendMessage(soapMessage, URL+"/AAGCService", ACTION, 1000*60*20);
			
			LastRequest = sistSec.LastRequest;
			LastResponse = sistSec.LastResponse;
			LastError = sistSec.LastError;
			LastErrorDebug = sistSec.LastErrorDebug;
			
			return ret;
			
		} catch (Exception e) {
				
			e.printStackTrace();
			
			// Reached on any exception inside the try block. The method then returns false with
			// this fixed message, and e.getMessage(), which may be null, goes to LastErrorDebug.
			LastError = "Errore non previsto durante la lettura delle scelte e delle revoche";
			LastErrorDebug = e.getMessage();
			
			return false;
			
		}

	}

	
	
}
