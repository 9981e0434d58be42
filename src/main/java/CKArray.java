/*
 * Holds a comma-separated list of Base64 entries and converts text values into booleans, numbers
 * and dd/MM/yyyy dates.
 */
import java.util.Base64;

public class CKArray {

	private String Memo[];
	
	public void AppendSerialized(String txt) {
		Memo = txt.split(",");
	}
	
	public String GetString(int index) {
		String ret = "";
		try {
			// A null or short array, a bad index or undecodable data all yield "", because every
			// exception is swallowed here.
			byte[] decoded = Base64.getMimeDecoder().decode(Memo[index]);
			ret = new String(decoded, "UTF-8");
		} catch (Exception e) {
		}
		return ret;
	}
	
	public Boolean ValoreBool(String txt) {
		Boolean v = false;
		if(txt.equals("1")) v = true;
		return v;
	}
	
	public int Valore(String txt) {
		return Integer.parseInt(txt);
	}

	public Double ValoreDouble(String txt) {
		return Double.parseDouble(txt.replace(",", "."));
	}
	
	public String ValoreData(String txt){
		String ret = "";
		if(!txt.equals("")) {
			// Reads yyyymmdd, so "20240315" becomes "15/03/2024". Non-empty input shorter than 8
			// characters gives "".
			if(txt.length() >= 8) 
				ret = txt.substring(6, 8) + "/" + txt.substring(4, 6) + "/" + txt.substring(0, 4); 
		}
		return ret;
	}
	
	public String ValoreDataOra(String txt){
		String ret = "";
		if(!txt.equals("")) {
			if(txt.length() >= 14) 
				ret = txt.substring(6, 8) + "/" + txt.substring(4, 6) + "/" + txt.substring(0, 4) + " " + txt.substring(8, 10) + ":" + txt.substring(10, 12) + ":" + txt.substring(12, 14);
			else
				ret = ValoreData(txt);
		}
		return ret;
	}
}
