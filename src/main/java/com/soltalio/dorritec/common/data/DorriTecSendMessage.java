/*
 * Outgoing command that frames group, service and value as text and reports the same group * 100 +
 * service identifier that DorriTecMessage uses.
 */
package com.soltalio.dorritec.common.data;

import java.io.Serializable;

public class DorriTecSendMessage implements Serializable {

	private static final long serialVersionUID = -4539098462039272090L;
	final int group;
	// [service]-ID als int value
	int service;

	final String value;

	public DorriTecSendMessage(int group, int service, String value) {
		this.group = group;
		this.service = service;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getMessage() {
	    // Group 3, service 5 and value "1" give "I-03-05|1|E"; only numbers below 10 get a leading
	    // zero.
	    return "I-" + (group < 10 ? "0" + group : group) + "-" + (service < 10 ? "0" + service : service) + "|" + value + "|E";
	}

	public int getIdentifier(){
		return group * 100 + service;
	}
}
