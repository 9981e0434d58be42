/*
 * Drives every MTSist command over TCP through Cliente and checks the reply, LastError or
 * LastErrorDebug, or fragments of the request echoed back by the stub services. Each test
 * reinitializes the server first, so a test that changes the URL, signing alias or slot does not
 * affect the next. Service tests use Cliente.risposta; prescription signing tests also verify the
 * returned CMS signature with Bouncy Castle.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Ogni comando di MTSist guidato via TCP come fa il gestionale, contro lo stand-in dei servizi. */
class MTSistTest {

	/**
	 * Patient fiscal code used as a parameter and expected back in responses.
	 */
	static final String CF = "BNCNNA80A41A662Y";

	/**
	 * Runs before every test because several tests switch URL, alias or slot and the server state
	 * is shared.
	 */
	@BeforeEach
	void init() throws Exception {
		Cliente.inizializza();
	}

	/**
	 * Turns its arguments into an array so a command and its parameters can be passed to
	 * Cliente.risposta.
	 */
	static String[] c(String... righe) {
		return righe;
	}

	@Test
	void test() throws Exception {
		assertEquals("OK", Cliente.cmd("Test"));
	}

	@Test
	void initConParametriInsufficienti() throws Exception {
		// Init with only two parameters is refused and the reason is kept for LastError.
		assertEquals("KO", Cliente.cmd("Init", Cliente.PIN, Cliente.URL));
		assertEquals("Parametri insufficenti", Cliente.cmd("LastError"));
	}

	@Test
	void soloConnessioniLocali() {
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", 12390).close());
	}

	@Test
	void parametriInUnaScritturaSeparata() throws Exception {
		// Uses its own connection, so the shared one in Cliente is not disturbed.
		try (Socket s = new Socket("127.0.0.1", 12390)) {
			s.getOutputStream().write("EsenzioniAttive\n".getBytes());
			// The parameter arrives in a second write after a pause; the server must still join it
			// to the command.
			Thread.sleep(200);
			s.getOutputStream().write((CF + "\n").getBytes());
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
			assertEquals("4", r.readLine());
			assertEquals("OK", r.readLine());
		}
	}

	@Test
	void initSlot() throws Exception {
		// With the slot holding the keys, a signed prescription succeeds.
		assertEquals("OK", Cliente.cmd("InitSlot", Cliente.SLOT));
		assertEquals("OK", Cliente.cmd("RegistraPrescrizione", "<cda/>", "0", "0"));
		// le firme seguenti devono usare il token dello slot nuovo, che non ha chiavi
		assertEquals("OK", Cliente.cmd("InitSlot", Cliente.SLOT_SENZA_CHIAVI));
		assertEquals("KO", Cliente.cmd("RegistraPrescrizione", "<cda/>", "0", "0"));
		assertEquals("Il certificato specificato non ha una chiave privata", Cliente.cmd("LastError"));
		// This message comes from the KeyStoreException thrown in firma, so the SOAP signing
		// really used the new slot.
		assertEquals("KO", Cliente.cmd("EsenzioniAttive", CF));
		assertEquals("Chiave CNS0 non presente sulla carta", Cliente.cmd("LastErrorDebug"));
		// InitSlot without a slot number is refused.
		assertEquals("KO", Cliente.cmd("InitSlot"));
		assertEquals("Parametri insufficenti", Cliente.cmd("LastError"));
	}

	@Test
	void comandoSconosciuto() throws Exception {
		assertEquals("KO", Cliente.cmd("Sconosciuto"));
		assertEquals("Bad request", Cliente.cmd("LastError"));
	}

	@Test
	void servizioPrimaDiInit() throws Exception {
		// Init accepts an empty operator fiscal code, but services then refuse to run while the
		// Test command still works.
		assertEquals("OK", Cliente.cmd("Init", Cliente.PIN, Cliente.URL, "", "MMG", "STR001", "160114", "CNS0", "Firma_CNS"));
		assertEquals("KO", Cliente.cmd("EsenzioniAttive", CF));
		assertEquals("Servizio non inizializzato", Cliente.cmd("LastError"));
		assertEquals("OK", Cliente.cmd("Test"));
	}

