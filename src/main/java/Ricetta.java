/*
 * Holds one prescription record as public fields. FromString fills most of them from a
 * CKArray-serialized string whose values sit at fixed positions, and PrescrizioniFromString adds
 * the prescription lines to ListaPrescrizioni. The remaining methods derive values from that
 * state. ComuneResidenza, CAPResidenza, ProvinciaResidenza and IndirizzoResidenza apply the same
 * test to choose between residence and domicile fields, and PazienteIndirizzoPipe joins their
 * results. Ricovero, Ciclica and SpecialitaClinica read Tipo, FlagRic and the prescription list,
 * so they see prescriptions only after PrescrizioniFromString has run.
 */
import java.util.ArrayList;
import java.util.List;

public class Ricetta {
	/**
	 * FromString reads ID from position 0, but it never assigns IDPaziente through InfoCloud
	 * below, so those fields keep null unless a caller sets them.
	 */
	public String ID;
	public String IDPaziente;
	public String IDSchema;
	public String IDMedico;
	public String IDUtente;
	public String IDRecord;
	public String ModificatoDa;
	public String InfoCloud;
	public String Data;
	/**
	 * Ricovero acts only when Tipo is above 2, and Ciclica only when Tipo equals exactly 3.
	 */
	public int Tipo;
	public int TipoStampa;
	public String Tag;
	public String TipoVisita;
	public int QtTotale;
	public String CodiceEsenzione;
	public Boolean FlagR;
	public Boolean FlagN;

	public String Priorita;
	public Boolean FlagSug;	
	public Boolean FlagInt;
	/**
	 * Ricovero unboxes FlagRic when Tipo is above 2, so a null here raises a NullPointerException
	 * there.
	 */
	public Boolean FlagRic;
	public String Extra;
	public String TipoRicetta;
	public String Diagnosi;
	public String ICD9;
	public Boolean StampaDiagnosi;
	public String Annotazioni;
	public String NotaPrescrizione;
	public String DescrizioneEsenzione;
	public String NRE;

	public String IUP;
	public String Barcode;
	public String Autenticazione;

	public String IDEsenzione;
	public String IDDiagnosi;
	public String Timbro;
	public int StatoInvio;
	public String ErroreInvio;
	public String RicevutaInvio;
	public Boolean Annullata;
	public String PDF;
	public String IDFiles;
	public int StatoPark;

	public String PazienteTipo;
	public String PazienteCognome;
	public String PazienteNome;
	public String PazienteSesso;
	public String PazienteDataNascita;
	public String PazienteLuogoNascita;
	public String PazienteProvinciaNascita;
	public String PazienteCitta;
	public String PazienteIndirizzo;
	public String PazienteNumeroCivico;
	public String PazienteCAP;
	public String PazienteProvincia;
	public String PazienteCodiceFiscale;
	public String PazienteTelefono;
	public String PazienteASLAssistenza;
	public String PazienteASLResidenza;
	public String PazienteRegioneASLA;
	public String PazienteRegioneASLR;
	public String PazienteProvinciaASLA;
	public String PazienteProvinciaASLR;
	public String PazienteTessera;
	public String PazientePrivacyTipo;
	public String PazientePrivacyData;
	public String PazientePrivacyRaccoltoDa;
	public Boolean PazienteOscurato;
	public String PazienteCittaResidenza;
	public String PazienteIndirizzoResidenza;
	public String PazienteNumeroCivicoResidenza;
	public String PazienteCAPResidenza;
	public String PazienteProvinciaResidenza;
	public String PazienteStatoEstero;
	public String PazienteIstituzCompetente;
	public String PazienteNumIdentPers;
	public String PazienteNumIdentTess;
	public String PazienteDataScadTessera;
	public String PazienteTesseraAssistenzaSASN;
	public String PazienteSocietaNavigazione;
	
