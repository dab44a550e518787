/*
 * Turns app actions into text frames of the form I-group-service|data|E, with group and service as
 * two digits, and hands them to abstract write or send methods that subclasses implement. Most
 * commands are fixed strings. The rest encode flags as 0/1 characters, clamp dim levels to 0 to
 * 100 as three digits, or map window states to single digits. cancelDeviceControl and
 * sendWithDelay post work to an Android Handler, so they need a calling thread with a Looper, and
 * their frames go out later on that thread.
 */
package com.dorritec.bluetooth;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.soltalio.dorritec.common.service.CommonHappyService;
import com.dorritec.activities.FFTActivity;

import java.util.TimerTask;

public abstract class AbstractHappyService extends CommonHappyService {
	private static final String TAG = "AbstractHappyService";

	public static final String BLUETOOTH_OFF ="Bluetooth is going to be turned off";


	enum OpenCloseCarRequest {
		LOCK_CAR, OPEN_DRIVERS_DOOR, OPEN_OTHER_DOORS, OPEN_TRUNK, CABRIO_OPEN_NYI, CABRIO_CLOSE_NYI, OPENCLOSE_ELECTRIC_ROOF , NYI, OPEN_ALL_DOORS
	}

	/**
	 * sendTesterMode sends the ordinal, so the order of these constants sets the digit on the
	 * wire: OFF is 0 and TESTER_RADIO_OFF is 5.
	 */
	public enum TesterMode {
		OFF, TESTER_HIGHSPEED, TESTER_LOWSPEED,TESTER_HIGHDSPEED_AND_LOWSPEED, TESTER_RADIO_ON, TESTER_RADIO_OFF
	}

	/**
	 * Internal OnchangeValueRequest are possible 0 - off --> no data gets
	 * forwarded 1 - once --> Change value get forwarded once 2 - everyChange -
	 * -> all Changevalues get forwarded, so if a CAN value changes it gets
	 * forwarded
	 */
	public enum OnChangeValuesRequest {
		OFF, ONCE, ALLWAYS
	}

    public void hornShort(){
		write("I-02-10|1-02|E");
	}

	public void closeConnectionSafe(){
		write("I-00-02|1|E");
	}

	public void cyclicDataOn() {
		write("I-01-00|1|E");
	}

	public void cyclicDataOff() {
		write("I-01-00|0|E");
	}

	/**
	 * change the pairing pin of bluetooth
	 * 
	 * @param pin
	 *            new pin, 1 to 12 characters
	 */
	public void changeBluetoothPairingPin(String pin) {
		// A null, empty or too long pin is dropped without sending anything or telling the caller.
		if (pin != null  && pin.length() >= 1 && pin.length() <= 12) {
			write("I-01-01|" + pin + "|E");
		}
	}

	public void changeBluetoothMode(boolean master) {
		if (master) {
			write("I-01-04|1|E");
		} else {
			write("I-01-04|0|E");
		}
	}

	/**
	 * This and the next four commands share group 01, service 02 and differ only in the data
	 * digit, 1 to 5 in order.
	 */
	public void startBootloader() {
		write("I-01-02|1|E");
	}

	public void resetBluetoothSettings() {
		write("I-01-02|2|E");
	}

	public void resetSA1() {
		write("I-01-02|3|E");
	}

	public void turnOff() {
		write("I-01-02|4|E");
	}

	public void resetBordComputer() {
		write("I-01-02|5|E");
	}



	/**
	 * If changevalue request is not OFF, DorriTec OBD module sends a message
	 * either only once, if one value changes, or it keeps sending it in a fixed
	 * intervall as long as data changes.
	 * 
	 * @param onChangeValuesRequest
	 *            OFF, ONCE, ALLWAYS
	 */
	public void changeOnChangeValueRequest(
			OnChangeValuesRequest onChangeValuesRequest) {
		// The ordinal is sent, so OFF, ONCE and ALLWAYS go out as 0, 1 and 2; reordering the enum
		// changes the request.
		write("I-01-03|" + onChangeValuesRequest.ordinal() + "|E");
	}

