package com.soltalio.dorritec.common.service;

import android.app.Service;
import android.os.Binder;

import com.soltalio.dorritec.common.activities.CallbackActivity;
import com.soltalio.dorritec.common.data.DorriTecMessage;

public abstract class CommonHappyService extends Service {

	/**
	 * Hands bound clients the service instance itself.
	 */
	public class HappyBinder extends Binder {
		public CommonHappyService getService() {
			return CommonHappyService.this;
		} 
	}

	/**
	 * Action that indicates a change in connection status.
	 */
	public static final String CONNECTION_STATE_CHANGE = "HAPPY_CONNECTION_STATE_CHANGE";

    public abstract void registerCallback(CallbackActivity callback);
    public abstract void unregisterCallback(CallbackActivity callback);

	/**
	 * The identifier is group * 100 + service, as in DorriTecMessage.getIdentifier.
	 */
	public abstract String getValue(int identifier);

	public abstract void connect(String adresse);

	public abstract boolean send(String nachricht);

	public abstract String getDorriTecAdapterMacAdresse();

	public abstract void write(byte[] wert);

	public abstract boolean isConnected();

    /**
     * DorriTecMessageParser calls this once for every complete message it decodes.
     */
    public abstract void add(DorriTecMessage msg);

	public abstract void unpairDevice();

}