	public String MedicoCognome;
	public String MedicoNome;
	public String MedicoIndirizzo;
	public String MedicoCitta;
	public String MedicoCAP;
	public String MedicoProvincia;
	public String MedicoCodiceFiscale;
	public String MedicoTelefono;
	public String MedicoCodiceRegioneASL;
	public String MedicoCodiceRegionale;
	public String MedicoCodiceOrdine;
	public String MedicoCodiceAttivita;
	public String MedicoRegione;
	public String MedicoSugCognome;
	public String MedicoSugNome;
	public String MedicoSugIndirizzo;
	public String MedicoSugCitta;
	public String MedicoSugCAP;
	public String MedicoSugProvincia;
	public String MedicoSugCodiceFiscale;
	public String MedicoSugTelefono;
	public String MedicoSugCodiceRegioneASL;
	public String MedicoSugCodiceRegionale;
	public String MedicoSugCodiceOrdine;
	public String MedicoSugCodiceAttivita;
	public String MedicoSugNota;
	public String MedicoSugBranca;
	public String MedicoTitCognome;
	public String MedicoTitNome;
	public String MedicoTitIndirizzo;
	public String MedicoTitCitta;
	public String MedicoTitCAP;
	public String MedicoTitProvincia;
	public String MedicoTitCodiceFiscale;
	public String MedicoTitTelefono;
	public String MedicoTitCodiceRegioneASL;
	public String MedicoTitCodiceRegionale;
	public String MedicoTitCodiceOrdine;
	public String MedicoTitCodiceAttivita;	
	public String MedicoTitRegione;
	public String MedicoSosCognome;
	public String MedicoSosNome;
	public String MedicoSosCodiceFiscale;
	public String MedicoSosCodiceRegionale;	
	public String OscuramentoClinico;
	public String FattoreRischio;

	public String CodiceRiferimentoEsenzione;
	public String PazientePrivacyFSEr;
	public Boolean Ripetibile;
	public String Riservatezza;

	public String MedicoCodiceStruttura;	
	public String MedicoSugCodiceStruttura;	
	public String MedicoTitCodiceStruttura;
	public String PazientePrivacyGDPR;
	public Boolean PazienteProprio;

	public String PAI;
	public String SalvaNelFSE;
	public String PazienteEmail;
	public String Destinatario;
	public String PazienteCellulare;
	public String NPPT;
	public String NRBE;
	public String pinNrBE;
	public String DataFollowUp;
	public String FSE;
	public String PazienteLuogoNascitaIstat;
	public String PazienteCittaIstat;
	public String PazienteCittaResidenzaIstat;
	
	
	
	/**
	 * Starts empty and is filled only by PrescrizioniFromString, which appends to it; Ricovero,
	 * Ciclica and SpecialitaClinica iterate over it.
	 */
	public List<Prescrizione> ListaPrescrizioni = new ArrayList<Prescrizione>();
	
