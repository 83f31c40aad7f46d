/*
 * Holds the four text fields of one dua read from the assets. It also holds the row view inflated
 * for it, which MainPage compares against tapped buttons to find the dua's index.
 */
package duas.rabbana;

import android.view.View;

/**
 * Encapsulate metadata about a Dua
 */
public class Dua {
	private String dua, meaning, engDua, tafseer;
	/**
	 * Set by MainPage.getDuas after inflation and null until then.
	 */
	public View view;
	
	public Dua(String dua, String meaning, String engDua, String tafseer)
	{
		this.dua = dua;
		this.meaning = meaning;
		this.tafseer = tafseer;
		this.engDua = engDua;
	}

	public String getDua() {
		return dua;
	}

	public String getMeaning() {
		return meaning;
	}

	public String getTafseer() {
		return tafseer;
	}
	public String getEngDua() {
		return engDua;
	}
	
	@Override
	public String toString() {
		return "Dua [\ndua=" + dua + ", \nmeaning=" + meaning + ", \nengDua="
				+ engDua + ", \ntafseer=" + tafseer + "]";
	}

}
