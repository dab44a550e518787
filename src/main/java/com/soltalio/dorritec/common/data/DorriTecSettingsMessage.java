/*
 * A setting pair of position and value, parsed from or written as "PPP-VVVVV".
 */
package com.soltalio.dorritec.common.data;

public class DorriTecSettingsMessage {

	public static final String TAG = "DorriTecSettingMessage";


	private int stelle;
	private int wert;

	public DorriTecSettingsMessage(String text) {
		// The text needs three digits, one separator character at index 3, then only digits from
		// index 4 on, otherwise NumberFormatException is thrown.
		setStelle(Integer.parseInt(text.substring(0, 3)));
		setWert(Integer.parseInt(text.substring(4)));
	}

	public DorriTecSettingsMessage(int pos, int value) {
		stelle = pos;
		wert = value;
	}

	/**
	 * @return the stelle
	 */
	public int getStelle() {
		return stelle;
	}

	/**
	 * @param stelle
	 *            the stelle to set
	 */
	public void setStelle(int stelle) {
		this.stelle = stelle;
	}

	/**
	 * @return the wert
	 */
	public int getWert() {
		return wert;
	}

	/**
	 * @param wert
	 *            the wert to set
	 */
	public void setWert(int wert) {
		this.wert = wert;
	}
	
	public String getValueString(){
		
		// Position 7 and value 42 give "007-00042"; numbers wider than the field are written
		// without padding.
		String s = (stelle > 99) ? ""+stelle : (stelle > 9) ? "0"+stelle : "00"+stelle;
		
		return s+"-"+ ((wert > 9999) ? ""+wert : (wert > 999) ? "0"+wert : (wert > 99) ? "00"+wert : (wert > 9) ? "000"+wert : "0000"+wert);
		
	}

}