	/**
	 * Each field is read from a fixed position of the deserialized array, so these numbers define
	 * the input layout: moving one would misassign every field that depends on it. Dates go
	 * through ValoreData or ValoreDataOra, integers through Valore and flags through ValoreBool,
	 * while the rest stay raw strings. Returns true whenever it completes.
	 */
	public Boolean FromString(String txt) 
	{
		CKArray ck = new CKArray();
		ck.AppendSerialized(txt);

		ID = ck.GetString(0);
		Data = ck.ValoreDataOra(ck.GetString(1));
		Tipo = ck.Valore(ck.GetString(2));
		TipoStampa = ck.Valore(ck.GetString(3));
		Tag = ck.GetString(4);

		TipoVisita = ck.GetString(5);
		QtTotale = ck.Valore(ck.GetString(6));
		CodiceEsenzione = ck.GetString(7);
		FlagR = ck.ValoreBool(ck.GetString(8));
		FlagN = ck.ValoreBool(ck.GetString(9));

		Priorita = ck.GetString(10);			
		FlagSug = ck.ValoreBool(ck.GetString(11));
		FlagInt = ck.ValoreBool(ck.GetString(12));
		FlagRic = ck.ValoreBool(ck.GetString(13));
		Extra = ck.GetString(14);
		TipoRicetta = ck.GetString(15);
		Diagnosi = ck.GetString(16);
		ICD9 = ck.GetString(17);
		StampaDiagnosi = ck.ValoreBool(ck.GetString(18));
		Annotazioni = ck.GetString(19);
		NotaPrescrizione = ck.GetString(20);
		NRE = ck.GetString(21);
		IUP = ck.GetString(22);
		Barcode = ck.GetString(23);
		DescrizioneEsenzione = ck.GetString(24);

		PazienteCognome = ck.GetString(25);
		PazienteNome = ck.GetString(26);		
		PazienteSesso = ck.GetString(27);
		PazienteDataNascita = ck.ValoreData(ck.GetString(28));
		PazienteLuogoNascita = ck.GetString(29);
		PazienteProvinciaNascita = ck.GetString(30);
		PazienteCitta = ck.GetString(31);
		PazienteIndirizzo = ck.GetString(32);
		PazienteNumeroCivico = ck.GetString(33);
		PazienteCAP = ck.GetString(34);
		PazienteProvincia = ck.GetString(35);
		PazienteCodiceFiscale = ck.GetString(36);
		PazienteTelefono = ck.GetString(37);
		PazienteASLAssistenza = ck.GetString(38);
		PazienteASLResidenza = ck.GetString(39);
		PazienteRegioneASLA = ck.GetString(40);
		PazienteTipo = ck.GetString(41);
		PazienteTessera = ck.GetString(42);

		MedicoCognome = ck.GetString(43);
		MedicoNome = ck.GetString(44);
		MedicoIndirizzo = ck.GetString(45);
		MedicoCitta = ck.GetString(46);
		MedicoCAP = ck.GetString(47);
		MedicoProvincia = ck.GetString(48);
		MedicoCodiceFiscale = ck.GetString(49);
		MedicoTelefono = ck.GetString(50);
		MedicoCodiceRegioneASL = ck.GetString(51);
		MedicoCodiceRegionale = ck.GetString(52);
		MedicoCodiceOrdine = ck.GetString(53);
		MedicoRegione = ck.GetString(54);
		MedicoSugCognome = ck.GetString(55);
		MedicoSugNome = ck.GetString(56);
		MedicoSugIndirizzo = ck.GetString(57);
		MedicoSugCitta = ck.GetString(58);
		MedicoSugCAP = ck.GetString(59);
		MedicoSugProvincia = ck.GetString(60);
		MedicoSugCodiceFiscale = ck.GetString(61);
		MedicoSugTelefono = ck.GetString(62);
		MedicoSugCodiceRegioneASL = ck.GetString(63);
		MedicoSugCodiceRegionale = ck.GetString(64);
		MedicoSugCodiceOrdine = ck.GetString(65);
		MedicoSugNota = ck.GetString(66);			
		MedicoSugBranca = ck.GetString(67);
		MedicoTitCognome = ck.GetString(68);
		MedicoTitNome = ck.GetString(69);
		MedicoTitIndirizzo = ck.GetString(70);
		MedicoTitCitta = ck.GetString(71);
		MedicoTitCAP = ck.GetString(72);
		MedicoTitProvincia = ck.GetString(73);
		MedicoTitCodiceFiscale = ck.GetString(74);
		MedicoTitTelefono = ck.GetString(75);
		MedicoTitCodiceRegioneASL = ck.GetString(76);
		MedicoTitCodiceRegionale = ck.GetString(77);
		MedicoTitCodiceOrdine = ck.GetString(78);
		MedicoTitRegione = ck.GetString(79);
		
		PazienteCittaResidenza = ck.GetString(80);
		PazienteIndirizzoResidenza = ck.GetString(81);
		PazienteNumeroCivicoResidenza = ck.GetString(82);
		PazienteCAPResidenza = ck.GetString(83);
		PazienteProvinciaResidenza = ck.GetString(84);
		PazientePrivacyTipo = ck.GetString(85);
		PazientePrivacyData = ck.ValoreData(ck.GetString(86));
		PazientePrivacyRaccoltoDa = ck.GetString(87);
		IDEsenzione = ck.GetString(88);
		PazienteOscurato = ck.ValoreBool(ck.GetString(89));
		Autenticazione = ck.GetString(90);

		PazienteRegioneASLR = ck.GetString(91);		
		PazienteProvinciaASLA = ck.GetString(92);
		PazienteProvinciaASLR = ck.GetString(93);
		PazienteStatoEstero = ck.GetString(94);
		PazienteIstituzCompetente = ck.GetString(95);
		PazienteNumIdentPers = ck.GetString(96);
		PazienteNumIdentTess = ck.GetString(97);
		PazienteDataScadTessera = ck.ValoreData(ck.GetString(98));
		PazienteTesseraAssistenzaSASN = ck.GetString(99);
		PazienteSocietaNavigazione = ck.GetString(100);

		MedicoSosCognome = ck.GetString(101);
		MedicoSosNome = ck.GetString(102);
		MedicoSosCodiceFiscale = ck.GetString(103);
	
		MedicoCodiceAttivita = ck.GetString(104);
		MedicoSugCodiceAttivita = ck.GetString(105);
		MedicoTitCodiceAttivita = ck.GetString(106);
		
		PDF = ck.GetString(107);
		IDDiagnosi = ck.GetString(108);
		OscuramentoClinico = ck.GetString(109);
		// Position 110 is not read here; FattoreRischio takes 111, and the later fields follow
		// consecutively up to 134.
		FattoreRischio = ck.GetString(111);
		MedicoSosCodiceRegionale = ck.GetString(112);
		CodiceRiferimentoEsenzione = ck.GetString(113);
		PazientePrivacyFSEr = ck.GetString(114);
		Ripetibile = ck.ValoreBool(ck.GetString(115));		
		Riservatezza = ck.GetString(116);		
		MedicoCodiceStruttura = ck.GetString(117);
		MedicoSugCodiceStruttura = ck.GetString(118);
		MedicoTitCodiceStruttura = ck.GetString(119);
		PazientePrivacyGDPR = ck.GetString(120);		
		PazienteProprio = ck.ValoreBool(ck.GetString(121));
		PAI = ck.GetString(122);
		SalvaNelFSE = ck.GetString(123);
		PazienteEmail = ck.GetString(124);
		Destinatario  = ck.GetString(125);
		PazienteCellulare  = ck.GetString(126);
		NPPT  = ck.GetString(127);
		NRBE  = ck.GetString(128);
		pinNrBE  = ck.GetString(129);
		DataFollowUp  = ck.GetString(130);
		FSE  = ck.GetString(131);
		PazienteLuogoNascitaIstat  = ck.GetString(132);
		PazienteCittaIstat  = ck.GetString(133);
		PazienteCittaResidenzaIstat  = ck.GetString(134);
		
		
		ck = null;		

		return true;
	}
	
