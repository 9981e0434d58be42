/*
 * Builds and sends a prescription-check SOAP request. The serialized prescription and its item
 * list are parsed into a Ricetta first. A message from SistSecurity is then filled with operator
 * and application data, patient details, prescription-level fields and one prestazione element per
 * item, and sent to the CVPService endpoint. The public Last* fields are cleared at the start of
 * each call and copied from the SistSecurity instance after the send. CATALOGO_2024 switches the
 * code layout used for non-Tipo-1 items and for the added draw items.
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

public class ChkPrescrizione {

	private String URL = "";
	private String CARD_PIN = "";
	private String CARD_SLOT = "";
	private String SIGN_ALIAS = "";
	private String MEDICO_CF = "";
	private String STRUTTURA = "";
	private String RUOLO = "";
	/**
	 * Only the exact value "1" selects the first catalogue layout. Any other value, including "",
	 * uses the other branch.
	 */
	private String CATALOGO_2024 = "";
	
	public String LastRequest = "";
	public String LastResponse = "";
	public String LastError = "";
	public String LastErrorDebug = "";
	
	public ChkPrescrizione(String sURL, String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS, String sMEDICO_CF, String sRUOLO, String sSTRUTTURA, String sCATALOGO_2024) { 
		URL = sURL; 
		CARD_PIN = sCARD_PIN; 
		CARD_SLOT = sCARD_SLOT; 
		SIGN_ALIAS = sSIGN_ALIAS; 
		MEDICO_CF = sMEDICO_CF; 
		STRUTTURA = sSTRUTTURA; 
		RUOLO = sRUOLO; 
		CATALOGO_2024 = sCATALOGO_2024;
	}
	
	/**
	 * Returns the Boolean from SendMessage, or false with a fixed LastError if anything throws
	 * while parsing, building or sending. The whole body sits in the try, so the declared checked
	 * exceptions never propagate.
	 */
	public Boolean getChkPrescrizione(String RICETTA, String PRESCRIZIONI) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {
		
		String NAMESPACEURI_SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		String ACTION = "urn:sist:pddsasl:bindings:1.0:CVPPortType#chkPrescrizione";		
		
		LastRequest = "";
		LastResponse = "";
		LastError = "";
		LastErrorDebug = "";
		try {
			
			// Parsing runs before the security object is created, so malformed input fails without
			// building any SOAP content.
			Ricetta r = new Ricetta();
			r.FromString(RICETTA);
			r.PrescrizioniFromString(PRESCRIZIONI);
			
			SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);					
			
			SOAPMessage soapMessage = sistSec.creaHeader();		
			SOAPBody soapBody = soapMessage.getSOAPBody();
			
			// Every request field is appended under this element, and the order of the
			// addChildElement calls fixes the order in the XML. New fields must therefore be
			// inserted at the matching position.
			SOAPElement getLista = soapBody.addChildElement("chkPrescrizione", "", NAMESPACEURI_SCAT);

			sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
			sistSec.addDatiApplicativo(getLista);
			
			SOAPElement assistito = getLista.addChildElement("assistito");
			assistito.addChildElement("codIdentificativoAssistito").addTextNode(r.PazienteCodiceFiscale);			
			assistito.addChildElement("codNazionaleAslResidenza").addTextNode(r.CodiceASLResidenza());
			// The tessera code is sent only when the ASL residence code does not start with "160".
			// A code shorter than three characters throws here, and the whole call then returns
			// false.
			if(!r.CodiceASLResidenza().subSequence(0, 3).equals("160"))
				assistito.addChildElement("codSanitarioAssFAnag").addTextNode(r.PazienteTessera);
			assistito.addChildElement("cognome").addTextNode(r.PazienteCognome);
			assistito.addChildElement("dataNascita").addTextNode(r.PazienteDataNascita);
			assistito.addChildElement("nome").addTextNode(r.PazienteNome);
			assistito.addChildElement("nomeComuneResidenza").addTextNode(r.ComuneResidenza());
			assistito.addChildElement("sesso").addTextNode(r.PazienteSesso);
			assistito.addChildElement("indirizzoResidenza").addTextNode(r.IndirizzoResidenza());			
			
			// Types ND and NA add two extra patient fields, and EE, UE, NE and NX add six. A type
			// in neither set sends only the common fields.
			if(r.TipoRicetta.equals("ND") || r.TipoRicetta.equals("NA")) {
				assistito.addChildElement("numTessSasn").addTextNode(r.PazienteTesseraAssistenzaSASN);
				assistito.addChildElement("socNavigaz").addTextNode(r.PazienteSocietaNavigazione);
			}
			
			if(r.TipoRicetta.equals("EE") || r.TipoRicetta.equals("UE") || r.TipoRicetta.equals("NE") || r.TipoRicetta.equals("NX")) {
				assistito.addChildElement("statoEstero").addTextNode(r.PazienteStatoEstero);	
				assistito.addChildElement("istituzCompetente").addTextNode(r.PazienteIstituzCompetente);				
				assistito.addChildElement("numIdentPers").addTextNode(r.PazienteNumIdentPers);
				assistito.addChildElement("numIdentTess").addTextNode(r.PazienteNumIdentTess);
				// dataNascitaEstero repeats the same birth date already sent in dataNascita.
				assistito.addChildElement("dataNascitaEstero").addTextNode(r.PazienteDataNascita);
				assistito.addChildElement("dataScadTessera").addTextNode(r.PazienteDataScadTessera);
			}						
			
			// The Tipo check comes first, so a Tipo 1 recipe is tagged 1 even when Ricovero() is
			// true. Other recipes get 2 when Ricovero() is true and 3 otherwise.
			if(r.Tipo == 1) {
				getLista.addChildElement("tipologia").addTextNode("1");
			} else if(r.Ricovero()) {
				getLista.addChildElement("tipologia").addTextNode("2");
			} else {
				getLista.addChildElement("tipologia").addTextNode("3");
			}
			
			getLista.addChildElement("dataPrescrizione").addTextNode(r.Data);
			// identificativoRicetta and iup are always sent as empty elements.
			getLista.addChildElement("identificativoRicetta").addTextNode("");
			
			getLista.addChildElement("iup").addTextNode("");
			
			// When a substitute's fiscal code is present, the substitute's regional code goes into
			// codMedicoPrescrittore and the regular doctor's code into codMedicoSostituito.
			// Otherwise only codMedicoPrescrittore is sent, with the regular doctor's code.
			if(!r.MedicoSosCodiceFiscale.equals("")) {
				getLista.addChildElement("codMedicoSostituito").addTextNode(r.MedicoCodiceRegionale);
				getLista.addChildElement("codMedicoPrescrittore").addTextNode(r.MedicoSosCodiceRegionale);
			}else {
				getLista.addChildElement("codMedicoPrescrittore").addTextNode(r.MedicoCodiceRegionale);
			}	
			
			// An empty exemption code is replaced by "NES00", so codEsenzione never goes out
			// empty.
			if(r.CodiceEsenzione.equals(""))
				getLista.addChildElement("codEsenzione").addTextNode("NES00");
			else
				getLista.addChildElement("codEsenzione").addTextNode(r.CodiceEsenzione);
			
			getLista.addChildElement("annotazione").addTextNode(r.Annotazioni);
			
			System.out.println("CATALOGO_2024 " + CATALOGO_2024);
			
			SOAPElement prestazioni = getLista.addChildElement("elencoPrestazioni");									
			// Each item gets one prestazione element. Tipo 1 items are handled in the first block
			// and skip the catalogue logic through continue.
			for(int i = 0; i < r.ListaPrescrizioni.size(); i++) {					
				Prescrizione p = r.ListaPrescrizioni.get(i);
				SOAPElement prestazione = prestazioni.addChildElement("prestazione");
									
				if(p.Tipo == 1) {
					// Con gruppo di equivalenza e senza ":" nella descrizione si invia solo il principio attivo
					Boolean SoloPA = false;
					// For example, an item with a group code and the description "ABC 10MG" has no
					// colon, so codPrestazione is sent empty and only the group identifies it.
					// With "ABC: 10MG", the IDRif is sent.
					if(!p.GruppoEquivalenza.equals("") && !p.Descrizione.toLowerCase().contains(":")) {
						SoloPA = true;
					}
					// A non-substitution code of "4" blanks the group code. Any non-empty code is
					// also sent as codMotivoNonSost.
					if(!p.CodiceNonSost().equals("4"))
						prestazione.addChildElement("codGruppoEquivalenza").addTextNode(p.GruppoEquivalenza);
					else
						prestazione.addChildElement("codGruppoEquivalenza").addTextNode("");
					if(!p.CodiceNonSost().equals("")) {
						prestazione.addChildElement("codMotivoNonSost").addTextNode(p.CodiceNonSost());
					}
					if(!SoloPA)
						prestazione.addChildElement("codPrestazione").addTextNode(p.IDRif);
					else
						prestazione.addChildElement("codPrestazione").addTextNode("");						
					// The nota element appears only for items with no non-substitution code.
					if(p.CodiceNonSost().equals(""))
						prestazione.addChildElement("nota").addTextNode(p.MotivazNoteFarmaci());
					if(!p.NotaAifa.equals(""))
						prestazione.addChildElement("notaCUF").addTextNode(p.NotaAifa);
					prestazione.addChildElement("quantitaPrescritta").addTextNode(String.valueOf(p.Qt));
					continue;
				}
									
				// With "1", codPrestazione carries CodiceDMR, codCatalogoPrescr carries
				// CodicePrescrizione, and numSedute may follow. Otherwise codPrestazione carries
				// CodicePrescrizione, codCatalogoPrescr carries CodiceReferto, and numSedute is
				// never sent.
				if(CATALOGO_2024.equals("1")) {
					prestazione.addChildElement("codPrestazione").addTextNode(p.CodiceDMR);
					prestazione.addChildElement("nota").addTextNode(p.NotaPrescrizione); 
					prestazione.addChildElement("quantitaPrescritta").addTextNode(String.valueOf(p.Qt));
					prestazione.addChildElement("codCatalogoPrescr").addTextNode(p.CodicePrescrizione);
					if(!p.TipoAccesso.equals("")) {
						// Only the first character of TipoAccesso is sent. An empty value still
						// produces an empty tipoAccesso element.
						prestazione.addChildElement("tipoAccesso").addTextNode(p.TipoAccesso.substring(0, 1));
					}
					else {
						prestazione.addChildElement("tipoAccesso").addTextNode("");
					}
					if(!p.QtSedute.equals(""))
						prestazione.addChildElement("numSedute").addTextNode(p.QtSedute);
				}
				else {
					prestazione.addChildElement("codPrestazione").addTextNode(p.CodicePrescrizione);
					prestazione.addChildElement("nota").addTextNode(p.NotaPrescrizione);
					prestazione.addChildElement("quantitaPrescritta").addTextNode(String.valueOf(p.Qt));
					prestazione.addChildElement("codCatalogoPrescr").addTextNode(p.CodiceReferto);
					if(!p.TipoAccesso.equals("")) {
						prestazione.addChildElement("tipoAccesso").addTextNode(p.TipoAccesso.substring(0, 1));
					}
					else {
						prestazione.addChildElement("tipoAccesso").addTextNode("");
					}
				}				
			}																																																												
				
			// Prestazione di prelievo aggiunta in base alle annotazioni
			if(r.Tipo == 2) {
				if(r.Annotazioni.equals("Prelievo Venoso")) {//Prelievo Venoso
					SOAPElement prestazione = prestazioni.addChildElement("prestazione");
					if(CATALOGO_2024.equals("1")) {
						prestazione.addChildElement("codPrestazione").addTextNode("91.49.2");
					}
					else {
						prestazione.addChildElement("codPrestazione").addTextNode("91492");
					}
					prestazione.addChildElement("nota").addTextNode("");
					prestazione.addChildElement("quantitaPrescritta").addTextNode("1");
					prestazione.addChildElement("codCatalogoPrescr").addTextNode("96101");
					prestazione.addChildElement("tipoAccesso").addTextNode("");
				}
				if(r.Annotazioni.equals("Prelievo Arterioso")) {//Prelievo Arterioso
					SOAPElement prestazione = prestazioni.addChildElement("prestazione");
					if(CATALOGO_2024.equals("1")) {
						prestazione.addChildElement("codPrestazione").addTextNode("91.48.5");
					}
					else {
						prestazione.addChildElement("codPrestazione").addTextNode("91485");
					}
					prestazione.addChildElement("nota").addTextNode("");
					prestazione.addChildElement("quantitaPrescritta").addTextNode("1");
					prestazione.addChildElement("codCatalogoPrescr").addTextNode("96001");
					prestazione.addChildElement("tipoAccesso").addTextNode("");
				}
				if(r.Annotazioni.equals("Prelievo Capillare")) {//Prelievo Capillare
					SOAPElement prestazione = prestazioni.addChildElement("prestazione");
					if(CATALOGO_2024.equals("1")) {
						prestazione.addChildElement("codPrestazione").addTextNode("91.49.1");
					}
					else {
						prestazione.addChildElement("codPrestazione").addTextNode("91491");
					}
					prestazione.addChildElement("nota").addTextNode("");
					prestazione.addChildElement("quantitaPrescritta").addTextNode("1");
					prestazione.addChildElement("codCatalogoPrescr").addTextNode("96051");
					prestazione.addChildElement("tipoAccesso").addTextNode("");
				}						
			}
			
			// richiestaRicovero takes the first item's description. A Ricovero() recipe with an
			// empty item list therefore throws here, and the call returns false.
			if(r.Tipo != 1) {
				if(r.Ciclica())
					getLista.addChildElement("flagCiclica").addTextNode("1");
				else
					getLista.addChildElement("flagCiclica").addTextNode("0");
				if(r.Ricovero()) {
					getLista.addChildElement("richiestaRicovero").addTextNode(r.ListaPrescrizioni.get(0).Descrizione);							
				}				
			}	
			
			getLista.addChildElement("versione").addTextNode("4.02");
			
			getLista.addChildElement("tipoRic").addTextNode(r.TipoRicetta);
						
			// oscuramDati is added only when the patient is flagged. Otherwise the element is
			// absent rather than sent as "0".
			if(r.PazienteOscurato)
				getLista.addChildElement("oscuramDati").addTextNode("1"); 

			getLista.addChildElement("tipoVisita").addTextNode(r.TipoVisita);
			
			getLista.addChildElement("dispReg").addTextNode(r.Extra);
			
			// FlagSug takes precedence, so only "S" is sent when both flags are set. With neither
			// flag set, the element is omitted.
			if(r.FlagSug)
				getLista.addChildElement("indicazionePrescr").addTextNode("S");
			else if(r.FlagRic)
				getLista.addChildElement("indicazionePrescr").addTextNode("H");
			
			// Like flagCiclica, classePriorita is sent only for recipes whose Tipo is not 1.
			if(r.Tipo != 1)
				getLista.addChildElement("classePriorita").addTextNode(r.Priorita);
			
			// The code is cut at the first underscore and its dots are removed, so "401.9_1"
			// becomes "401.9" and then "4019". Without an ICD9, only the description is sent.
			if(!r.ICD9.equals("")) {
				String icd9 = r.ICD9;
				int i = icd9.indexOf("_");
				if(i >= 0) icd9 = icd9.substring(0, i);
				getLista.addChildElement("codDiagnosi").addTextNode(icd9.replace(".", ""));
				getLista.addChildElement("descrizioneDiagnosi").addTextNode(r.Diagnosi);
			} else {
				getLista.addChildElement("descrizioneDiagnosi").addTextNode(r.Diagnosi);
			}
			
			// testata1 is added only when NPPT is non-empty.
			if(!r.NPPT.equals(""))
				getLista.addChildElement("testata1").addTextNode(r.NPPT);
			
			// The Last* texts are copied only after SendMessage returns. If it throws, the request
			// and response fields stay empty and only the catch's two error fields are set.
			Boolean ret = sistSec.SendMessage(soapMessage, URL + "/CVPService", ACTION, 30000); 
			LastRequest = sistSec.LastRequest;
			LastResponse = sistSec.LastResponse;				
			LastError = sistSec.LastError;
			LastErrorDebug = sistSec.LastErrorDebug;
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			LastError = "Errore non previsto durante il controllo della prescrizione";
			LastErrorDebug = e.getMessage();
			return false;
		}
	}
}