	/**
	 * change the bluetooth device name.
	 * 
	 * @param name
	 *            - new name for Dorritec, at most 20 characters
	 */
	public void changeDorriTecName(String name) {
		// Names that are null, empty or longer than 20 characters are dropped without notice.
		if (name != null && name.length() != 0 && name.length() <= 20) {
			write("I-01-05|" + name + "|E");
		}
	}

	public void sendTesterMode(TesterMode testerMode) {
		write("I-02-00|" + testerMode.ordinal() + "|E");
	}

	public void switchParkassistent() {
		write("I-02-11|1|E");
	}

	/**
	 * Data is "00" followed by six 0/1 flags: license plate, puddle, left cornering, right
	 * cornering, then left and right cornering again. For example, only corneringLightLeft true
	 * gives 00001010.
	 */
	public void alternativeLightRequest(boolean licensePlateLight,
			boolean puddleLight, boolean corneringLightLeft,
			boolean corneringLightRight) {
		String send = "00";
		if (licensePlateLight) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (puddleLight) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (corneringLightLeft) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (corneringLightRight) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (corneringLightLeft) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (corneringLightRight) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		write("I-02-09|" + send + "|E");
	}

	/**
	 * Builds the same eight characters from the fields of the request object.
	 */
	public void alternativeLightRequest(FFTActivity.RecordAudio.AlternativeLightRequest  alternativeLightRequest) {
		String send = "00";
		if (alternativeLightRequest.licensePlateLight) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (alternativeLightRequest.puddleLight) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (alternativeLightRequest.corneringLightLeft) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (alternativeLightRequest.corneringLightRight) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (alternativeLightRequest.corneringLightLeft) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (alternativeLightRequest.corneringLightRight) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		write("I-02-09|" + send + "|E");
	}
	

	
	/**
	 * Data is "04" followed by the left and right levels, each clamped to 0 to 100 and zero-padded
	 * to three digits; e.g. 50 and 150 give 04050100.
	 */
	public void dimmableConeringLight(int leftLight, int rightLight) {
		String send = "04";
		if (leftLight <= 0) {
			leftLight = 0;
		} else if (leftLight >= 100) {
			leftLight = 100;
		}
		if (rightLight <= 0) {
			rightLight = 0;
		} else if (rightLight >= 100) {
			rightLight = 100;
		}
		send = send.concat(String.format("%03d", leftLight));
		send = send.concat(String.format("%03d", rightLight));
		write("I-02-03|" + send + "|E");
	}
	
	public void lockCar(){
		write("I-02-04|01|E");
		// Queues the follow-up frame I-02-05|0-1|E, which goes out 150 ms later.
		cancelDeviceControl();

	}

	public void dimmableDayTimeRunningLigths(int leftLight, int rightLight) {
		// Same layout as dimmableConeringLight with prefix "02".
		String send = "02";
		if (leftLight <= 0) {
			leftLight = 0;
		} else if (leftLight >= 100) {
			leftLight = 100;
		}
		if (rightLight <= 0) {
			rightLight = 0;
		} else if (rightLight >= 100) {
			rightLight = 100;
		}
		send = send.concat(String.format("%03d", leftLight));
		send = send.concat(String.format("%03d", rightLight));
		write("I-02-03|" + send + "|E");
	}
	
	/**
	 * Same layout as dimmableConeringLight with prefix "01" (low beam): 100, 0 gives "01100000".
	 */
	public void dimmableLowbeam(int leftLight, int rightLight) {
		// Math.max(0, Math.min(100, x)) clamps like the if-chains above; e.g. -5 becomes 0 and 250
		// becomes 100.
		write("I-02-03|01" + String.format("%03d%03d", Math.max(0, Math.min(100, leftLight)),
				Math.max(0, Math.min(100, rightLight))) + "|E");
	}

