/*
 * Answers only the paths and operation names listed in SERVIZI: once the signature check passes,
 * it returns HTTP 200 with an esito of OK followed by copies of the operation's child nodes. Any
 * other path or operation, a missing signature or certificate, or an invalid signature returns
 * HTTP 500 instead. That 500 response is always a soapenv:Client fault whose detail is the
 * exception's class name.
 */
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN dei servizi SOAP regionali (AAAService, AAGCService, CVPService, CVPNSSNService,
 * IGestoreConsensoService), solo per prove e test in locale: nessuna logica di anagrafe o di
 * ricetta. Verifica la firma XML del messaggio con il certificato che il messaggio porta
 * (wsse:BinarySecurityToken) e risponde <operazione>Response con un esito e gli elementi della
 * richiesta rimandati indietro (i figli dell'operazione); ogni errore e' un SOAP Fault che dice
 * quale.
 * Uso: java stubs/ServiziRegionali.java PORTA   (ascolta su 127.0.0.1)
 */
public class ServiziRegionali {

	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	static final Map<String, List<String>> SERVIZI = Map.of(
			"/AAAService", List.of("getRuoliStruttureOperatore"),
			"/AAGCService", List.of("getAssistibili", "getAssistibileInAnagrafe", "getEsenzioniAttive", "getListaAssistitiMedico",
					"getListaEsenti", "getListaScelteRevoche", "setVaccinazione", "updateVaccinazione", "deleteVaccinazione", "getVaccinazioni"),
			"/CVPService", List.of("chkPrescrizione", "setAnnullaPrescrizione", "getPrescrizioneFirmata", "getPrescrizioneIdentificata",
					"getPrescrizioniIdentificate", "setRegistraPrescrizione"),
			"/CVPNSSNService", List.of("chkPrescrizioneNSSN", "setAnnullaPrescrizioneNSSN", "setRegistraPrescrizioneNSSN"),
			"/IGestoreConsensoService", List.of("getAgreements", "setAgreements", "setPreviousAgreement"));

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ServiziRegionali::gestisci);
		server.start();
		System.out.println("Stand-in servizi regionali su 127.0.0.1:" + args[0]);
	}

	static void gestisci(HttpExchange ex) {
		int code = 200;
		String risposta;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			String testo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Document req = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(testo.getBytes(StandardCharsets.UTF_8)));
			Element body = (Element) req.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
			Element op = primoFiglio(body);
			List<String> operazioni = SERVIZI.get(ex.getRequestURI().getPath());
			if (operazioni == null) throw new IllegalArgumentException("Servizio sconosciuto: " + ex.getRequestURI().getPath());
			if (op == null || !operazioni.contains(op.getLocalName()))
				throw new IllegalArgumentException("Operazione sconosciuta: " + (op == null ? "" : op.getLocalName()));
			verificaFirma(req, body, testo);

			Document resp = dbf.newDocumentBuilder().newDocument();
			Element envelope = resp.createElementNS(SOAP_NS, "soapenv:Envelope");
			resp.appendChild(envelope);
			Element rbody = resp.createElementNS(SOAP_NS, "soapenv:Body");
			envelope.appendChild(rbody);
			Element out = resp.createElementNS(op.getNamespaceURI(), op.getLocalName() + "Response");
			rbody.appendChild(out);
			out.appendChild(resp.createElement("esito")).setTextContent("OK");
			for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling())
				out.appendChild(resp.importNode(n, true));
			risposta = scrivi(resp);
		} catch (Exception e) {
			code = 500;
			risposta = "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\"><soapenv:Body><soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>"
					+ escape(e.getMessage()) + "</faultstring><detail>" + escape(e.getClass().getName()) + "</detail></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
		}
		try {
			byte[] b = risposta.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(code, b.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * La firma deve essere valida per il certificato del messaggio e riferirsi al body, il cui
	 * digest e' calcolato sul testo del body cosi' come ricevuto.
	 */
	static void verificaFirma(Document req, Element body, String testo) throws Exception {
		NodeList firme = req.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (firme.getLength() == 0) throw new SecurityException("Firma mancante");
		NodeList token = req.getElementsByTagNameNS(WSSE_NS, "BinarySecurityToken");
		if (token.getLength() == 0) throw new SecurityException("Certificato mancante");
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.getMimeDecoder().decode(token.item(0).getTextContent())));
		DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), firme.item(0));
		String idBody = "#" + body.getAttributeNS(WSU_NS, "Id");
		String tag = body.getTagName();
		byte[] bodyRicevuto = testo.substring(testo.indexOf("<" + tag), testo.lastIndexOf("</" + tag + ">") + tag.length() + 3).getBytes(StandardCharsets.UTF_8);
		ctx.setURIDereferencer((uri, c) -> {
			if (!idBody.equals(uri.getURI())) throw new URIReferenceException("Riferimento sconosciuto: " + uri.getURI());
			return new OctetStreamData(new ByteArrayInputStream(bodyRicevuto));
		});
		XMLSignature firma = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
		if (!firma.validate(ctx)) throw new SecurityException("Firma non valida");
		boolean copreBody = false;
		for (Object r : firma.getSignedInfo().getReferences())
			copreBody |= idBody.equals(((Reference) r).getURI());
		if (!copreBody) throw new SecurityException("Firma non riferita al body");
	}

	static Element primoFiglio(Element e) {
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) return (Element) n;
		return null;
	}

	static String scrivi(Document doc) throws Exception {
		StringWriter sw = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
		return sw.toString();
	}

	static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
