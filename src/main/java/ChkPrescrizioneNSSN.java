/*
 * Builds and sends one SOAP request that checks an electronic prescription. The constructor stores
 * the operator and smart-card settings. getChkPrescrizioneNSSN parses the prescription header and
 * its item list into a Ricetta, fills a chkPrescrizioneNSSN body element, and hands the message to
 * SistSecurity for sending. Children go into the body in the order they are added: operator block,
 * prescriber details, application block, patient block, prescription data, one prestazioniNSSN per
 * item, then the diagnosis. The outcome is returned as a Boolean, and the request, response and
 * error text are left in the four public Last fields.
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

public class ChkPrescrizioneNSSN {
	private String URL = ""; // url del host
	private String CARD_PIN = ""; // pin della smart card
	private String CARD_SLOT = ""; // slot della smartcard
	private String SIGN_ALIAS = ""; // certificato di firma
	private String MEDICO_CF = ""; // codice fiscale del medico
	private String STRUTTURA = ""; // struttura
	private String RUOLO = ""; // ruolo nella struttura
	/**
	 * Public result fields, overwritten by each call: emptied at the start, then copied from
	 * SistSecurity after sending, or set to a generic message when an exception is caught.
	 */
	public String LastRequest = "";
	public String LastResponse = "";
	public String LastError = "";
	public String LastErrorDebug = "";

	public ChkPrescrizioneNSSN(String sURL, String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS, String sMEDICO_CF,
			String sRUOLO, String sSTRUTTURA) {
		URL = sURL;
		CARD_PIN = sCARD_PIN;
		CARD_SLOT = sCARD_SLOT;
		SIGN_ALIAS = sSIGN_ALIAS;
		MEDICO_CF = sMEDICO_CF;
		STRUTTURA = sSTRUTTURA;
		RUOLO = sRUOLO;
	}

	/**
	 * Returns the value from SistSecurity.SendMessage, or false if any exception is raised while
	 * parsing, building or sending. Such exceptions are caught inside, so callers read LastError
	 * and LastErrorDebug instead of catching them.
	 */
	public Boolean getChkPrescrizioneNSSN(String RICETTA, String PRESCRIZIONI) throws SOAPException,
			NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException,
			KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {
		String NAMESPACEURI_SCAT = "www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/";
		String ACTION = "urn:sist:pddsasl:bindings:1.0:CVPPortType#chkPrescrizioneNSSN";
		// Cleared first so that a failure before sending leaves no request or response text from a
		// previous call.
		LastRequest = "";
		LastResponse = "";
		LastError = "";
		LastErrorDebug = "";
		try {
			Ricetta r = new Ricetta();
			// The header string is parsed before the item string, because the items are added to
			// the same Ricetta.
			r.FromString(RICETTA);
			r.PrescrizioniFromString(PRESCRIZIONI);
			SistSecurity sistSec = new SistSecurity(CARD_PIN, CARD_SLOT, SIGN_ALIAS);
			SOAPMessage soapMessage = sistSec.creaHeader();
			SOAPBody soapBody = soapMessage.getSOAPBody();
			SOAPElement getLista = soapBody.addChildElement("chkPrescrizioneNSSN", "", NAMESPACEURI_SCAT);
			sistSec.addDatiOperatore(getLista, STRUTTURA, MEDICO_CF, RUOLO);
			getLista.addChildElement("numIscrizAlbo").addTextNode(r.MedicoCodiceOrdine);
			// Address parts are joined with '|' in the order street, postal code, city, province;
			// for example, parts A, B, C, D give "A|B|C|D".
			getLista.addChildElement("indirMedico").addTextNode(
					r.MedicoIndirizzo + "|" + r.MedicoCAP + "|" + r.MedicoCitta + "|" + r.MedicoProvincia);
			getLista.addChildElement("telefMedico").addTextNode("+39|" + r.MedicoTelefonoNormalizzato());
			if (!r.SpecialitaClinica().equals(""))
				getLista.addChildElement("specialClinica").addTextNode(r.SpecialitaClinica());
			sistSec.addDatiApplicativo(getLista);
			// assistito
			SOAPElement assistito = getLista.addChildElement("assistito");
			assistito.addChildElement("codIdentificativoAssistito").addTextNode(r.PazienteCodiceFiscale);
			assistito.addChildElement("codNazionaleAslResidenza").addTextNode(r.CodiceASLResidenza());
			// The card number is added only when the residence ASL code does not start with "160".
			// The code needs at least three characters, otherwise subSequence throws and the call
			// ends in the generic error.
			if (!r.CodiceASLResidenza().subSequence(0, 3).equals("160"))
				assistito.addChildElement("codSanitarioAssFAnag").addTextNode(r.PazienteTessera);
			assistito.addChildElement("cognome").addTextNode(r.PazienteCognome);
			assistito.addChildElement("dataNascita").addTextNode(r.PazienteDataNascita);
			assistito.addChildElement("nome").addTextNode(r.PazienteNome);
			assistito.addChildElement("nomeComuneResidenza").addTextNode(r.ComuneResidenza());
			assistito.addChildElement("sesso").addTextNode(r.PazienteSesso);
			assistito.addChildElement("indirizzoResidenza").addTextNode(r.PazienteIndirizzoPipe());
			// Types ND and NA add the SASN card number and shipping company, while EE, UE, NE and
			// NX add the foreign block instead. No type is in both lists, so at most one of these
			// blocks is added.
			if (r.TipoRicetta.equals("ND") || r.TipoRicetta.equals("NA")) {
				assistito.addChildElement("numTessSasn").addTextNode(r.PazienteTesseraAssistenzaSASN);
				assistito.addChildElement("socNavigaz").addTextNode(r.PazienteSocietaNavigazione);
			}
			if (r.TipoRicetta.equals("EE") || r.TipoRicetta.equals("UE") || r.TipoRicetta.equals("NE")
					|| r.TipoRicetta.equals("NX")) {
				assistito.addChildElement("statoEstero").addTextNode(r.PazienteStatoEstero);
				assistito.addChildElement("istituzCompetente").addTextNode(r.PazienteIstituzCompetente);
				assistito.addChildElement("numIdentPers").addTextNode(r.PazienteNumIdentPers);
				assistito.addChildElement("numIdentTess").addTextNode(r.PazienteNumIdentTess);
				// The foreign block reuses PazienteDataNascita as dataNascitaEstero.
				assistito.addChildElement("dataNascitaEstero").addTextNode(r.PazienteDataNascita);
				assistito.addChildElement("dataScadTessera").addTextNode(r.PazienteDataScadTessera);
			}
			getLista.addChildElement("tipologia").addTextNode("F");
			getLista.addChildElement("dataPrescrizione").addTextNode(r.Data);
			// When a substitute doctor's fiscal code is present, the substitute's regional code is
			// sent as prescriber instead of the doctor's own.
			if (!r.MedicoSosCodiceFiscale.equals("")) {
				getLista.addChildElement("codMedicoPrescrittore").addTextNode(r.MedicoSosCodiceRegionale);
			} else {
				getLista.addChildElement("codMedicoPrescrittore").addTextNode(r.MedicoCodiceRegionale);
			}
			SOAPElement prestazioni = getLista.addChildElement("elencoPrestazioni");
			// prescrizione
			for (int i = 0; i < r.ListaPrescrizioni.size(); i++) {
				Prescrizione p = r.ListaPrescrizioni.get(i);
				SOAPElement prestazione = prestazioni.addChildElement("prestazioniNSSN");
				// Ci deve essere solo al PA?
				Boolean SoloPA = false;
				// SoloPA is set when the item has an equivalence group and its description has no
				// ':'; product code and description are then sent empty. For example, group "G1"
				// with description "X 10 MG" gives true, while "X: 10 MG" gives false.
				if (!p.GruppoEquivalenza.equals("") && !p.Descrizione.toLowerCase().contains(":"))
					SoloPA = true;
				if (!SoloPA) {
					prestazione.addChildElement("codProdPrest").addTextNode(p.IDRif);
					prestazione.addChildElement("descrProdPrest").addTextNode(p.Descrizione);
				} else {
					prestazione.addChildElement("codProdPrest").addTextNode("");
					prestazione.addChildElement("descrProdPrest").addTextNode("");
				}
				// Group code and description are left out only when the non-substitution code is
				// "4".
				if (!p.CodiceNonSost().equals("4")) {
					prestazione.addChildElement("codGruppoEquival").addTextNode(p.GruppoEquivalenza);
					prestazione.addChildElement("descrGruppoEquival").addTextNode(p.DescrizioneGruppoEquivalenza);
				}
				// For an item that is not SoloPA and has any non-substitution code, nonSost is 1
				// and the code is sent as the reason. For example, code "4" gives nonSost 1,
				// reason 4 and no group elements.
				if (!SoloPA) {
					if (!p.CodiceNonSost().equals("")) {
						prestazione.addChildElement("nonSost").addTextNode("1");
						prestazione.addChildElement("codMotivazNonSost").addTextNode(p.CodiceNonSost());
					}
				}
				if (p.TDL()) {
					prestazione.addChildElement("tdl").addTextNode("1");
				} else {
					prestazione.addChildElement("tdl").addTextNode("0");
				}
				prestazione.addChildElement("descrTestoLiberoNote").addTextNode(p.NotaPrescrizione);
				prestazione.addChildElement("quantita").addTextNode(String.valueOf(p.Qt));
				prestazione.addChildElement("posologia").addTextNode(p.Posologia);
				// Repetition count and pharmacy validity are left out when their strings are
				// empty.
				if (!p.NumRipetibilita().equals(""))
					prestazione.addChildElement("numRipetibilita").addTextNode(p.NumRipetibilita());
				if (!p.ValiditaFarm().equals(""))
					prestazione.addChildElement("validitaFarm").addTextNode(p.ValiditaFarm());
				prestazione.addChildElement("prescrizione1").addTextNode("");
				prestazione.addChildElement("prescrizione2").addTextNode("");
			}
			// The diagnosis code is cut at the first '_' and its dots are removed, so "123.45_X"
			// becomes "123.45" and then "12345". Without a '_', only the dots are removed.
			if (!r.ICD9.equals("")) {
				String icd9 = r.ICD9;
				int i = icd9.indexOf("_");
				if (i >= 0)
					icd9 = icd9.substring(0, i);
				getLista.addChildElement("codDiagnosi").addTextNode(icd9.replace(".", ""));
			}
			// The description is added even when no diagnosis code was.
			getLista.addChildElement("descrizioneDiagnosi").addTextNode(r.Diagnosi);
			Boolean ret = sistSec.SendMessage(soapMessage, URL + "/CVPNSSNService", ACTION, 30000);
			// Copied after sending whatever ret is, so a false result still carries SistSecurity's
			// request, response and error text.
			LastRequest = sistSec.LastRequest;
			LastResponse = sistSec.LastResponse;
			LastError = sistSec.LastError;
			LastErrorDebug = sistSec.LastErrorDebug;
			return ret;
		} catch (Exception e) {
			// Any exception lands here: the stack trace is printed, a generic message goes into
			// LastError and the exception text into LastErrorDebug. LastRequest and LastResponse
			// stay empty from the reset above.
			e.printStackTrace();
			LastError = "Errore non previsto durante il controllo della prescrizione";
			LastErrorDebug = e.getMessage();
			return false;
		}
	}
}
