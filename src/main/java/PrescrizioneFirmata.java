/*
 * Requests one signed prescription, identified by patient tax code, health card and prescription
 * identifier, from the CVPService endpoint through SistSecurity. The constructor stores
 * connection, card and operator settings. Each getPrescrizioneFirmata call builds a new signed
 * message, sends it, and copies request, response and error text into the public Last* fields. It
 * returns false with a fixed message when any exception occurs.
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

public class PrescrizioneFirmata {

	private String URL = "";
	private String CARD_PIN = "";
	private String CARD_SLOT = "";
	private String SIGN_ALIAS = "";
	private String MEDICO_CF = "";
	private String STRUTTURA = "";
	private String RUOLO = "";
	
	/**
	 * Reset at the start of every call and then filled by that call only, so they must be read
	 * before the next call.
	 */
	public String LastRequest="";
	public String LastResponse="";
	public String LastError="";
	public String LastErrorDebug = "";
	
	
	
	public PrescrizioneFirmata(String sURL, String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS, String sMEDICO_CF, String sRUOLO, String  sSTRUTTURA)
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
	 * ASS_CF, TESSERA and CODICE are inserted as text nodes without checks, in that order after
	 * the operator and application data.
	 */
	public Boolean getPrescrizioneFirmata(String ASS_CF, String TESSERA, String CODICE) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException
	{
		final String NAMESPACEURI_SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		final String ACTION = "urn:sist:pddsasl:bindings:1.0:CVPPortType#getPrescrizioneFirmata";
		
		LastRequest = "";
		LastResponse = "";
		LastError = "";
		LastErrorDebug="";
		
		try {
		  
		    SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);
		    
		    SOAPMessage soapMessage = sistSec.creaHeader();
		    SOAPBody soapBody = soapMessage.getSOAPBody();
		    
			// SOAP Body
			SOAPElement getLista = soapBody.addChildElement("getPrescrizioneFirmata", "", NAMESPACEURI_SCAT);
			
			sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
			sistSec.addDatiApplicativo(getLista);
			SOAPElement codFiscale = getLista.addChildElement("codiceFiscale");
			codFiscale.addTextNode(ASS_CF);
			SOAPElement codSanitario = getLista.addChildElement("codiceSanitario");
			codSanitario.addTextNode(TESSERA);
			SOAPElement identificativoRicetta = getLista.addChildElement("identificativoRicetta");
			identificativoRicetta.addTextNode(CODICE);			
			SOAPElement versione = getLista.addChildElement("versione");
			// The version is fixed at "4.02" for every request.
			versione.addTextNode("4.02");
			
			// 1000*60*5 evaluates to 300,000. The action constant and the element name above are
			// the only differences from getPrescrizioneIdentificata.
			Boolean ret = sistSec.SendMessage(soapMessage, URL+"/CVPService", ACTION, 1000*60*5);
			
			LastRequest = sistSec.LastRequest;
			LastResponse = sistSec.LastResponse;
			LastError = sistSec.LastError;
			LastErrorDebug = sistSec.LastErrorDebug;
			
			return ret;
			
		} catch (Exception e) {
				
			e.printStackTrace();
			
			// Any exception, including those listed in the throws clause, is caught here, so
			// callers see false rather than an exception. LastErrorDebug takes e.getMessage(),
			// which can be null.
			LastError = "Errore non previsto durante la lettura del paziente";
			LastErrorDebug = e.getMessage();
			
			return false;
			
		}

	}

	
	
}
