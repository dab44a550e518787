/*
 * Holds one module row of a fault list, keyed like DorriTecCarError by (highSpeed ? 100 : 200) +
 * pos, with its faults gathered in errors. A row is built from a status line, from a key, or as a
 * title row with pos 0 for one side.
 */
package com.soltalio.dorritec.common.data;

import java.util.Vector;

public class DorriTecErrorModulData {

	private boolean title;
	private int pos;
	private boolean isReachable;
	public boolean highSpeed;
	public boolean ausgelesen;
	public Vector<DorriTecCarError> errors;
	private boolean isEND;
	/** true if list is expanded */
	public boolean expanded;

	public DorriTecErrorModulData(String text) {
		errors = new Vector<DorriTecCarError>();
		try {
			highSpeed = text.charAt(0) == 'H';
			pos = Integer.parseInt((text.substring(3, 5)));
			// Text shorter than seven characters or with non-digits at 3 and 4 throws and lands in
			// the catch below.
			isReachable = text.charAt(6) == '1';
			isEND = false;

		} catch (Exception e) {
			// A failed parse marks the row unreachable and sets isEND only if the text holds both
			// "LS" and "END".
			isReachable = false;
			isEND = text.contains("LS") && text.contains("END") ? true : false;
		}
	}

	public DorriTecErrorModulData(int key) {
		errors = new Vector<DorriTecCarError>();

		// Key 107 gives pos 7 with highSpeed true; key 200 gives a title row with highSpeed false.
		pos = key % 100;
		if (pos == 0)
			title = true;

		// Only keys from 100 to 199 count as high speed.
		highSpeed = (key / 100 == 1);

		isReachable = true;
	}

	public DorriTecErrorModulData(boolean highspeed) {
		errors = new Vector<DorriTecCarError>();
		pos = 0;
		highSpeed = highspeed;
		title = true;
	}

	public boolean isTitle() {
		return title;
	}

	public int getKey() {
		return (highSpeed ? 100 : 200) + pos;
	}

	public boolean isReachable() {
		return isReachable;
	}

	public int getPos() {
		return pos;
	}

	public boolean isEND() {
		return isEND;
	}

}