	/**
	 * Same layout with prefix "03" (rear lights).
	 */
	public void dimmableRearLight(int leftLight, int rightLight) {
		write("I-02-03|03" + String.format("%03d%03d", Math.max(0, Math.min(100, leftLight)),
				Math.max(0, Math.min(100, rightLight))) + "|E");
	}

	/**
	 * Data is "00" plus ten flags, 12 characters in all, in this order: fog, low beam, high beam,
	 * front left turn, front right turn, centre high-mounted stop, rear fog, reverse, rear left
	 * turn, rear right turn.
	 */
	public void nonDimmableLightRequest(
			FFTActivity.RecordAudio.NonDimmableLightRequest request) {
		String send = "00";
		if (request.fogLights) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (request.lowbeam) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (request.highbeam) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (request.turnLightFrontLeft) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (request.turnLightFrontRight) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (request.centerHighMountStopLight) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (request.rearFogLight) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (request.reverseLight) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (request.turnLightBackLeft) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (request.turnLightBackRight) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		write("I-02-02|" + send + "|E");
	}

	/**
	 * Emits the same order as the object overload, which differs from the parameter order: the two
	 * rear turn lights are passed before the stop light but written last.
	 */
	public void nonDimmableLightRequest(
			boolean fogLights,
			boolean lowbeam, boolean highbeam,
			boolean turnLightFrontLeft, boolean turnLightFrontRight,
            boolean turnLightBackLeft, 	boolean turnLightBackRight,
			boolean centerHighMountStopLight, boolean rearFogLight,boolean reverseLight) {
		String send = "00";
		if (fogLights) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (lowbeam) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (highbeam) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (turnLightFrontLeft) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (turnLightFrontRight) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (centerHighMountStopLight) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (rearFogLight) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (reverseLight) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (turnLightBackLeft) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		if (turnLightBackRight) {
			send = send.concat("1");
		} else {
			send = send.concat("0");
		}
		write("I-02-02|" + send + "|E");
	}

	/**
	 * Sends the same frame as sendTesterMode with TESTER_HIGHSPEED (ordinal 1), and sendTesterAway
	 * matches OFF (ordinal 0).
	 */
	public void sendTesterPresent() {
		write("I-02-00|1|E");
	}

	public void sendTesterAway() {
		write("I-02-00|0|E");
	}