	/**
	 * Parses a second serialized array whose slots each hold one serialized Prescrizione. It
	 * appends without clearing, so calling it twice adds the same lines again.
	 */
	public Boolean PrescrizioniFromString(String txt)
	{
		CKArray ck = new CKArray();
		ck.AppendSerialized(txt);
		// Only positions 0 to 8 are read, so any ninth or later slot in the input is ignored.
		for (int i=0; i<9; i++)
		{
			String pre = ck.GetString(i);
			// Empty slots are skipped rather than stored. For example, filled slots 0 and 2
			// produce a two-element list.
			if (!pre.equals(""))
			{
				Prescrizione p = new Prescrizione();
				p.FromString(pre);
				ListaPrescrizioni.add(p);
			}
		}
		return true;
	}
	
	/**
	 * Returns the street part of the patient's address, preferring residence fields over domicile
	 * fields. Every field it tests is called with equals, so all of them must be non-null.
	 */
	public String IndirizzoResidenza()
	{
		String ret = "";
		// The residence set is ignored only when both its street and its city are empty. The same
		// test appears in ComuneResidenza, CAPResidenza and ProvinciaResidenza, so all four parts
		// of an address come from one set.
		if (PazienteIndirizzoResidenza.equals("") && PazienteCittaResidenza.equals(""))
		{
			// With no residence data, the domicile street is used if either the domicile street or
			// the domicile city is set; otherwise the result stays "".
			if (!PazienteIndirizzo.equals("") || !PazienteCitta.equals(""))
			{
				ret = PazienteIndirizzo;
				// The civic number is added only when present. For example, "Via Roma" and "5"
				// give "Via Roma, 5", and "Via Roma" with an empty number stays "Via Roma".
				if (!PazienteNumeroCivico.equals(""))
					ret += ", "+PazienteNumeroCivico; 
			}
		}
		else
		{
			// Reached when only the residence city is set. In that case the street part can be ""
			// or just ", " followed by the number.
			ret = PazienteIndirizzoResidenza;
			if (!PazienteNumeroCivicoResidenza.equals(""))
				ret += ", "+PazienteNumeroCivicoResidenza;			
		}
		return ret;
	}

	public String ComuneResidenza()
	{
		String ret = "";
		// This must match the condition in IndirizzoResidenza, so that the town comes from the
		// same set as the street.
		if (PazienteIndirizzoResidenza.equals("") && PazienteCittaResidenza.equals(""))
			ret = PazienteCitta;			
		else
			ret = PazienteCittaResidenza;			
		return ret;
	}

	public String CAPResidenza()
	{
		String ret = "";
		if (PazienteIndirizzoResidenza.equals("") && PazienteCittaResidenza.equals(""))
			ret = PazienteCAP;			
		else
			ret = PazienteCAPResidenza;			
		return ret;
	}

