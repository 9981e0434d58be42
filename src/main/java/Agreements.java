/*
 * Builds signed SOAP requests that read or record a patient's consent choices, and sends them to a
 * remote consent service. Each public request method clears the four Last* fields. It then creates
 * a fresh SistSecurityFse from the stored card, signing and doctor settings plus the per-call
 * delegate CF and role, and takes a message from creaHeader. It fills the body and passes the
 * message to SendMessage. Afterwards the Last* fields are copied from that helper; a caught
 * exception instead yields false with the error fields set here.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class Agreements {

	/**
	 * Base address of the service; each call appends /IGestoreConsensoService to it, so a value
	 * ending in a slash produces a doubled slash.
	 */
	private String URL = "";
	/**
	 * Card PIN, slot and signing alias are only stored here and passed unchanged to the
	 * SistSecurityFse built on each call.
	 */
	private String CARD_PIN = "";
	private String CARD_SLOT = "";
	private String SIGN_ALIAS = "";
	
	/**
	 * Doctor identity values, likewise forwarded on every call; this class never reads them
	 * itself.
	 */
	private String MEDICO_CF = "";
	private String MEDICO_ASL = "";
	private String MEDICO_PROV = "";
	private String MEDICO_CODREG = "";
	
	
	/**
	 * Results of the most recent call only: reset to empty at the start of each request method,
	 * then copied from the helper or set from a caught exception.
	 */
	public String LastRequest = "";
	public String LastResponse = "";
	public String LastError = "";
	public String LastErrorDebug 	= "";
	  
	/**
	 * Only stores the values; no card access or network traffic happens until a request method
	 * runs.
	 */
	public Agreements(String sURL, String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS, String sMEDICO_CF, String sMEDICO_ASL, String sMEDICO_PROV, String sMEDICO_CODREG)
	{
		URL = sURL;
		CARD_PIN = sCARD_PIN;
		CARD_SLOT = sCARD_SLOT;
		SIGN_ALIAS = sSIGN_ALIAS;
		
		MEDICO_CF = sMEDICO_CF;
		MEDICO_ASL = sMEDICO_ASL;
		MEDICO_PROV= sMEDICO_PROV;
		MEDICO_CODREG = sMEDICO_CODREG;
	}
		
	/**
	 * Reads the consents of patient CF, acting under AUT_CF and AUT_ROLE. Although checked
	 * exceptions are declared, every exception raised in the body is caught, so callers receive
	 * false with the error fields set rather than a throw; otherwise the result comes straight
	 * from SendMessage.
	 */
	public Boolean getAgreements(String CF, String AUT_CF, String AUT_ROLE) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException
	{
		final String NAMESPACEURI_NS2="http://www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/FSE/";
		// The same action string is passed to creaHeader and to SendMessage.
		final String ACTION = NAMESPACEURI_NS2 + "getAgreements";
		
		// Cleared first so that a failure before sending leaves no values from an earlier call.
		LastRequest 	= "";
	 	LastResponse 	= "";
	 	LastError 		= "";
		LastErrorDebug 	= "";
		
			
		try
		{
			SistSecurityFse sistSec = new SistSecurityFse(CARD_PIN, CARD_SLOT, SIGN_ALIAS,  MEDICO_CF,  MEDICO_ASL,  MEDICO_PROV,  MEDICO_CODREG, AUT_CF, AUT_ROLE );
			
			SOAPMessage soapMessage = sistSec.creaHeader(ACTION);
			
			SOAPBody soapBody = soapMessage.getSOAPBody();
			// The element is created in the ns2 prefix and the prefix is declared on it
			// explicitly; patientCode then reuses that prefix.
			SOAPElement getAgreements = soapBody.addChildElement("getAgreements","ns2",NAMESPACEURI_NS2);
			getAgreements.addNamespaceDeclaration("ns2", NAMESPACEURI_NS2);
			getAgreements.addChildElement("patientCode","ns2").addTextNode(CF);
			
			Boolean ret = sistSec.SendMessage(soapMessage, URL + "/IGestoreConsensoService", ACTION, 15000);
			
			this.LastRequest 	= sistSec.LastRequest;
		 	this.LastResponse	= sistSec.LastResponse;
		 	this.LastError 		= sistSec.LastError;
			this.LastErrorDebug 	= sistSec.LastErrorDebug;
			
			return ret;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			// A fixed message replaces any helper text and the exception message goes to
			// LastErrorDebug; LastRequest and LastResponse stay empty on this path.
			LastError 		= "Errore non previsto durante il recuper dei consensi";
			LastErrorDebug 	= e.getMessage();
			return false;
		}
	}

	
	
	/**
	 * Records the C1 and C2 consent values and the INFORMATIVA flag for patient CF, with the same
	 * delegate handling and catch-all failure behaviour as getAgreements.
	 */
	public Boolean setAgreements(String CF, String AUT_CF, String AUT_ROLE, String C1, String C1_DATE, String C2, String C2_DATE, String INFORMATIVA) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException
	{
		final String NAMESPACEURI_SCAT = "http://www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/FSE/";
		final String ACTION = NAMESPACEURI_SCAT + "setAgreements";
		
		LastRequest 	= "";
	 	LastResponse 	= "";
	 	LastError 		= "";
		LastErrorDebug 	= "";
		
			
		try
		{
			//Creo la data di creazione del mesaggio
			DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			// Formatting in GMT is what makes the literal Z suffix accurate; for example, 10:30
			// local time in a UTC+2 zone is written as 08:30:00Z.
			dfm.setTimeZone(TimeZone.getTimeZone("GMT"));
			// One calendar reading serves both consent entries, so C1 and C2 always carry an
			// identical timestamp.
			GregorianCalendar creationTime = new GregorianCalendar();

			SistSecurityFse sistSec = new SistSecurityFse(CARD_PIN, CARD_SLOT, SIGN_ALIAS,  MEDICO_CF,  MEDICO_ASL,  MEDICO_PROV,  MEDICO_CODREG, AUT_CF, AUT_ROLE );
			
			SOAPMessage soapMessage = sistSec.creaHeader(ACTION);
			
			SOAPBody soapBody = soapMessage.getSOAPBody();
			// Unlike the other two operations, this element uses an empty prefix, and its children
			// are added by local name only.
			SOAPElement setAgreements = soapBody.addChildElement("setAgreements","",NAMESPACEURI_SCAT);
					
			setAgreements.addChildElement("patientCode").addTextNode(CF);
			
			// Resulting structure: Agreements holds consensoList, with two consenso entries,
			// followed by isInformativaAccettata.
			SOAPElement Agreements = setAgreements.addChildElement("Agreements");
			SOAPElement consensoList = Agreements.addChildElement("consensoList");
			
			// Each consenso entry has a fixed id and name plus the caller's value string, which is
			// inserted as given with no checks.
			SOAPElement C1Element = consensoList.addChildElement("consenso");
			C1Element.addChildElement("id").addTextNode("C1");
			C1Element.addChildElement("name").addTextNode("Alimentazione");
			C1Element.addChildElement("value").addTextNode(C1);
			C1Element.addChildElement("date").addTextNode(dfm.format(creationTime.getTime()));
			
			SOAPElement C2Element = consensoList.addChildElement("consenso");
			C2Element.addChildElement("id").addTextNode("C2");
			C2Element.addChildElement("name").addTextNode("Consultazione");
			C2Element.addChildElement("value").addTextNode(C2);
			C2Element.addChildElement("date").addTextNode(dfm.format(creationTime.getTime()));
			
			// Added after consensoList, so it comes last inside Agreements.
			Agreements.addChildElement("isInformativaAccettata").addTextNode(INFORMATIVA);
			
			Boolean ret = sistSec.SendMessage(soapMessage, URL + "/IGestoreConsensoService", ACTION, 15000);
			
			LastRequest 	= sistSec.LastRequest;
			LastResponse 	= sistSec.LastResponse;
			LastError 		= sistSec.LastError;
			LastErrorDebug 	= sistSec.LastErrorDebug;
			
			return ret;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			// Here the raw exception message goes to LastError; Throwable's default
			// getLocalizedMessage returns that same text.
			LastError 		= e.getMessage();
			LastErrorDebug 	= e.getLocalizedMessage();
			return false;
		}
	}
	
	
	
	/**
	 * Sends the single agreement value C3 for patient CF; the action URI is written out in full
	 * rather than built from a namespace constant.
	 */
	public Boolean setPreviousAgreement(String CF, String AUT_CF, String AUT_ROLE, String C3) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException
	{
		final String ACTION = "http://www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/FSE/setPreviousAgreement";
		
		LastRequest 	= "";
	 	LastResponse 	= "";
	 	LastError 		= "";
		LastErrorDebug 	= "";
		
			
		try
		{
		    SistSecurityFse sistSec = new SistSecurityFse(CARD_PIN, CARD_SLOT, SIGN_ALIAS,  MEDICO_CF,  MEDICO_ASL,  MEDICO_PROV,  MEDICO_CODREG, AUT_CF, AUT_ROLE );  
			SOAPMessage soapMessage = sistSec.creaHeader(ACTION);

			SOAPBody soapBody = soapMessage.getSOAPBody();
			
			// aggiungo id al body
			soapBody.addAttribute(new QName("ID"), "soap_body");
			// The body gets the value soap_body twice: as a plain ID attribute and as wsu:Id in
			// the WS-Security utility namespace. This is the only operation here that marks the
			// body this way, after creaHeader has already run.
			soapBody.addAttribute(new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id", "wsu"), "soap_body");
			
			// The fse prefix is bound by the element's namespace argument and also declared
			// explicitly; both children use it.
			SOAPElement previousAgreement = soapBody.addChildElement("setPreviousAgreement", "fse", "http://www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/FSE/");
			previousAgreement.addNamespaceDeclaration("fse","http://www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/FSE/");
			previousAgreement.addChildElement("patientCode", "fse").addTextNode(CF);
			previousAgreement.addChildElement("agreement", "fse").addTextNode(C3);
			
			Boolean ret = sistSec.SendMessage(soapMessage, URL + "/IGestoreConsensoService", ACTION, 15000);
			
			LastRequest 	= sistSec.LastRequest;
			LastResponse 	= sistSec.LastResponse;
			LastError 		= sistSec.LastError;
			LastErrorDebug 	= sistSec.LastErrorDebug;
			
			return ret;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			LastError 		= e.getMessage();
			LastErrorDebug 	= e.getLocalizedMessage();
			return false;
		}
	}


	/**
	 * Serializes a message into memory with writeTo and decodes it with the platform default
	 * charset. It returns null for a null message, or when writing fails, since that exception is
	 * discarded. Closing a ByteArrayOutputStream has no effect, so the finally block never changes
	 * the result.
	 */
	public String soapMessageToString(SOAPMessage message) {

	    String result = null;

	    if (message != null) {
	    	ByteArrayOutputStream baos = null;
	        try {
	            baos = new ByteArrayOutputStream();
	            message.writeTo(baos);
	            result = baos.toString();
	        } catch (Exception e) {
	        } finally {
	            if (baos != null) {
	                try {
	                    baos.close();
	                } catch (IOException ioe) {
	                }
	            }
	        }
	    }
	    return result;
	}
	
	
}
