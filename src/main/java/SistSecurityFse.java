/*
 * Extends the signed message builder with a header variant for the consent service:
 * creaHeader(ACTION) starts from the base message and adds a wsa:Action entry and an fse:identita
 * block built from the doctor and operator data given at construction. Sending and signing are
 * inherited unchanged, and the signature reference still points only at the body.
 */
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * SistSecurity per il servizio di gestione del consenso FSE: l'header porta anche l'azione
 * richiesta e l'identita' del medico e dell'operatore, firmati come in SistSecurity.
 */
public class SistSecurityFse extends SistSecurity {

	/**
	 * Namespaces of the Action header entry and the identita block.
	 */
	static final String WSA_NS = "http://www.w3.org/2005/08/addressing";
	static final String FSE_NS = "http://www.sist.puglia.it/Schemas/PDD_SIST/SCATEL/FSE/";

	/**
	 * Identity values copied into every header built by this instance; they are fixed at
	 * construction.
	 */
	private String MEDICO_CF = "";
	private String MEDICO_ASL = "";
	private String MEDICO_PROV = "";
	private String MEDICO_CODREG = "";
	private String AUT_CF = "";
	private String AUT_ROLE = "";

	public SistSecurityFse(String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS, String sMEDICO_CF, String sMEDICO_ASL, String sMEDICO_PROV, String sMEDICO_CODREG, String sAUT_CF, String sAUT_ROLE) {
		super(sCARD_PIN, sCARD_SLOT, sSIGN_ALIAS);
		MEDICO_CF = sMEDICO_CF;
		MEDICO_ASL = sMEDICO_ASL;
		MEDICO_PROV = sMEDICO_PROV;
		MEDICO_CODREG = sMEDICO_CODREG;
		AUT_CF = sAUT_CF;
		AUT_ROLE = sAUT_ROLE;
	}

	/**
	 * The base header goes first, so the order inside the SOAP header is Security, Action,
	 * identita; the signature is later appended inside Security by firma.
	 */
	public SOAPMessage creaHeader(String ACTION) throws SOAPException {
		SOAPMessage message = creaHeader();
		// The action text goes only into this header entry; the HTTP SOAPAction is whatever the
		// caller later passes to SendMessage.
		message.getSOAPHeader().addChildElement("Action", "wsa", WSA_NS).addTextNode(ACTION);
		// Children are added in a fixed order; the child names are unprefixed, unlike their
		// fse-qualified parent.
		SOAPElement identita = message.getSOAPHeader().addChildElement("identita", "fse", FSE_NS);
		identita.addChildElement("medicoCodFiscale").addTextNode(MEDICO_CF);
		identita.addChildElement("codAsl").addTextNode(MEDICO_ASL);
		identita.addChildElement("codProvincia").addTextNode(MEDICO_PROV);
		identita.addChildElement("codRegionale").addTextNode(MEDICO_CODREG);
		identita.addChildElement("operatoreCodFiscale").addTextNode(AUT_CF);
		identita.addChildElement("operatoreRuolo").addTextNode(AUT_ROLE);
		return message;
	}
}
