/*
 * Checks how the server turns CKArray parameters into request fields, by reading the request the
 * stub services echo back in the response. chk and nssn send a prescription check with rows built
 * by Cliente, and ha and nonHa assert which fragments are present or absent. One test also
 * exercises CKArray directly: field decoding and date formatting.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Le regole su cui poggiano i comandi, viste nella richiesta che lo stand-in rimanda indietro
 * (CKArray sulla classe stessa).
 */
class RegoleTest {

	/**
	 * Reinitializes before each test so every case starts from the default URL, alias and slot.
	 */
	@BeforeEach
	void init() throws Exception {
		Cliente.inizializza();
	}

	/**
	 * catalogo is the first parameter, "0" or "1"; the rows are wrapped with Cliente.righe.
	 */
	static String chk(String catalogo, String ricetta, String... righe) throws Exception {
		return Cliente.risposta(new String[] {"ChkPrescrizione", catalogo, ricetta, Cliente.righe(righe)});
	}

	/**
	 * The NSSN check takes no catalog parameter.
	 */
	static String nssn(String ricetta, String... righe) throws Exception {
		return Cliente.risposta(new String[] {"ChkPrescrizioneNSSN", ricetta, Cliente.righe(righe)});
	}

	/**
	 * Fails listing the missing fragment together with the whole response.
	 */
	static void ha(String risposta, String... frammenti) {
		for (String f : frammenti)
			assertTrue(risposta.contains(f), f + " non in " + risposta);
	}

	/**
	 * Fails if any fragment appears, showing the whole response.
	 */
	static void nonHa(String risposta, String... frammenti) {
		for (String f : frammenti)
			assertFalse(risposta.contains(f), f + " in " + risposta);
	}

	@Test
	void vaccinazioneSenzaStatoGravidanzaNonLoInvia() throws Exception {
		// Position 14 empty means statoGravidanza must be omitted, both when creating and when
		// updating a vaccination.
		String senza = Cliente.ck(0, "RSSMRA70A01A662X", 3, "BNCNNA80A41A662Y", 14, "", 15, "0", 16, "3331234567", 17, "a@b.it");
		nonHa(Cliente.risposta(new String[] {"setVaccinazione", senza}, "<contattoMail>a@b.it<"), "statoGravidanza");
		nonHa(Cliente.risposta(new String[] {"updateVaccinazione", "V-1", senza}, "<contattoMail>a@b.it<"), "statoGravidanza");
		// With position 14 set, its value is sent inside statoGravidanza.
		String con = Cliente.ck(0, "RSSMRA70A01A662X", 14, "2", 17, "a@b.it");
		Cliente.risposta(new String[] {"setVaccinazione", con}, "<statoGravidanza><stato>2</stato></statoGravidanza>");
	}

	@Test
	void ckArray() throws Exception {
		// Fields decode as UTF-8, an empty field and an index beyond the end both give an empty
		// string, and a line break inside a field's Base64 is ignored.
		CKArray ck = new CKArray();
		ck.AppendSerialized(Base64.getEncoder().encodeToString("Città".getBytes("UTF-8")) + ",,QUJD\r\nREVG");
		assertEquals("Città", ck.GetString(0));
		assertEquals("", ck.GetString(1));
		assertEquals("ABCDEF", ck.GetString(2));
		assertEquals("", ck.GetString(3));
		// An eight-digit date is reformatted as day/month/year; shorter input gives an empty
		// string.
		assertEquals("15/12/2026", ck.ValoreData("20261215"));
		assertEquals("", ck.ValoreData("2026"));
		// Fourteen digits add the time; twelve digits fall back to the date alone; empty input
		// gives an empty string.
		assertEquals("15/12/2026 10:30:05", ck.ValoreDataOra("20261215103005"));
		assertEquals("15/12/2026", ck.ValoreDataOra("202612151030"));
		assertEquals("", ck.ValoreDataOra(""));
	}

