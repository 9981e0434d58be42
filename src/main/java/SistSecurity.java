/*
 * Builds SOAP requests for the regional services, signs their body with an RSA key read from a
 * PKCS#11 token, and posts them over HTTP. A caller gets a message from creaHeader, fills the body
 * (optionally with addDatiOperatore and addDatiApplicativo), then calls SendMessage. SendMessage
 * runs firma, which reloads the token for the configured slot, serializes and reparses the
 * message, inserts the certificate token and signature into wsse:Security, and returns the signed
 * DOM. The public Last* fields are reset at the start of each send and hold that call's request,
 * response and error text, so one instance should not send from two threads at once.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Crea i messaggi SOAP dei servizi, li firma (WS-Security, firma XML del body) con la chiave
 * SIGN_ALIAS della CNS su PKCS#11 e li invia. I campi Last* descrivono l'ultimo invio.
 */
public class SistSecurity {

	/**
	 * WS-Security namespace and token type URIs; firma finds the Security header by WSSE_NS and
	 * reads the body id by WSU_NS, so these must match what creaHeader writes.
	 */
	static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	static final String X509_TOKEN = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
	static final String BASE64_BINARY = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

	/**
	 * Card access settings fixed at construction; firma reads them on every send, so there is no
	 * separate login step.
	 */
	private String CARD_PIN = "";
	private String CARD_SLOT = "";
	private String SIGN_ALIAS = "";

	/**
	 * Outcome of the last SendMessage: the signed request text, the raw response text, a short
	 * error and its detail, all empty after a successful call except the first two.
	 */
	public String LastRequest = "";
	public String LastResponse = "";
	public String LastError = "";
	public String LastErrorDebug = "";

	/**
	 * Stores the card settings only; nothing touches the token until the first send.
	 */
	public SistSecurity(String sCARD_PIN, String sCARD_SLOT, String sSIGN_ALIAS) {
		CARD_PIN = sCARD_PIN;
		CARD_SLOT = sCARD_SLOT;
		SIGN_ALIAS = sSIGN_ALIAS;
	}

	/**
	 * Nuovo messaggio con l'header wsse:Security (riempito dalla firma in SendMessage) e il body
	 * marcato wsu:Id="soap_body", pronto per il contenuto del chiamante.
	 */
	public SOAPMessage creaHeader() throws SOAPException {
		// Uses the default SOAP protocol of MessageFactory, so the envelope namespace comes from
		// SAAJ; firma later finds the body by local name in any namespace for this reason.
		SOAPMessage message = MessageFactory.newInstance().createMessage();
		// Left empty here; firma appends the BinarySecurityToken and then the Signature inside it,
		// in that order.
		message.getSOAPHeader().addChildElement("Security", "wsse", WSSE_NS);
		// The value becomes the signature reference "#soap_body" in firma, which reads it back
		// rather than hard-coding it.
		message.getSOAPBody().addAttribute(new QName(WSU_NS, "Id", "wsu"), "soap_body");
		return message;
	}

	/**
	 * Appends datiOperatore with its three children always in the order struttura, codFiscale,
	 * ruolo; the services' tests match that order as one text fragment.
	 */
	public void addDatiOperatore(SOAPElement element, String STRUTTURA, String MEDICO_CF, String RUOLO) throws SOAPException {
		SOAPElement operatore = element.addChildElement("datiOperatore");
		operatore.addChildElement("struttura").addTextNode(STRUTTURA);
		operatore.addChildElement("codFiscale").addTextNode(MEDICO_CF);
		operatore.addChildElement("ruolo").addTextNode(RUOLO);
	}

	/**
	 * Appends a fixed application name under datiApplicativo, independent of any constructor
	 * setting.
	 */
	public void addDatiApplicativo(SOAPElement element) throws SOAPException {
		element.addChildElement("datiApplicativo").addChildElement("nomeApplicativo").addTextNode("MTSist");
	}

	/**
	 * Today's date as four-digit year, month and day joined by hyphens, in the JVM default time
	 * zone; a new formatter per call, so no instance is shared between threads.
	 */
	public String getDateNow() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * Same as the four-argument overload with a 60000 ms timeout, used for both connecting and
	 * reading.
	 */
	public Boolean SendMessage(SOAPMessage message, String url, String action) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {
		return SendMessage(message, url, action, 60000);
	}

