package tmc.taxiid.client;

import tmc.taxiid.client.data.Lang;

/**
 * Voor items in de (pop-up)lijsten zoals taal en aantal personen. Title wordt aangesproken voor de getoonde string, langfile_code bevat de naam van de string voor de langfile.
 */
public class ListKeuze {
	public String title;
	
	public String code;
	public String langfile_code;
	/** Tekst voor een infodialog */
	public String info;

	public ListKeuze(final Lang lang) {
		title = lang.description;
		code = lang.code;
		this.langfile_code = title;
	}

	public ListKeuze(TaxiClientApplication app, final int  bestel_scherm_personen) {
		langfile_code = "scherm_bestel_personen_" + bestel_scherm_personen;
		title = app.getString(langfile_code);
		code = Integer.toString(bestel_scherm_personen);
	}
	/**
	 * @param s naam van de string in de langfile; het laatste deel na '_' wordt de code
	 */
	public ListKeuze(TaxiClientApplication app, final String s) {
		langfile_code = s;
		title = app.getString(langfile_code);
		info = app.getString(langfile_code + "_info");
		String[] lijst = s.split("_");
		code = lijst[lijst.length-1];
	}
}