	@Test
	void indirizzoDiResidenzaODellAltroIndirizzo() throws Exception {
		// Positions 80 to 84 describe another address; when filled they replace the residence from
		// positions 31 to 35.
		String residenza = Cliente.ricetta(80, "Bitonto", 81, "Via Roma", 82, "5", 83, "70032", 84, "BA");
		ha(chk("0", residenza, Cliente.riga()), "<nomeComuneResidenza>Bitonto<", "<indirizzoResidenza>Via Roma, 5<");
		ha(chk("0", Cliente.ricetta(), Cliente.riga()), "<nomeComuneResidenza>Bari<", "<indirizzoResidenza>Via Lecce, 7<");
		// NSSN joins street and number, postcode, town and province with pipes.
		ha(nssn(residenza, Cliente.farmaco()), "<indirizzoResidenza>Via Roma, 5|70032|Bitonto|BA<");
		// Missing parts stay as empty slots between the pipes.
		ha(nssn(Cliente.ricetta(80, "Bitonto"), Cliente.farmaco()), "<indirizzoResidenza>||Bitonto|<");
	}

	@Test
	void aslDiResidenzaETessera() throws Exception {
		// By default the ASL code comes from position 39 and no health card code is sent.
		String residenza = chk("0", Cliente.ricetta(), Cliente.riga());
		ha(residenza, "<codNazionaleAslResidenza>160114<");
		nonHa(residenza, "codSanitarioAssFAnag");
		// With 39 empty, position 38 gives the ASL and the health card code from position 42 is
		// added.
		ha(chk("0", Cliente.ricetta(39, "", 38, "030301"), Cliente.riga()), "<codNazionaleAslResidenza>030301<",
				"<codSanitarioAssFAnag>80380001<");
		// NSSN takes the ASL from position 51 when 39 is empty.
		ha(nssn(Cliente.ricetta(39, "", 51, "160116"), Cliente.farmaco()), "<codNazionaleAslResidenza>160116<");
	}

	@Test
	void tipologiaERicovero() throws Exception {
		// Ricetta position 2 set to "1" gives tipologia 1 with no cyclic flag and no priority
		// class.
		String tipo1 = chk("0", Cliente.ricetta(2, "1"), Cliente.farmaco());
		ha(tipo1, "<tipologia>1<");
		nonHa(tipo1, "flagCiclica", "classePriorita");
		// Position 13 set to "1" gives tipologia 2, copies the row description as the hospital
		// admission request and sets the prescription indication to H.
		ha(chk("0", Cliente.ricetta(13, "1"), Cliente.riga()), "<tipologia>2<", "<richiestaRicovero>Emocromo<",
				"<indicazionePrescr>H<");
		// A row description mentioning admission is enough for tipologia 2.
		ha(chk("0", Cliente.ricetta(), Cliente.riga(3, "Proposta di RICOVERO")), "<tipologia>2<",
				"<richiestaRicovero>Proposta di RICOVERO<");
		// Position 2 set to "2" together with position 13 gives tipologia 3, which carries no
		// admission request.
		String tipo2 = chk("0", Cliente.ricetta(2, "2", 13, "1"), Cliente.riga(3, "Ricovero"));
		ha(tipo2, "<tipologia>3<");
		nonHa(tipo2, "richiestaRicovero");
	}

	@Test
	void ciclica() throws Exception {
		// These three cases fix the cyclic flag: the first pair of exam codes gives 1, the second
		// pair gives 0, and a single row on a type-2 prescription gives 0.
		ha(chk("0", Cliente.ricetta(), Cliente.riga(24, "9322"), Cliente.riga(24, "93111")), "<flagCiclica>1<");
		ha(chk("0", Cliente.ricetta(), Cliente.riga(24, "9322"), Cliente.riga(24, "932")), "<flagCiclica>0<");
		ha(chk("0", Cliente.ricetta(2, "2"), Cliente.riga(24, "9322")), "<flagCiclica>0<");
	}

	@Test
	void medicoSostitutoEdEsenzione() throws Exception {
		// Positions 103 and 112 mark a substitute: position 52 becomes the replaced doctor and 112
		// the prescriber; position 7 gives the exemption code.
		String sostituto = chk("0", Cliente.ricetta(103, "SSTMRC75C03A662Z", 112, "M999", 7, "048"), Cliente.riga());
		ha(sostituto, "<codMedicoSostituito>M123</codMedicoSostituito><codMedicoPrescrittore>M999<", "<codEsenzione>048<");
		String titolare = chk("0", Cliente.ricetta(), Cliente.riga());
		// Without a substitute, position 52 is the prescriber and the exemption defaults to NES00.
		ha(titolare, "<codMedicoPrescrittore>M123<", "<codEsenzione>NES00<");
		nonHa(titolare, "codMedicoSostituito");
		ha(nssn(Cliente.ricetta(103, "SSTMRC75C03A662Z", 112, "M999"), Cliente.farmaco()), "<codMedicoPrescrittore>M999<");
	}