	/**
	 * Returns true only when the HTTP status is below 400 and the body parses as XML with no Fault
	 * element; signing and token errors are not caught here and reach the caller as exceptions.
	 */
	public Boolean SendMessage(SOAPMessage message, String url, String action, int timeout) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {
		// Cleared first so that, if firma throws, none of the fields still describe an earlier
		// call.
		LastRequest = "";
		LastResponse = "";
		LastError = "";
		LastErrorDebug = "";

		// The request is serialized once from the signed DOM and the very same text is sent, which
		// matters because the body digest was computed over this serializer's output.
		LastRequest = scrivi(firma(message));

		HttpURLConnection conn = null;
		int code = 0;
		byte[] risposta;
		try {
			// Connection failures, timeouts and read errors all land in the IOException branch
			// below with a fixed message plus the exception text as debug detail.
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// The action is sent wrapped in double quotes; an empty action still produces a quoted
			// empty string.
			conn.setRequestProperty("SOAPAction", "\"" + action + "\"");
			try (OutputStream os = conn.getOutputStream()) {
				os.write(LastRequest.getBytes(StandardCharsets.UTF_8));
			}
			code = conn.getResponseCode();
			// Status 400 and above is read from the error stream, which may be null; that case
			// yields an empty body, which then fails parsing and is reported as an invalid
			// response.
			InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			// Reading completes before the finally block disconnects, so the whole body is in
			// memory when the connection closes.
			risposta = is == null ? new byte[0] : is.readAllBytes();
		} catch (IOException e) {
			LastError = "Errore di connessione al servizio " + url;
			LastErrorDebug = e.toString();
			return false;
		} finally {
			// Runs on both success and failure, after the response has been read.
			if (conn != null) conn.disconnect();
		}
		// Decoded as UTF-8 regardless of any charset the response declares.
		LastResponse = new String(risposta, StandardCharsets.UTF_8);

		try {
			// Parsing happens before the status check, so a Fault returned with HTTP 500 is
			// reported by its faultstring rather than as a plain HTTP error.
			Document resp = parse(risposta);
			// Matches Fault in any namespace and uses the first one found; faultstring and detail
			// are looked up as direct children of it.
			NodeList faults = resp.getElementsByTagNameNS("*", "Fault");
			if (faults.getLength() > 0) {
				Element fault = (Element) faults.item(0);
				LastError = testo(fault, "faultstring");
				LastErrorDebug = testo(fault, "detail");
				return false;
			}
		} catch (Exception e) {
			// Any parse failure lands here, including an empty body, so it can mask a status of
			// 400 or more; the status is put in the message to tell them apart.
			LastError = "Risposta non valida dal servizio (HTTP " + code + ")";
			LastErrorDebug = e.getMessage();
			return false;
		}
		// Reached only with a well-formed, fault-free body, so here the raw response is the most
		// useful debug detail.
		if (code >= 400) {
			LastError = "Errore HTTP " + code + " dal servizio";
			LastErrorDebug = LastResponse;
			return false;
		}
		return true;
	}

	/**
	 * Firma il body con la chiave SIGN_ALIAS della carta (libreria pkcs11.library, slot CARD_SLOT,
	 * PIN CARD_PIN) e mette firma e certificato nell'header wsse:Security.
	 */
	private Document firma(SOAPMessage message) throws SOAPException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {
		// Inline SunPKCS11 configuration; the library path can be overridden with the
		// pkcs11.library system property, and the slot is the one held by this instance.
		String pkcs11config = "name=actalis\nlibrary=" + System.getProperty("pkcs11.library", "C:/Windows/System32/bit4opki.dll") + "\nslot=" + CARD_SLOT;
		// A configuration argument starting with "--" is read by SunPKCS11 as the configuration
		// text itself rather than as a file name.
		Provider pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11config);
		// Il provider registrato e' quello dello slot di questa chiamata (InitSlot puo' averlo cambiato)
		Security.removeProvider(pkcs11Provider.getName());
		// Added after the removal, so the lookup by type "PKCS11" just below resolves to the
		// provider for this slot.
		Security.addProvider(pkcs11Provider);
		KeyStore ks = KeyStore.getInstance("PKCS11");
		// Loading with the PIN logs in to the token; a wrong PIN or missing token fails here with
		// an IOException.
		ks.load(null, CARD_PIN.toCharArray());
		// A null key (alias absent or without a private key) is turned into a KeyStoreException
		// whose message names the alias; callers report that message as debug detail.
		PrivateKey key = (PrivateKey) ks.getKey(SIGN_ALIAS, CARD_PIN.toCharArray());
		if (key == null) throw new KeyStoreException("Chiave " + SIGN_ALIAS + " non presente sulla carta");
		X509Certificate cert = (X509Certificate) ks.getCertificate(SIGN_ALIAS);

