/*
 * Turns one fixed-length record into either a fault entry or a plain value. An 18-character record
 * is a fault: its first character, two-digit position and last character set the flags, and the
 * seven-character code it carries gets its first character expanded to a two-character prefix. A
 * 9-character record is kept as the value with error false. Any other length leaves success false
 * and value null.
 */
package com.soltalio.dorritec.common.data;

public class DorriTecCarError {

	public boolean highspeed;
	private boolean error;
	private boolean activ;
	private boolean success;
	private int pos;
	private String value;

	public DorriTecCarError(String nachricht) {

		// Only these two lengths are parsed, so success tells the caller whether value was set.
		if (nachricht.length() == 18 || nachricht.length() == 9) {
			value = renameError(nachricht);
			success = true;
		}
	}

	private String renameError(String val) {
		String code;

		if (val.length() == 18) {
			this.error = true;
			highspeed = val.charAt(0) == 'H';
			// Characters 3 and 4 must be digits, otherwise NumberFormatException leaves the
			// constructor.
			pos = Integer.parseInt(val.substring(3, 5));
			activ = val.charAt(val.length() - 1) == '1';
			// For an 18-character record this is substring(9, 16), the seven characters before the
			// last two.
			code = val.substring(9, val.length() - 2);
			code = getRightFomart(code.charAt(0))
					+ code.substring(1, code.length());
		} else {
			this.error = false;
			code = val;
		}

		return code;
	}

	public int getKey() {
		// highspeed with pos 7 gives 107, otherwise 207, the same scheme
		// DorriTecErrorModulData.getKey uses.
		return (highspeed ? 100 : 200) + pos;
	}

	public String getValue() {
		return value;
	}

	public boolean isError() {
		return error;
	}

	public boolean isActiv() {
		return activ;
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * Uppercase hex digits map in groups of four: '0'-'3' to P0-P3, '4'-'7' to C0-C3, '8'-'B' to
	 * B0-B3 and 'C'-'F' to U0-U3; any other character, lowercase included, is returned unchanged.
	 */
	private String getRightFomart(char fehler) {
		String value;
		switch (fehler) {
		case '0':
			value = "P0";
			break;
		case '1':
			value = "P1";
			break;
		case '2':
			value = "P2";
			break;
		case '3':
			value = "P3";
			break;
			
		case '4':
			value = "C0";
			break;
		case '5':
			value = "C1";
			break;
		case '6':
			value = "C2";
			break;
		case '7':
			value = "C3";
			break;
			
		case '8':
			value = "B0";
			break;
		case '9':
			value = "B1";
			break;
		case 'A':
			value = "B2";
			break;
		case 'B':
			value = "B3";
			break;
	
		case 'C':
			value = "U0";
			break;
		case 'D':
			value = "U1";
			break;
		case 'E':
			value = "U2";
			break;
		case 'F':
			value = "U3";
			break;

		default:
			value = ""+fehler;
			break;
		}
		return value;
	}

}
