/*
 * Holds light selections as a boolean array and converts between that array and 16-bit values sent
 * as five-digit strings. The add methods unpack a received value into wttcArray, while the get
 * methods pack the array passed to them and never read the object's own fields.
 */
package com.dorritec.settings;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class SettingsHlsObject implements Serializable{
	
	public SettingsHlsObject() {
		// Indexes 0–10 are filled by addChosenLights; the posRight and posLeft positions given to
		// the dimmable methods must be below 17.
		wttcArray = new boolean[17];
	}

	private static final long serialVersionUID = -5764609057446449118L;
	public static final String TAG = "SettingsHlsObject";
	boolean[] wttcArray;
	boolean wttcEnabled;
	int wttcSeconds;	
	
	public void addChosenLights(int value) {
		String binary = Integer.toBinaryString(value);
		// Left-pads to 16 digits so that index 0 is bit 15. For example, 1 becomes fifteen zeros
		// then a 1, which sets no flag, because only the top 11 bits are read.
		while (binary.length() < 16) {
			binary = "0" + binary;
		}
		for (int i = 0; i < 11; i++) {
			wttcArray[i] = (binary.charAt(i) == '1' ? true : false);
		}
	}
	public void addDimmableLights(int value, int posRight, int posLeft) {
		String binary = Integer.toBinaryString(value);
		while (binary.length() < 16) {
			binary = "0" + binary;
		}
		String highByte = binary.substring(0, binary.length() / 2);
		String lowByte = binary.substring(binary.length() / 2);
		// Any set bit in the high byte marks posRight and any in the low byte marks posLeft, so
		// 0x0100 sets only posRight.
		wttcArray[posRight] = (highByte.contains("1") ? true : false);
		wttcArray[posLeft] = (lowByte.contains("1") ? true : false);
	}
	
	public void addWttcSeconds(int value) {
		// Integer division: 20 gives 2, and values under 7 give 0.
		wttcSeconds = value / 7;
	}
	public String getChosenLights(boolean[] values) {
		// Bits 11–15 stay 0, so the result is a multiple of 32. With only flag 0 set the bits are
		// 1000000000000000, which is 32768 and formats as "32768".
		boolean tempValues[] = new boolean[16];
		for (int i = 0; i < 11; i++) {
			tempValues[i] = values[i];
		}
		String tempStringValue = new String();
		for (int i = 0; i < tempValues.length; i++) {
			tempStringValue = tempStringValue.concat(tempValues[i] ? "1" : "0");
		}
		int tempIntValue = Integer.parseInt(tempStringValue, 2);
		return String.format(Locale.US, "%05d", tempIntValue);
	}
	public String getDimmableLight(boolean[] values,int posRight, int posLeft) {
		String tempStringValue = new String();
		if (values[posRight]) {
			tempStringValue = tempStringValue.concat("11111111");
		} else {
			tempStringValue = tempStringValue.concat("00000000");
		}
		if (values[posLeft]) {
			tempStringValue = tempStringValue.concat("11111111");
		} else {
			tempStringValue = tempStringValue.concat("00000000");
		}
		// Both flags set gives 65535, formatted as "65535"; only posLeft set gives 255, formatted
		// as "00255".
		int tempIntValue = Integer.parseInt(tempStringValue, 2);
		return String.format(Locale.US, "%05d", tempIntValue);
	}
}