	public String ProvinciaResidenza()
	{
		String ret = "";
		if (PazienteIndirizzoResidenza.equals("") && PazienteCittaResidenza.equals(""))
			ret = PazienteProvincia;			
		else
			ret = PazienteProvinciaResidenza;			
		return ret;
	}
	
	/**
	 * True only when Tipo is above 2 and either FlagRic is set or some prescription description
	 * mentions the substring checked below.
	 */
	public Boolean Ricovero()
	{
		Boolean ret=false;
		if (Tipo>2)
		{
			if (FlagRic)
				ret = true;
			else 
				for (int i=0; i<ListaPrescrizioni.size(); i++)
				{
					Prescrizione p = ListaPrescrizioni.get(i);
					// The match ignores case and looks for a substring, so "Ricovero" and
					// "RICOVERATO" both match. A null Descrizione would throw here.
					if (p.Descrizione.toLowerCase().contains("ricover"))
					{
						ret = true;
						break;
					}				
				}
		}
		return ret;
	}
	
	/**
	 * Falls back in order: residence code, then assistance code, then the doctor's code. For
	 * example, an empty residence code with assistance code "201" returns "201".
	 */
	public String CodiceASLResidenza()
	{
		String ret = PazienteASLResidenza; 
		if (ret.equals(""))
			ret = PazienteASLAssistenza;
		if (ret.equals(""))
			ret = MedicoCodiceRegioneASL;
		return ret;
	}
	
	/**
	 * True only when Tipo equals 3 and every prescription code appears in the list below.
	 */
	public Boolean Ciclica()
	{
		Boolean ret=false;
		// prescription codes that count as cyclic
		String cicli = ",9322,9383,9394,9399,93111,93112,93113,93114,93115,93181,93182,93191,93192,93353,93396,93397,93398,93711,93712,93713,93714,93721,93722,93781,93782,93821,93822,93831,93891,93892,93893,";
		// Any other Tipo returns false. With Tipo 3 and an empty list, the loop never runs, so the
		// result stays true.
		if (Tipo==3)
		{
			ret = true;
			for (int i=0; i<ListaPrescrizioni.size(); i++)
			{
				Prescrizione p = ListaPrescrizioni.get(i);
				// Wrapping the code in commas matches whole entries only. For example, ",9322," is
				// found, but a code "932" gives ",932,", which is not.
				if (!cicli.contains(","+p.CodicePrescrizione+","))
				{
					ret = false;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns only the digits of the doctor's phone number after removing a leading "+39". For
	 * example, "+39 080-123 45" becomes "080-123 45" and then "08012345".
	 */
	public String MedicoTelefonoNormalizzato()
	{
		String Num = "";
		String NumOk = "";
		Num = MedicoTelefono.trim();
		// Only the literal "+39" prefix is stripped. A number written as "0039..." keeps all of
		// its digits.
		if (Num.startsWith("+39"))
			Num = Num.substring(3).trim();
		for (int i=0; i<Num.length(); i++)
			if (Num.substring(i, i+1).compareTo("0")>=0 && Num.substring(i, i+1).compareTo("9")<=0)
				NumOk += Num.substring(i, i+1);
		return NumOk;
	}
	
	public String PazienteIndirizzoPipe()
	{
		// Produces street|CAP|town|province, all taken from the same residence-or-domicile choice.
		// For example: "Via Roma, 5|70100|Bari|BA".
		return (IndirizzoResidenza()+"|"+CAPResidenza()+"|"+ComuneResidenza()+"|"+ProvinciaResidenza());
	}
	
	/**
	 * Returns the text that follows "specializzazione: " in the Ripetibile field of the first
	 * prescription containing it, or "" if none does.
	 */
	public String SpecialitaClinica()
	{
		String ret = "";
		int k=0;
		for (int i=0; i<ListaPrescrizioni.size(); i++)
		{
			Prescrizione p = ListaPrescrizioni.get(i);
			k = p.Ripetibile.indexOf("specializzazione: ");
			if (k>=0)
			{
				// 18 is the length of "specializzazione: ". So "x specializzazione: Cardiologia"
				// yields "Cardiologia", and everything up to the end of the string is kept.
				ret = p.Ripetibile.substring(k+18);
				break;
			}
		}
		return ret;
	}
}
