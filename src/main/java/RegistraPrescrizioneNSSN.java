/*
 * Signs a prescription document with the card and submits it to the NSSN variant of the
 * prescription service. The flow is the same as in RegistraPrescrizione; only the operation name,
 * the SOAP action and the "/CVPNSSNService" endpoint differ. FirmaDigitale first signs the
 * document under SIGN_ALIAS_FIRMA. Only if that succeeds does SistSecurity build, sign under
 * SIGN_ALIAS and send the message, and its results are then copied into the public Last* fields.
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

public class RegistraPrescrizioneNSSN {

	private String URL = "";
	private String CARD_PIN = "";
	private String CARD_SLOT = "";
	private String SIGN_ALIAS = "";
	/**
	 * Alias for the document signature; the card PIN and slot are shared with the message
	 * signature made under SIGN_ALIAS.
	 */
	private String SIGN_ALIAS_FIRMA = "";
	
	private String MEDICO_CF = "";
	private String STRUTTURA = "";
	private String RUOLO = "";
	
	public String LastRequest = "";
	public String LastResponse = "";
	public String LastError = "";
	public String LastErrorDebug = "";

	public RegistraPrescrizioneNSSN(String sURL, String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS, 
									String sSIGN_ALIAS_FIRMA, String sMEDICO_CF, String sRUOLO, String sSTRUTTURA) {
		URL = sURL;
		CARD_PIN = sCARD_PIN;
		CARD_SLOT = sCARD_SLOT;
		SIGN_ALIAS = sSIGN_ALIAS;
		SIGN_ALIAS_FIRMA = sSIGN_ALIAS_FIRMA;
		
		MEDICO_CF = sMEDICO_CF;
		STRUTTURA = sSTRUTTURA;
		RUOLO = sRUOLO;
	}
	
	public Boolean setRegistraPrescrizioneNSSN(String CDA2_RICETTA, String OSCURATO, String SALVA_NEL_FASCICOLO) 
		throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException,
                KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {
		
                String NAMESPACEURI_SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		String ACTION = "urn:sist:pddsasl:bindings:1.0:CVPPortType#setRegistraPrescrizioneNSSN";
	
		// Cleared at the start of each call, so after a failure these fields show only that
		// failure.
		LastRequest = "";
		LastResponse = "";
		LastError = "";
		LastErrorDebug = "";
		
		try {
                    
                        FirmaDigitale myFirma = new FirmaDigitale();
			// If signing fails, the method returns false at once and no SOAP message is created.
			if(myFirma.Firma(CDA2_RICETTA, SIGN_ALIAS_FIRMA, CARD_PIN, CARD_SLOT)) {
                            
                            // Creazione SOAP
                            SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);
                            SOAPMessage soapMessage = sistSec.creaHeader();  
                            SOAPBody soapBody = soapMessage.getSOAPBody();

                            // The element name must match the action suffix
                            // setRegistraPrescrizioneNSSN, because both identify the same remote
                            // operation.
                            SOAPElement getLista = soapBody.addChildElement("setRegistraPrescrizioneNSSN", "", NAMESPACEURI_SCAT);
                            sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
                            sistSec.addDatiApplicativo(getLista);

                            // The signer's output is placed as text, so the SOAP layer escapes any
                            // markup it contains.
                            getLista.addChildElement("prescrizione").addTextNode(myFirma.LastResult);
                            // Only "1" marks the prescription as obscured; a null value throws and
                            // is reported through the catch block.
                            if(OSCURATO.equals("1"))
                                getLista.addChildElement("oscurato").addTextNode("true");

                            Boolean ret = sistSec.SendMessage(
                                            soapMessage, 
                                            URL + "/CVPNSSNService",
                                            ACTION,
                                            30000);

                            LastRequest = sistSec.LastRequest;
                            LastResponse = sistSec.LastResponse;
                            LastError = sistSec.LastError;
                            LastErrorDebug = sistSec.LastErrorDebug;
                            return ret;
                            
                        } else {
                            // Signing errors are passed through unchanged, and LastRequest stays
                            // empty because nothing was sent.
                            LastError = myFirma.LastError;
                            LastErrorDebug = myFirma.LastErrorDebug;
                            return false;
                        }
                
	  } catch (Exception e) {
	  	// Every exception becomes a false return; the message names the NSSN check so its log
	  	// entries can be told apart from those of the standard registration.
	  	e.printStackTrace();
			LastError = "Errore non previsto durante il controllo della prescrizione NSSN";
	  	LastErrorDebug = e.getMessage();
	  	return false;
	  }
	}
	
}