		// The SAAJ message is written out and reparsed into a plain namespace-aware DOM, so the
		// signature API works on an ordinary Document that is later returned and serialized.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// saveChanges must precede writeTo so pending edits made by the caller are part of the
		// written bytes.
		message.saveChanges();
		message.writeTo(baos);
		Document doc = parse(baos.toByteArray());
		// The first element named Body in any namespace; creaHeader guarantees it carries the
		// wsu:Id that is read below.
		Element body = (Element) doc.getElementsByTagNameNS("*", "Body").item(0);
		Element security = (Element) doc.getElementsByTagNameNS(WSSE_NS, "Security").item(0);

		// Carries the DER certificate in Base64; it is appended before signing because the KeyInfo
		// below points to it by the id "#X509Token".
		Element token = doc.createElementNS(WSSE_NS, "wsse:BinarySecurityToken");
		token.setAttribute("EncodingType", BASE64_BINARY);
		token.setAttribute("ValueType", X509_TOKEN);
		// Set as a plain namespaced attribute, not registered as a DOM ID; only the body id is
		// resolved by the custom dereferencer below.
		token.setAttributeNS(WSU_NS, "wsu:Id", "X509Token");
		token.setTextContent(Base64.getEncoder().encodeToString(cert.getEncoded()));
		security.appendChild(token);

		// I namespace dei servizi ("www.sist.puglia.it/...") sono URI relativi, che la
		// canonicalizzazione XML rifiuta: il riferimento #soap_body firma quindi il body cosi' come
		// viene inviato (ottetti, senza trasformazioni).
		final String bodyId = "#" + body.getAttributeNS(WSU_NS, "Id");
		// The body bytes are cut from a serialization taken after the token was added but before
		// the signature exists; the digest holds only if the body text in the final request,
		// produced by the same scrivi, is byte-identical.
		final byte[] bodyInviato = bodyTesto(scrivi(doc), body.getTagName()).getBytes(StandardCharsets.UTF_8);
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// Kept so URIs other than the body id still resolve the default way.
		final URIDereferencer standard = fac.getURIDereferencer();
		// No transforms are listed, so the digest is SHA-256 over exactly the octets returned by
		// the dereferencer.
		Reference ref = fac.newReference(bodyId, fac.newDigestMethod(DigestMethod.SHA256, null));
		// Exclusive canonicalization applies only to SignedInfo itself; the signature method is
		// RSA with SHA-256.
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
		Element str = doc.createElementNS(WSSE_NS, "wsse:SecurityTokenReference");
		Element strRef = doc.createElementNS(WSSE_NS, "wsse:Reference");
		strRef.setAttribute("URI", "#X509Token");
		strRef.setAttribute("ValueType", X509_TOKEN);
		str.appendChild(strRef);
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// The signature element is appended as the last child of wsse:Security, after the
		// BinarySecurityToken.
		DOMSignContext ctx = new DOMSignContext(key, security);
		// Returns the prepared body octets for "#soap_body" and delegates every other URI to the
		// standard dereferencer.
		ctx.setURIDereferencer((uri, context) -> bodyId.equals(uri.getURI()) ? new OctetStreamData(new ByteArrayInputStream(bodyInviato)) : standard.dereference(uri, context));
		// KeyInfo holds a SecurityTokenReference to the BinarySecurityToken rather than the
		// certificate itself.
		fac.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(new DOMStructure(str)))).sign(ctx);
		return doc;
	}

	/**
	 * Namespace awareness is required: without it getElementsByTagNameNS, getAttributeNS and
	 * getLocalName would not match anything in the caller code. Any failure is rethrown as
	 * SOAPException.
	 */
	private static Document parse(byte[] xml) throws SOAPException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Must be set before the builder is created for it to take effect.
			dbf.setNamespaceAware(true);
			return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			throw new SOAPException(e);
		}
	}

	/**
	 * Serializes with a default identity transformer, so output details such as the XML
	 * declaration follow the platform defaults; firma and SendMessage both rely on this same
	 * output.
	 */
	private static String scrivi(Document doc) throws SOAPException {
		try {
			StringWriter sw = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
			return sw.toString();
		} catch (Exception e) {
			throw new SOAPException(e);
		}
	}

	/** Il testo dell'elemento body (tag qualificato bodyTag) dentro il messaggio serializzato. */
	private static String bodyTesto(String xml, String bodyTag) {
		// Cuts from the first opening tag to the end of the last closing tag. With bodyTag
		// "env:Body" (8 characters) the end index is the position of "</env:Body>" plus 11, the
		// length of that closing tag.
		return xml.substring(xml.indexOf("<" + bodyTag), xml.lastIndexOf("</" + bodyTag + ">") + bodyTag.length() + 3);
	}

	/**
	 * Returns the trimmed text of the first direct child with the given local name, or an empty
	 * string when there is none; text nodes have no local name and never match.
	 */
	private static String testo(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (name.equals(n.getLocalName())) return n.getTextContent().trim();
		return "";
	}
}