	@Test
	void farmaciNotaAifaENonSostituibilita() throws Exception {
		String ricetta = Cliente.ricetta(2, "1");
		// The note combines row position 6 and "Pos: " plus position 10; the AIFA note at position
		// 9 is left-padded to three digits, "75" giving "075".
		ha(chk("0", ricetta, Cliente.farmaco(9, "75", 6, "Dopo i pasti", 10, "1 cp", 19, "GE1")),
				"<codGruppoEquivalenza>GE1</codGruppoEquivalenza><codPrestazione>AIC042</codPrestazione><nota>Dopo i pasti; Pos: 1 cp</nota><notaCUF>075</notaCUF>");
		// A longer AIFA note keeps its last three characters: "1234" gives "234".
		ha(chk("0", ricetta, Cliente.farmaco(9, "1234", 10, "1 cp")), "<nota>Pos: 1 cp</nota><notaCUF>234<");
		nonHa(chk("0", ricetta, Cliente.farmaco()), "notaCUF", "codMotivoNonSost");
		// A non-substitutability phrase in position 6 gives reason code 1 and is not sent as a
		// note.
		String intolleranza = chk("0", ricetta, Cliente.farmaco(6, "Non sostituibile: intolleranza"));
		ha(intolleranza, "<codMotivoNonSost>1<");
		nonHa(intolleranza, "<nota>");
		// Different phrases give reason codes 3 and 2.
		ha(chk("0", ricetta, Cliente.farmaco(6, "non sost. intolleranza, terapia complessa")), "<codMotivoNonSost>3<");
		ha(chk("0", ricetta, Cliente.farmaco(6, "Non sost. obiettive difficolta")), "<codMotivoNonSost>2<");
		// Reason 4 also empties the equivalence group.
		ha(chk("0", ricetta, Cliente.farmaco(6, "Non sost. art. 15, comma 11-bis", 19, "GE1")),
				"<codGruppoEquivalenza/><codMotivoNonSost>4<");
		// A drug description not prefixed by the default one, with an equivalence group, is sent
		// with an empty product code.
		ha(chk("0", ricetta, Cliente.farmaco(3, "Paracetamolo", 19, "GE1")), "<codPrestazione/>");
	}

	@Test
	void catalogo2024() throws Exception {
		// With catalog "1", row position 18 is the service code, 24 the catalog code, 26 the
		// access type and 43 the number of sessions.
		String riga = Cliente.riga(18, "89.7", 24, "897", 29, "R1", 26, "Primo accesso", 43, "4");
		ha(chk("1", Cliente.ricetta(), riga),
				"<codPrestazione>89.7</codPrestazione><nota/><quantitaPrescritta>1</quantitaPrescritta><codCatalogoPrescr>897</codCatalogoPrescr><tipoAccesso>P</tipoAccesso><numSedute>4<");
		// With catalog "0", position 24 is the service code, 29 the catalog code, and the number
		// of sessions is not sent.
		String vecchio = chk("0", Cliente.ricetta(), riga);
		ha(vecchio, "<codPrestazione>897</codPrestazione><nota/><quantitaPrescritta>1</quantitaPrescritta><codCatalogoPrescr>R1</codCatalogoPrescr><tipoAccesso>P<");
		nonHa(vecchio, "numSedute");
		// An empty access type is sent as an empty element.
		ha(chk("1", Cliente.ricetta(), Cliente.riga(26, "")), "<tipoAccesso/>");
		// With position 24 empty, the service code comes from position 17.
		ha(chk("0", Cliente.ricetta(), Cliente.riga(17, "89013", 24, "")), "<codPrestazione>89013<");
	}

