/*
 * Measurement system enum; unit maps 0 to METRIC and 1 to IMPERIAL, and any other number falls
 * back to METRIC.
 */
package com.soltalio.dorritec.common.util;

public enum Unit {

	METRIC(0), IMPERIAL(1);

	private final int ordinal;

	public static Unit unit(int ordinal) {
		Unit unit;

		switch (ordinal) {
		case 0:
			unit = Unit.METRIC;
			break;
		case 1:
			unit = Unit.IMPERIAL;
			break;
		default:
			unit = Unit.METRIC;
			break;
		}

		return unit;
	}

	private Unit(int ordinal) {
		this.ordinal = ordinal;
	}
	
}
