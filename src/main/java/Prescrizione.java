/**
 * Holds one prescription line, for either a drug or an exam, loaded by FromString from a
 * serialized list whose positions map to the public fields. The other methods derive values from
 * the loaded text: a substitution reason code from the prescription note, the note combined with
 * the dosage, and numbers pulled out of the Ripetibile text after " per " or " max ". They read
 * fields that FromString fills, so FromString must run first, or the fields must be set by hand.
 * Otherwise NotaPrescrizione, Ripetibile or CodiceEsenzione are null and the string calls fail.
 */
public class Prescrizione {

    public String IDRif;
    public int Tipo;
    public int Qt;
    public String Descrizione;
    public Double Prezzo;
    public String NotaPrescrizione;
    // esame
    public int Ordine;
    public String Classe;
	// farmaco
    public String NotaAifa;
    public String Posologia;
    public Double QtPosologia;
    public String CodiceATC;
    public String TipoFarmaco;
    public String Ripetibile;
    public Boolean NonSostituibile;
	// esami
    public String CodiceBranca;
    public String CodicePrescrizione;
    public String CodiceDMR;
    public String GruppoEquivalenza;
    public Boolean LockDescrizione;
    public String Tag;
    public String OscuramentoClinico;
    public String CodicePacchetto;
    public String FattoreRischio;
    public String TipoAccesso;
    public String PrefissoStampaDiagnosi;
    public String CodiceNota;
    public String CodiceReferto;
    public String TipoAmbulatorio;
    public String DescrizioneInLingua;
    public String NPPT;
    public String TipoRicettaFarmaco;
    public String IDDiagnosi;
    public String Diagnosi;
    public String ICD9;
    public Boolean StampaDiagnosi;
    public String CodiceEsenzione;
    public String Stupefacente;
    public String DescrizioneGruppoEquivalenza;
    public String DataFollowUp;
    public String QtSedute;    
    
    
    