	@Test
	void prelieviDiUnaRicettaTipo2() throws Exception {
		// On a type-2 prescription, ricetta position 19 naming a blood sample adds a service with
		// fixed codes chosen by the sample kind and the catalog.
		ha(chk("0", Cliente.ricetta(2, "2", 19, "Prelievo Venoso"), Cliente.riga()),
				"<codPrestazione>91492</codPrestazione><nota/><quantitaPrescritta>1</quantitaPrescritta><codCatalogoPrescr>96101<");
		ha(chk("1", Cliente.ricetta(2, "2", 19, "Prelievo Arterioso"), Cliente.riga()), "<codPrestazione>91.48.5<", "<codCatalogoPrescr>96001<");
		ha(chk("0", Cliente.ricetta(2, "2", 19, "Prelievo Capillare"), Cliente.riga()), "<codPrestazione>91491<", "<codCatalogoPrescr>96051<");
		// On a type-3 prescription the same position adds nothing.
		nonHa(chk("0", Cliente.ricetta(2, "3", 19, "Prelievo Venoso"), Cliente.riga()), "91492");
	}

	@Test
	void indicazionePrescrittivaEDiagnosi() throws Exception {
		// Positions 11 and 13 on a type-2 prescription give indication S; the diagnosis code loses
		// its dot and everything from the underscore, "250.01_X" giving "25001".
		ha(chk("0", Cliente.ricetta(2, "2", 11, "1", 13, "1", 17, "250.01_X", 16, "Diabete"), Cliente.riga()),
				"<indicazionePrescr>S<", "<codDiagnosi>25001</codDiagnosi><descrizioneDiagnosi>Diabete<");
		// With only a description at position 16, no indication or diagnosis code is sent, but the
		// description is.
		String senza = chk("0", Cliente.ricetta(16, "Controllo"), Cliente.riga());
		nonHa(senza, "indicazionePrescr", "codDiagnosi");
		ha(senza, "<descrizioneDiagnosi>Controllo<");
		// NSSN removes the dot as well: "401.9" gives "4019".
		ha(nssn(Cliente.ricetta(17, "401.9"), Cliente.farmaco()), "<codDiagnosi>4019<");
	}

	@Test
	void nssnMedicoERipetibilita() throws Exception {
		// Doctor address from positions 45 to 48 and phone from position 50; the first drug's
		// position 14 text carries repeatability, validity and specialty.
		String r = nssn(Cliente.ricetta(45, "Via Sparano 1", 46, "Bari", 47, "70121", 48, "BA", 50, " +39 080/123 456"),
				Cliente.farmaco(14, "ripetibile per 3 volte max 30 giorni; specializzazione: Cardiologia", 6, "TDL"),
				Cliente.farmaco(39, "TDL01"), Cliente.farmaco(6, "Non sost. intolleranza"));
		// The phone is split into an international prefix and digits only, with separators
		// removed; a note in position 6 sets the free-text flag, as does position 39; a
		// non-substitutability phrase sets nonSost with its reason.
		ha(r, "<indirMedico>Via Sparano 1|70121|Bari|BA<", "<telefMedico>+39|080123456<", "<specialClinica>Cardiologia<",
				"<tdl>1</tdl><descrTestoLiberoNote>TDL</descrTestoLiberoNote><quantita>2</quantita><posologia/><numRipetibilita>3</numRipetibilita><validitaFarm>30</validitaFarm>",
				"<tdl>1</tdl><descrTestoLiberoNote/>", "<nonSost>1</nonSost><codMotivazNonSost>1</codMotivazNonSost><tdl>0<");
		// A phone not starting with "+" gets a default international prefix and keeps all its
		// digits; a drug not prefixed by the default description gets empty product code and
		// description but keeps its equivalence group.
		String semplice = nssn(Cliente.ricetta(50, "0039 080 1"), Cliente.farmaco(), Cliente.farmaco(3, "Paracetamolo", 19, "GE1", 6, "non sost. intolleranza"));
		ha(semplice, "<telefMedico>+39|00390801<", "<codProdPrest/><descrProdPrest/><codGruppoEquival>GE1<");
		nonHa(semplice, "specialClinica", "numRipetibilita", "validitaFarm", "nonSost");
	}
}
