package com.soltalio.dorritec.common.data;

import java.io.Serializable;
import java.util.Vector;

/**
 * Serializable only as long as each contained DorriTecSendMessage stays serializable.
 */
public class DorriTecSendMessages implements Serializable{
	private static final long serialVersionUID = 12145626894786L;
	public Vector<DorriTecSendMessage> messages;
	
	public DorriTecSendMessages() {
		messages = new Vector<DorriTecSendMessage>();
	}
}