	@Test
	void servizioConParametriInsufficienti() throws Exception {
		assertEquals("KO", Cliente.cmd("AssistibileInAnagrafe", CF));
		assertEquals("Parametri insufficenti", Cliente.cmd("LastError"));
	}

	@Test
	void lastErrorPortaIlFaultDelServizio() throws Exception {
		// With an extra path on the base URL the stub answers with a SOAP Fault, whose faultstring
		// must come back as LastError.
		Cliente.inizializza(Cliente.URL + "/altro", "Firma_CNS");
		assertEquals("KO", Cliente.cmd("EsenzioniAttive", CF));
		// The service path is appended to the configured base URL.
		assertEquals("Servizio sconosciuto: /altro/AAGCService", Cliente.cmd("LastError"));
	}

	@Test
	void lastErrorDebugSenzaServizioInAscolto() throws Exception {
		int porta;
		// A port that was free and is closed again, so nothing is listening there.
		try (ServerSocket s = new ServerSocket(0)) {
			porta = s.getLocalPort();
		}
		Cliente.inizializza("http://127.0.0.1:" + porta, "Firma_CNS");
		// The connection failure must produce the fixed connection message with the socket error
		// as detail.
		assertEquals("KO", Cliente.cmd("RegistraPrescrizione", "<cda/>", "0", "0"));
		assertTrue(Cliente.cmd("LastError").startsWith("Errore di connessione al servizio"));
		assertTrue(Cliente.cmd("LastErrorDebug").contains("Connection refused"));
	}

	@Test
	void registraPrescrizioneConAliasSenzaChiave() throws Exception {
		// An alias with no private key on the token makes prescription signing fail with a
		// specific message.
		Cliente.inizializza(Cliente.URL, "Nessuno");
		assertEquals("KO", Cliente.cmd("RegistraPrescrizione", "<cda/>", "0", "0"));
		assertEquals("Il certificato specificato non ha una chiave privata", Cliente.cmd("LastError"));
	}

	@Test
	void ruoliStruttureOperatore() throws Exception {
		// The operator fiscal code given to Init must reach the request.
		Cliente.risposta(c("RuoliStruttureOperatore"), "<codFiscaleOperatore>RSSMRA70A01A662X</codFiscaleOperatore>");
	}

	@Test
	void assistibili() throws Exception {
		// Parameters must appear in the request in this order and under these element names.
		Cliente.risposta(c("Assistibili", CF, "80380001", "072006", "Bianchi", "1980-01-01", "Anna", "F"), "<getAssistibiliResponse",
				"<codFiscale>" + CF + "</codFiscale><codSanitario>80380001</codSanitario>",
				"<codIstatNascita>072006</codIstatNascita><cognome>Bianchi</cognome><dataNascita>1980-01-01</dataNascita><nome>Anna</nome><sesso>F</sesso>");
	}

	@Test
	void assistibileInAnagrafe() throws Exception {
		Cliente.risposta(c("AssistibileInAnagrafe", CF, "2026-12-01"), "<codAssistito>" + CF + "</codAssistito><dataRiferimento>2026-12-01<",
				"<struttura>STR001</struttura><codFiscale>RSSMRA70A01A662X</codFiscale><ruolo>MMG</ruolo>");
	}

	@Test
	void esenzioniAttive() throws Exception {
		Cliente.risposta(c("EsenzioniAttive", CF), "<getEsenzioniAttiveResponse", "<codFiscale>" + CF + "</codFiscale>");
	}

	@Test
	void listaAssistitiMedico() throws Exception {
		Cliente.risposta(c("ListaAssistitiMedico"), "<getListaAssistitiMedicoResponse", "<codiceMedico>160114</codiceMedico>");
	}

	@Test
	void listaEsenti() throws Exception {
		Cliente.risposta(c("ListaEsenti"), "<getListaEsentiResponse", "<codRegionale>160114</codRegionale>");
	}

