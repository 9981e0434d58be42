/*
 * Sends signed SOAP requests that insert, update, delete or list vaccination records at the
 * service found at URL plus "/AAGCService". Each public method clears the four Last fields, builds
 * a new SistSecurity from the card settings and gets a message from creaHeader. It then adds one
 * operation element in the SCATEL namespace, fills it with operator data, application data and the
 * operation's own fields, and sends it with SendMessage. Insert and update first parse the record
 * from a single string with Vaccinazione.FromString. Outcomes come back as a Boolean plus the Last
 * fields, which each call overwrites, so callers must read them before the next call.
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

public class Vaccinazioni {

	/**
	 * Base address only: every request posts to this value with "/AAGCService" appended, so it
	 * should not already end with that path.
	 */
	private String URL = "";
	/**
	 * PIN, slot and alias are handed to a new SistSecurity on every call, so no card session is
	 * kept between requests.
	 */
	private String CARD_PIN = "";
	private String CARD_SLOT = "";
	private String SIGN_ALIAS = "";
	
	/**
	 * Operator identity (doctor fiscal code, structure, role) is added to every request through
	 * addDatiOperatore.
	 */
	private String MEDICO_CF = "";
	private String STRUTTURA = "";
	private String RUOLO = ""; 
	
	// Gestione errori e dati di ritorno
	public String LastRequest = "";
	/**
	 * Raw response text, copied from SistSecurity after a send; left empty when an exception stops
	 * the call first.
	 */
	public String LastResponse = "";
	/**
	 * Readable error text: copied from SistSecurity after a send, or set to a fixed Italian
	 * message when an exception is caught.
	 */
	public String LastError = "";
	/**
	 * On a caught exception this holds e.getMessage(), which can be null for exceptions built
	 * without a message.
	 */
	public String LastErrorDebug = "";
	
	/**
	 * Stores the arguments unchecked; note the role argument comes before the structure argument,
	 * unlike the field order.
	 */
	public Vaccinazioni(String sURL, String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS, String sMEDICO_CF, String sRUOLO, String sSTRUTTURA)
	{
		this.URL = sURL;
		this.CARD_PIN = sCARD_PIN;
		this.CARD_SLOT = sCARD_SLOT;
		this.SIGN_ALIAS = sSIGN_ALIAS;
		this.MEDICO_CF = sMEDICO_CF;
		this.STRUTTURA = sSTRUTTURA;
		this.RUOLO = sRUOLO;		
	}

	/**
	 * Parses the record string, builds the setVaccinazione body and sends it; every failure inside
	 * the try is reported as false with LastError set rather than thrown.
	 */
	public Boolean setVaccinazione(String VACCINAZIONE) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException
	{
		String NAMESPACEURI_SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		String ACTION = "urn:sist:pddsasl:bindings:1.0:AAGCPortType#setVaccinazione";
		// Reset first so values from an earlier call cannot be mistaken for this call's result.
		LastRequest = "";
		LastResponse = "";
		LastError = "";
		LastErrorDebug = "";

		try
		{
			Vaccinazione v = new Vaccinazione();
			// Any parse failure throws into the catch below, so nothing is sent for a malformed
			// record.
			v.FromString(VACCINAZIONE);

			SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);
			// creaHeader must run before the body is filled, because it creates the message that
			// all later elements are added to.
			SOAPMessage soapMessage = sistSec.creaHeader();
	        SOAPBody soapBody = soapMessage.getSOAPBody();
	    	// Element name matches the operation named in ACTION; the service uses both to pick
	    	// the operation.
	    	SOAPElement getLista = soapBody.addChildElement("setVaccinazione", "", NAMESPACEURI_SCAT); 
	    	// Operator and application data are added before the record fields, so they appear
	    	// first inside the operation element.
	    	sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
	    	sistSec.addDatiApplicativo(getLista);
	    	
	    	// Children are written in call order, so this sequence fixes the element order the
	    	// service receives.
	    	getLista.addChildElement("codiceFiscaleVaccinatore").addTextNode(v.codiceFiscaleVaccinatore);
	    	getLista.addChildElement("tipologiaErogatore").addTextNode(v.tipologiaErogatore);
	    	getLista.addChildElement("codiceStruttura").addTextNode(v.codiceStruttura);
	    	getLista.addChildElement("codiceFiscaleAssistito").addTextNode(v.codiceFiscaleAssistito);
	    	getLista.addChildElement("condizioneRischio").addTextNode(v.condizioneRischio);
	    	getLista.addChildElement("categoriaRischio").addTextNode(v.categoriaRischio);
	    	getLista.addChildElement("codiceAIC").addTextNode(v.codiceAIC);
	    	getLista.addChildElement("viaSomministrazione").addTextNode(v.viaSomministrazione);
	    	getLista.addChildElement("numeroLotto").addTextNode(v.numeroLotto);
	    	getLista.addChildElement("scadenzaLotto").addTextNode(v.scadenzaLotto);
	    	getLista.addChildElement("modalitaPagamento").addTextNode(v.modalitaPagamento);
	    	getLista.addChildElement("dataSomministrazione").addTextNode(v.dataSomministrazione);
	    	getLista.addChildElement("sitoInoculazione").addTextNode(v.sitoInoculazione);
	    	getLista.addChildElement("oscuramentoFSE").addTextNode(v.oscuramentoFSE);
	    	// Pregnancy status is optional: an empty string omits the whole statoGravidanza
	    	// element, otherwise its value goes in a nested stato element; a null value would
	    	// throw here and end in the catch.
	    	if(!v.statoGravidanza.equals(""))
	    	{
	    		SOAPElement statoG = getLista.addChildElement("statoGravidanza");
	    		statoG.addChildElement("stato").addTextNode(v.statoGravidanza);
	    	}
	    		
	    	getLista.addChildElement("somministrazioneDomiciliare").addTextNode(v.somministrazioneDomiciliare);
	    	getLista.addChildElement("numeroCellulare").addTextNode(v.cellulare);
	    	getLista.addChildElement("contattoMail").addTextNode(v.email);
	    	
	        // SendMessage is given the message, the full endpoint, the SOAP action and the value
	        // 30000; its Last fields are copied out right after.
	        Boolean ret = sistSec.SendMessage(soapMessage, URL + "/AAGCService", ACTION, 30000);
	        LastRequest = sistSec.LastRequest;
	        LastResponse = sistSec.LastResponse;
	        LastError = sistSec.LastError;
	        LastErrorDebug = sistSec.LastErrorDebug;
			return ret;
		}
		catch(Exception e)
		{	
			// The stack trace goes to standard error; LastRequest and LastResponse stay empty even
			// if the message was already built.
			e.printStackTrace();
			LastError = "Errore non previsto durante l'invio della vaccinazione";
			LastErrorDebug = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Same body as setVaccinazione, but the full record is resent under updateVaccinazione with
	 * the record id placed first.
	 */
	public Boolean updateVaccinazione(String idVaccinazione, String VACCINAZIONE) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException
	{
		String NAMESPACEURI_SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		String ACTION = "urn:sist:pddsasl:bindings:1.0:AAGCPortType#updateVaccinazione";
		LastRequest = "";
		LastResponse = "";
		LastError = "";
		LastErrorDebug = "";

		try
		{
			Vaccinazione v = new Vaccinazione();
			v.FromString(VACCINAZIONE);

			SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);
			SOAPMessage soapMessage = sistSec.creaHeader();
	        SOAPBody soapBody = soapMessage.getSOAPBody();
	    	SOAPElement getLista = soapBody.addChildElement("updateVaccinazione", "", NAMESPACEURI_SCAT); 
	    	sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
	    	sistSec.addDatiApplicativo(getLista);
	    	
	    	// The id picks which stored record to replace; it is written ahead of every record
	    	// field.
	    	getLista.addChildElement("idVaccinazione").addTextNode(idVaccinazione);
	    	getLista.addChildElement("codiceFiscaleVaccinatore").addTextNode(v.codiceFiscaleVaccinatore);
	    	getLista.addChildElement("tipologiaErogatore").addTextNode(v.tipologiaErogatore);
	    	getLista.addChildElement("codiceStruttura").addTextNode(v.codiceStruttura);
	    	getLista.addChildElement("codiceFiscaleAssistito").addTextNode(v.codiceFiscaleAssistito);
	    	getLista.addChildElement("condizioneRischio").addTextNode(v.condizioneRischio);
	    	getLista.addChildElement("categoriaRischio").addTextNode(v.categoriaRischio);
	    	getLista.addChildElement("codiceAIC").addTextNode(v.codiceAIC);
	    	getLista.addChildElement("viaSomministrazione").addTextNode(v.viaSomministrazione);
	    	getLista.addChildElement("numeroLotto").addTextNode(v.numeroLotto);
	    	getLista.addChildElement("scadenzaLotto").addTextNode(v.scadenzaLotto);
	    	getLista.addChildElement("modalitaPagamento").addTextNode(v.modalitaPagamento);
	    	getLista.addChildElement("dataSomministrazione").addTextNode(v.dataSomministrazione);
	    	getLista.addChildElement("sitoInoculazione").addTextNode(v.sitoInoculazione);
	    	getLista.addChildElement("oscuramentoFSE").addTextNode(v.oscuramentoFSE);
	    	// Same rule as on insert: an empty status leaves out statoGravidanza entirely.
	    	if(!v.statoGravidanza.equals(""))
	    	{
	    		SOAPElement statoG = getLista.addChildElement("statoGravidanza");
	    		statoG.addChildElement("stato").addTextNode(v.statoGravidanza);
	    	}
	    		
	    	getLista.addChildElement("somministrazioneDomiciliare").addTextNode(v.somministrazioneDomiciliare);
	    	getLista.addChildElement("numeroCellulare").addTextNode(v.cellulare);
	    	getLista.addChildElement("contattoMail").addTextNode(v.email);
	    	
	        Boolean ret = sistSec.SendMessage(soapMessage, URL + "/AAGCService", ACTION, 30000);
	        LastRequest = sistSec.LastRequest;
	        LastResponse = sistSec.LastResponse;
	        LastError = sistSec.LastError;
	        LastErrorDebug = sistSec.LastErrorDebug;
			return ret;
		}
		catch(Exception e)
		{	
			e.printStackTrace();
			// Only the error text differs from the insert path; other failure handling is
			// identical.
			LastError = "Errore non previsto durante l'aggiornamento della vaccinazione";
			LastErrorDebug = e.getMessage();
			return false;
		}
	}	

	/**
	 * Needs no record string: the body carries only the record id and the vaccinator's fiscal code
	 * after the operator and application data.
	 */
	public Boolean deleteVaccinazione(String idVaccinazione, String codiceFiscaleVaccinatore) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException
	{
		String NAMESPACEURI_SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		String ACTION = "urn:sist:pddsasl:bindings:1.0:AAGCPortType#deleteVaccinazione";
		LastRequest = "";
		LastResponse = "";
		LastError = "";
		LastErrorDebug = "";

		try
		{
			SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);
			SOAPMessage soapMessage = sistSec.creaHeader();
	        SOAPBody soapBody = soapMessage.getSOAPBody();
	    	SOAPElement getLista = soapBody.addChildElement("deleteVaccinazione", "", NAMESPACEURI_SCAT); 
	    	sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
	    	sistSec.addDatiApplicativo(getLista);
	    	
	    	// These two values are written as given, so an unknown id is only reported through the
	    	// service's reply.
	    	getLista.addChildElement("idVaccinazione").addTextNode(idVaccinazione);
	    	getLista.addChildElement("codiceFiscaleVaccinatore").addTextNode(codiceFiscaleVaccinatore);
	    	
	        Boolean ret = sistSec.SendMessage(soapMessage, URL + "/AAGCService", ACTION, 30000);
	        LastRequest = sistSec.LastRequest;
	        LastResponse = sistSec.LastResponse;
	        LastError = sistSec.LastError;
	        LastErrorDebug = sistSec.LastErrorDebug;
			return ret;
		}
		catch(Exception e)
		{	
			e.printStackTrace();
			LastError = "Errore non previsto durante la cancellazione della vaccinazione";
			LastErrorDebug = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Asks for the patient's vaccinations; the Boolean only reports how the send went, and the
	 * list itself is left in LastResponse as raw text for the caller to parse.
	 */
	public Boolean getVaccinazioni(String codiceFiscaleInvocante, String tipologiaErogatore, String codiceFiscaleAssistito) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException
	{
		String NAMESPACEURI_SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		String ACTION = "urn:sist:pddsasl:bindings:1.0:AAGCPortType#getVaccinazioni";
		LastRequest = "";
		LastResponse = "";
		LastError = "";
		LastErrorDebug = "";

		try
		{
			SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);
			SOAPMessage soapMessage = sistSec.creaHeader();
	        SOAPBody soapBody = soapMessage.getSOAPBody();
	    	SOAPElement getLista = soapBody.addChildElement("getVaccinazioni", "", NAMESPACEURI_SCAT); 
	    	sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
	    	sistSec.addDatiApplicativo(getLista);
	    	
	    	// The invoking party's fiscal code and provider type are sent next to the patient's
	    	// code, in this order.
	    	getLista.addChildElement("codiceFiscaleInvocante").addTextNode(codiceFiscaleInvocante);
	    	getLista.addChildElement("tipologiaErogatore").addTextNode(tipologiaErogatore);
	    	getLista.addChildElement("codiceFiscaleAssistito").addTextNode(codiceFiscaleAssistito);
	    	
	        Boolean ret = sistSec.SendMessage(soapMessage, URL + "/AAGCService", ACTION, 30000);
	        LastRequest = sistSec.LastRequest;
	        LastResponse = sistSec.LastResponse;
	        LastError = sistSec.LastError;
	        LastErrorDebug = sistSec.LastErrorDebug;
			// Returned even when false; the caller then checks LastError and LastErrorDebug for
			// the reason.
			return ret;
		}
		catch(Exception e)
		{	
			e.printStackTrace();
			LastError = "Errore non previsto durante la lista delle vaccinazioni";
			LastErrorDebug = e.getMessage();
			return false;
		}
	}	
	
	
}
