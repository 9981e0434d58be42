/**
 * Holds one vaccination record as eighteen public string fields. FromString fills them in
 * declaration order from positions 0 to 17 of a CKArray-serialized string, copying each value
 * without any conversion or check. It returns true whenever it completes. A caller creates an
 * instance, calls FromString with the serialized text, and then reads the fields directly.
 * FromString is the only method, and nothing else assigns the fields.
 */
public class Vaccinazione {
	public String codiceFiscaleVaccinatore;
	public String tipologiaErogatore;
	public String codiceStruttura;
	public String codiceFiscaleAssistito;
	public String condizioneRischio;
	public String categoriaRischio;
	public String codiceAIC;
	public String viaSomministrazione;
	public String numeroLotto;
	public String scadenzaLotto;
	public String modalitaPagamento;
	public String dataSomministrazione;
	public String sitoInoculazione;
	public String oscuramentoFSE;
	public String statoGravidanza;
	public String somministrazioneDomiciliare;
	public String cellulare;
	public String email;
	
	public Boolean FromString(String txt) {
		
		CKArray ck = new CKArray();
		ck.AppendSerialized(txt);
	
		codiceFiscaleVaccinatore = ck.GetString(0);
		tipologiaErogatore = ck.GetString(1);
		codiceStruttura = ck.GetString(2);
		codiceFiscaleAssistito = ck.GetString(3);
		condizioneRischio = ck.GetString(4);
		categoriaRischio = ck.GetString(5);
		codiceAIC = ck.GetString(6);
		viaSomministrazione = ck.GetString(7);
		numeroLotto = ck.GetString(8);
		scadenzaLotto = ck.GetString(9);
		modalitaPagamento = ck.GetString(10);
		dataSomministrazione = ck.GetString(11);
		sitoInoculazione = ck.GetString(12);
		oscuramentoFSE = ck.GetString(13);
		statoGravidanza = ck.GetString(14);
		somministrazioneDomiciliare = ck.GetString(15);
		cellulare = ck.GetString(16);
		email = ck.GetString(17);
		
		ck = null;
		
		return true;
	}
}