	@Test
	void listaScelteRevoche() throws Exception {
		Cliente.risposta(c("ListaScelteRevoche", "2026-01-01", "2026-06-30"),
				"<dataInizioPeriodo>2026-01-01</dataInizioPeriodo><dataFinePeriodo>2026-06-30</dataFinePeriodo>");
	}

	@Test
	void chkPrescrizione() throws Exception {
		// The catalog flag "0", one base prescription and one exam row; the 14-digit timestamp at
		// ricetta position 1 is sent as day/month/year with time.
		Cliente.risposta(c("ChkPrescrizione", "0", Cliente.ricetta(), Cliente.righe(Cliente.riga())), "<chkPrescrizioneResponse",
				"<codIdentificativoAssistito>" + CF + "</codIdentificativoAssistito>", "<dataPrescrizione>15/12/2026 10:30:00<",
				"<codPrestazione>90623</codPrestazione>", "<cognome>Bianchi</cognome>");
	}

	@Test
	void chkPrescrizioneNSSN() throws Exception {
		// The NSSN variant takes no catalog flag and maps a drug row to product code and
		// description.
		Cliente.risposta(c("ChkPrescrizioneNSSN", Cliente.ricetta(), Cliente.righe(Cliente.farmaco())), "<chkPrescrizioneNSSNResponse",
				"<codIdentificativoAssistito>" + CF + "</codIdentificativoAssistito>", "<codProdPrest>AIC042</codProdPrest>",
				"<descrProdPrest>Tachipirina: 500 mg</descrProdPrest>");
	}

	@Test
	void annullaPrescrizione() throws Exception {
		Cliente.risposta(c("AnnullaPrescrizione", "1600A4000123456"), "<identificativoPrescrizione>1600A4000123456<");
	}

	@Test
	void annullaPrescrizioneNSSN() throws Exception {
		Cliente.risposta(c("AnnullaPrescrizioneNSSN", "NRBE77", CF), "<codPaziente>" + CF + "</codPaziente><nrbe>NRBE77</nrbe>");
	}

