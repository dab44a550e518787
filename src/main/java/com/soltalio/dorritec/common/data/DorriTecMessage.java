/*
 * One decoded message: an identifier built as group * 100 + service, a replaceable string value,
 * and a flag that DorriTecMessageParser sets for frames starting with 'A'. Identifier 312 splits
 * into group 3 and service 12.
 */
package com.soltalio.dorritec.common.data;

public class DorriTecMessage {

	private final int identifier;
    private String value;
    private boolean requestedValue;

    public DorriTecMessage(int identifier, String value, boolean requestedValue) {
        this.identifier = identifier;
        this.value = value;
        this.requestedValue = requestedValue;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getGroup() {
        return identifier / 100;
    }

    public int getService() {
        return identifier % 100;
    }

    public String getValue() {
        return value;
    }

    public boolean isRequestedValue() {
        return requestedValue;
    }

    /**
     * @return [identifier] as integer (group * 100 + service).
     */
    public int getIdentifier() {
        return identifier;
    }

    @Override
    public String toString() {
        return "DorriTecMessage [identifier=" + identifier + ", value=" + value + ", requestedValue=" + requestedValue + "]";
    }

    public int getIntValue() {

        // Integer.MIN_VALUE is returned when value is not an integer, for example "12.5" or "abc".
        int intValue = Integer.MIN_VALUE;

        try {
            intValue = Integer.parseInt(value);

        } catch (NumberFormatException e) {

        }

        return intValue;
    }

    public double getDoubleValue() {
        // NaN is returned when parsing fails; test it with Double.isNaN, since NaN never equals
        // itself.
        double doubleValue = Double.NaN;
        try {
            doubleValue = Double.parseDouble(value);
        } catch (NumberFormatException ex) {
        }

        return doubleValue;
    }
}