    /**
     * Each field is read from a fixed position. Positions 4 and 32 are skipped. Numeric and flag
     * fields pass through Valore, ValoreDouble and ValoreBool. The method always returns true,
     * whatever the input.
     */
    public Boolean FromString(String txt)
    {
    	CKArray ck = new CKArray();

    	ck.AppendSerialized(txt);
    	
		IDRif = ck.GetString(0);
		Tipo = ck.Valore(ck.GetString(1));
		Qt = ck.Valore(ck.GetString(2));
		Descrizione = ck.GetString(3);
		Prezzo = ck.ValoreDouble(ck.GetString(5));
		NotaPrescrizione = ck.GetString(6);
		Ordine = ck.Valore(ck.GetString(7));
		Classe = ck.GetString(8);
		NotaAifa = ck.GetString(9);
		// NotaAifa lo passo a 3 cifre
		if (!NotaAifa.equals("")) {
			// The result is always the last three characters of "000" plus the note. For example,
			// "1" becomes "0001".substring(1), which is "001", "75" becomes "075", and "1234"
			// becomes "234".
			NotaAifa = ("000"+NotaAifa).substring(NotaAifa.length());
		}
		Posologia = ck.GetString(10);
		QtPosologia = ck.ValoreDouble(ck.GetString(11));
		CodiceATC = ck.GetString(12);
		TipoFarmaco = ck.GetString(13);
		Ripetibile = ck.GetString(14);
		NonSostituibile = ck.ValoreBool(ck.GetString(15));
		CodiceBranca = ck.GetString(16);
		CodicePrescrizione = ck.GetString(17);
		CodiceDMR = ck.GetString(18);
		GruppoEquivalenza = ck.GetString(19);
		LockDescrizione = ck.ValoreBool(ck.GetString(20));
		Tag = ck.GetString(21);
		OscuramentoClinico = ck.GetString(22);
		CodicePacchetto = ck.GetString(23);
		// Position 24 gives the code only when position 17 leaves it empty.
		if (CodicePrescrizione.equals("")) CodicePrescrizione = ck.GetString(24);
		FattoreRischio = ck.GetString(25);
		TipoAccesso = ck.GetString(26);
		PrefissoStampaDiagnosi = ck.GetString(27);
		CodiceNota = ck.GetString(28);
		CodiceReferto = ck.GetString(29);
		TipoAmbulatorio = ck.GetString(30);
		DescrizioneInLingua = ck.GetString(31);
		NPPT = ck.GetString(33);
		TipoRicettaFarmaco = ck.GetString(34);
        IDDiagnosi = ck.GetString(35);
        Diagnosi = ck.GetString(36);
        ICD9 = ck.GetString(37);
        StampaDiagnosi = ck.ValoreBool(ck.GetString(38));
        CodiceEsenzione =ck.GetString(39);
        Stupefacente = ck.GetString(40);
        DescrizioneGruppoEquivalenza = ck.GetString(41);
        DataFollowUp = ck.GetString(42);
        QtSedute = ck.GetString(43);
		ck = null;

    	return true;
    }
    
    
    public String CodiceNonSost() 
    {
    	// Returns "" unless the lowercased note contains "non sost". Each later match overwrites
    	// an earlier one, so the checks run from lowest to highest priority. For example, a note
    	// with both "intolleranza" and "terapia complessa" gives "3".
    	String ret = "";
    	
    	if (NotaPrescrizione.toLowerCase().contains("non sost"))
    	{
    		if (NotaPrescrizione.toLowerCase().contains("ipersensibilità")) ret="1";
    		if (NotaPrescrizione.toLowerCase().contains("intolleranza")) ret="1";
    		if (NotaPrescrizione.toLowerCase().contains("interazione")) ret="1";
    		if (NotaPrescrizione.toLowerCase().contains("controindicazione")) ret="1";
    		if (NotaPrescrizione.toLowerCase().contains("obiettive diff")) ret="2";
    		if (NotaPrescrizione.toLowerCase().contains("terapia complessa")) ret="3";
    		if (NotaPrescrizione.toLowerCase().contains("problematiche assistenziali")) ret="3";
    		if (NotaPrescrizione.toLowerCase().contains("art. 15, comma 11-bis")) ret="4";    		
    	}
    	
    	return ret;
    }
    
    
    public String MotivazNoteFarmaci() 
    {
    	// Returns the note unchanged, possibly null, when Posologia is null or empty. Otherwise
    	// the dosage is appended. For example, the note "x" with dosage "1 cp" gives "x; Pos: 1
    	// cp", and an empty note gives "Pos: 1 cp".
    	String ret = NotaPrescrizione;
    	
    	if (Posologia!=null && !Posologia.isEmpty())
    	{
	    	if (ret!=null && !ret.isEmpty())
	    		ret += "; Pos: "+Posologia;
	    	else
	    		ret = "Pos: "+Posologia;    		    		
    	}
    	
    	return ret;
    }
    
    
    public String NumRipetibilita() 
    {
    	String ret = "";
    	String rip = "";
    	int p = 0;
    	
    	// The search runs on the lowercased text but the substring is taken from the original. If
    	// " per " is absent, the result is "".
    	p = Ripetibile.toLowerCase().indexOf(" per ");
    	if (p>=0)
    	{
    		// Appending a space guarantees that indexOf finds one, so the substring never fails.
    		// For example, "ripetibile per 3 volte" gives "3 volte " and then "3". If the text
    		// ends right after " per ", the result is "".
    		rip = Ripetibile.substring(p+5) + " ";
    		p = rip.indexOf(" ");
    		ret = rip.substring(0, p);    		
    	}

    	return ret;
    }
    
    
    public String ValiditaFarm() 
    {
    	String ret = "";
    	String rip = "";
    	int p = 0;
    	
    	// Same extraction as NumRipetibilita, keyed on " max ". For example, "... max 30 giorni"
    	// gives "30".
    	p = Ripetibile.toLowerCase().indexOf(" max ");
    	if (p>=0)
    	{
    		rip = Ripetibile.substring(p+5) + " ";
    		p = rip.indexOf(" ");
    		ret = rip.substring(0, p);    		
    	}

    	return ret;
    }    
    
    
    public boolean TDL() 
    {
		boolean ret = false;
		
		// The match is case-sensitive, so "tdl" in lower case does not count.
		if (NotaPrescrizione.contains("TDL") || CodiceEsenzione.contains("TDL")) ret=true;
		
		return ret;
	}
    
}