	/** La prescrizione inviata e' la firma CMS di Firma_CNS che contiene il CDA2. */
	static void prescrizioneFirmata(String comando) throws Exception {
		// A distinct CDA text per command, so the check proves this very document was signed.
		String cda = "<ClinicalDocument>ricetta " + comando + "</ClinicalDocument>";
		// The expected element name is built from the command name, for example
		// setRegistraPrescrizioneResponse.
		String risposta = Cliente.risposta(c(comando, cda, "0", "1"), "<" + "set" + comando + "Response");
		// 14 is the length of "<prescrizione>", so the substring is just the Base64 content.
		String b64 = risposta.substring(risposta.indexOf("<prescrizione>") + 14, risposta.indexOf("</prescrizione>"));
		// The MIME decoder tolerates line breaks inside the Base64 text.
		CMSSignedData firma = new CMSSignedData(Base64.getMimeDecoder().decode(b64));
		// The signature must be attached and its content must equal the CDA bytes exactly.
		assertArrayEquals(cda.getBytes(), (byte[]) firma.getSignedContent().getContent());
		SignerInformation firmatario = firma.getSignerInfos().getSigners().iterator().next();
		// Finds the certificate that matches the first signer's identifier in the CMS certificate
		// set.
		X509CertificateHolder cert = (X509CertificateHolder) firma.getCertificates().getMatches(firmatario.getSID()).iterator().next();
		assertTrue(cert.getSubject().toString().contains("Firma_CNS"));
		// The signer's certificate must be the one for the Firma_CNS alias, and the signature must
		// verify against it.
		assertTrue(firmatario.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
	}

	@Test
	void registraPrescrizione() throws Exception {
		prescrizioneFirmata("RegistraPrescrizione");
	}

	@Test
	void registraPrescrizioneNSSN() throws Exception {
		prescrizioneFirmata("RegistraPrescrizioneNSSN");
	}

	@Test
	void prescrizioneFirmata() throws Exception {
		Cliente.risposta(c("PrescrizioneFirmata", CF, "80380001", "1600A4000123456"), "<getPrescrizioneFirmataResponse",
				"<codiceFiscale>" + CF + "</codiceFiscale><codiceSanitario>80380001</codiceSanitario><identificativoRicetta>1600A4000123456<");
	}

	@Test
	void prescrizioneIdentificata() throws Exception {
		Cliente.risposta(c("PrescrizioneIdentificata", CF, "80380001", "1600A4000123456"), "<getPrescrizioneIdentificataResponse",
				"<codiceFiscale>" + CF + "</codiceFiscale><codiceSanitario>80380001</codiceSanitario><identificativoRicetta>1600A4000123456<");
	}

	@Test
	void prescrizioniIdentificate() throws Exception {
		Cliente.risposta(c("PrescrizioniIdentificate", "STR9", CF, "M123", "1", "2", "2026-01-01", "2026-02-01", "", ""),
				"<codStruttErog>STR9</codStruttErog><codFiscale>" + CF + "</codFiscale><codPrescrittore>M123</codPrescrittore>",
				"<dataEmissioneAl>2026-02-01</dataEmissioneAl>");
	}

	@Test
	void getAgreements() throws Exception {
		// The response element is matched without a prefix, while the patient code is matched with
		// the prefix the stub uses.
		Cliente.risposta(c("getAgreements", CF, "OPRCF1", "DRS", "ASL1", "BA", "160114"), "getAgreementsResponse", ">" + CF + "</ns2:patientCode>");
	}

	@Test
	void setAgreements() throws Exception {
		// Three agreement values, some with empty companions, must map to the agreement ids and
		// names shown and to the informativa flag.
		Cliente.risposta(c("setAgreements", CF, "OPRCF1", "DRS", "ASL1", "BA", "160114", "true", "", "false", "", "true"),
				"setAgreementsResponse", "<id>C1</id><name>Alimentazione</name><value>true</value>",
				"<id>C2</id><name>Consultazione</name><value>false</value>", "<isInformativaAccettata>true<");
	}

	@Test
	void setPreviousAgreement() throws Exception {
		Cliente.risposta(c("setPreviousAgreement", CF, "OPRCF1", "DRS", "ASL1", "BA", "160114", "true"), "setPreviousAgreementResponse",
				">" + CF + "</fse:patientCode>", ">true</fse:agreement>");
	}

	/**
	 * Shared vaccination record as a sparse CKArray: positions not listed are sent empty.
	 */
	static final String VACCINAZIONE = Cliente.ck(0, "RSSMRA70A01A662X", 1, "MMG", 2, "STR001", 3, CF, 6, "AIC777", 8, "LOT9", 11, "2026-12-01",
			17, "a@b.it");

	@Test
	void setVaccinazione() throws Exception {
		// The record's positions must land in these request elements.
		Cliente.risposta(c("setVaccinazione", VACCINAZIONE), "<setVaccinazioneResponse", "<codiceFiscaleAssistito>" + CF + "<",
				"<codiceAIC>AIC777</codiceAIC>", "<numeroLotto>LOT9</numeroLotto>", "<contattoMail>a@b.it</contattoMail>");
	}

	@Test
	void updateVaccinazione() throws Exception {
		Cliente.risposta(c("updateVaccinazione", "V-55", VACCINAZIONE), "<updateVaccinazioneResponse",
				"<idVaccinazione>V-55</idVaccinazione><codiceFiscaleVaccinatore>RSSMRA70A01A662X<", "<codiceAIC>AIC777</codiceAIC>");
	}

	@Test
	void deleteVaccinazione() throws Exception {
		Cliente.risposta(c("deleteVaccinazione", "V-55", "RSSMRA70A01A662X"), "<deleteVaccinazioneResponse",
				"<idVaccinazione>V-55</idVaccinazione><codiceFiscaleVaccinatore>RSSMRA70A01A662X<");
	}

	@Test
	void getVaccinazioni() throws Exception {
		Cliente.risposta(c("getVaccinazioni", "RSSMRA70A01A662X", "MMG", CF), "<getVaccinazioniResponse",
				"<codiceFiscaleInvocante>RSSMRA70A01A662X</codiceFiscaleInvocante><tipologiaErogatore>MMG<", "<codiceFiscaleAssistito>" + CF + "<");
	}
}