	public void openCarWithoutTrunkAndFuelCap() {
		write("I-02-04|09|E");
		cancelDeviceControl();
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper. The TimerTask is used only as a Runnable
	 * and is never scheduled on a Timer, and its frame goes out through send rather than write.
	 */
	public void cancelDeviceControl(){
		Handler h = new Handler();
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				send(2, 5, "0-1");
			}
		};
		h.postDelayed(task, 150);
	}

	public void openTrunk() {
		write("I-02-04|04|E");
	}

	/**
	 * Data is "01111" followed by one digit per window in argument order: 5 for 0 or below, 3 for
	 * 1, and 4 for anything above 1. For example, (1, 0, 2, 0) gives 011113545.
	 */
	public void windowRequest(int driverWindow, int frontPassengerWindow,
			int backDriver, int backPassengerWindow) {
		String send = "01111";
		if(driverWindow<=0){
			send = send.concat("5");
		}
		else if(driverWindow==1)
		{
			send = send.concat("3");
		}
		else{
		   send =send.concat("4");
		}
		
		if(frontPassengerWindow<=0){
			send = send.concat("5");
		}
		else if(frontPassengerWindow==1)
		{
			send = send.concat("3");
		}
		else{
		   send =send.concat("4");
		}
		
		if(backDriver<=0){
			send = send.concat("5");
		}
		else if(backDriver==1)
		{
			send = send.concat("3");
		}
		else{
		   send =send.concat("4");
		}
		
		if(backPassengerWindow <=0){
			send = send.concat("5");
		}
		else if(backPassengerWindow ==1)
		{
			send = send.concat("3");
		}
		else{
		   send =send.concat("4");
		}
		Log.d(TAG,send );
		write("I-02-06|" + send + "|E");
	}
	
	/**
	 * Same encoding as the four-argument overload; time is passed on to write(String, long).
	 */
	public void windowRequest(int driverWindow, int frontPassengerWindow,
			int backDriver, int backPassengerWindow, long time) {
		String send = "01111";
		if(driverWindow<=0){
			send = send.concat("5");
		}
		else if(driverWindow==1)
		{
			send = send.concat("3");
		}
		else{
		   send =send.concat("4");
		}
		
		if(frontPassengerWindow<=0){
			send = send.concat("5");
		}
		else if(frontPassengerWindow==1)
		{
			send = send.concat("3");
		}
		else{
		   send =send.concat("4");
		}
		
		if(backDriver<=0){
			send = send.concat("5");
		}
		else if(backDriver==1)
		{
			send = send.concat("3");
		}
		else{
		   send =send.concat("4");
		}
		
		if(backPassengerWindow <=0){
			send = send.concat("5");
		}
		else if(backPassengerWindow ==1)
		{
			send = send.concat("3");
		}
		else{
		   send =send.concat("4");
		}
		Log.d(TAG,send );
		write("I-02-06|" + send + "|E", time);
	}


	/**
	 * Sends a DPF job request with the given state code.
	 *
	 * @param stateCode request state
	 */
	public void dpf(int stateCode) {
		// stateCode is appended in decimal with no padding; e.g. 3 gives I-06-00|7E0-3|E.
		String send = "7E0-";
		send = send.concat(String.valueOf(stateCode));
		write("I-06-00|" + send + "|E");
	}
	
	public void send(DorriTecSendMessage dorriTecSendMessage){
		send(dorriTecSendMessage.getMessage());
	}
	
	/**
	 * Values under 10 get a leading zero, so 2 and 5 give I-02-05. Values of 100 or more give
	 * three digits, and a negative value also gets the zero, e.g. -1 gives 0-1. Returns whatever
	 * send(String) reports.
	 */
	public boolean send(int group, int service, String data){
		String send = "I-";
		if (group < 10) {
			send = send.concat("0" + group);
		} else {
			send = send.concat(String.valueOf(group));
		}
		send = send.concat("-");
		if (service < 10) {
			send = send.concat("0" + service);
		} else {
			send = send.concat(String.valueOf(service));
		}
		send = send.concat("|" + data);
		send = send.concat("|E");
		return send(send );
	}

	/**
	 * Builds the same frame as send(int, int, String), but only once the delay has passed, on the
	 * caller's Looper thread. It returns true at once, and the transport result is dropped.
	 */
	public boolean sendWithDelay(final int group, final int service, final String data, long delay){
		Handler h = new Handler();
		h.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						String send = "I-";
						if (group < 10) {
							send = send.concat("0" + group);
						} else {
							send = send.concat(String.valueOf(group));
						}
						send = send.concat("-");
						if (service < 10) {
							send = send.concat("0" + service);
						} else {
							send = send.concat(String.valueOf(service));
						}
						send = send.concat("|" + data);
						send = send.concat("|E");
						send(send.getBytes());
					}
				}, delay
		);
		return true;
	}

	@Override
	public boolean send(String message){
       	// getBytes uses the platform default charset, which on Android is UTF-8.
       	return send(message.getBytes());
	}

	/**
	 * Subclasses supply the transport. Most commands above go through write, while send(int, int,
	 * String), sendWithDelay and cancelDeviceControl end in send(byte[]).
	 */
	abstract public void write(String message);
	abstract public void write(String message, long time);
	abstract public boolean send(byte message[]);
	@Override
	abstract public IBinder onBind(Intent arg0);
	
}
