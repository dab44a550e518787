package com.dorritec.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.format.DateUtils;
import android.util.SparseArray;

import com.soltalio.dorritec.common.activities.CallbackActivity;
import com.soltalio.dorritec.common.data.DorriTecMessage;
import com.soltalio.dorritec.common.service.CommonHappyService;
import com.soltalio.dorritec.common.util.Unit;
import com.dorritec.DorriTec;
import com.dorritec.HappyPreferences;
import com.dorritec.Help;
import com.dorritec.R;
import com.dorritec.activities.ParkAssistant;
import com.dorritec.database.Track;
import com.dorritec.database.TrackDataBaseHandler;
import com.dorritec.database.TrackLoggerDataBaseHandler;
import com.dorritec.fun.HappyRecognitionListener;

import java.util.List;
import java.util.Vector;

public class HappyService extends AbstractHappyService {

	public static final String CONNECT = "CONNECT";
	public static final String DISCONNECT = "DISCONNECT";
	public static final String TAG = "HappyService";

	public FIRMWARE firmware;
	public String firmwareValue;

	public enum FIRMWARE {
		GA, DELTA
	}

	public boolean isValid = false;

	private boolean engineRunning;

	private boolean trackStartet;
	private boolean trackSaved;

	private double maxFuelCapacity;

	private SparseArray<String> values = new SparseArray<String>();
	private SparseArray<Double> maxValues = new SparseArray<Double>();
	private long startTime;
	private double startDistance = Double.NaN;
	private double fuelComplete;
	private double oldFuel;
	private double odometer = 0;
	private long drivingTime;
	private double actTrack;
	private long actStartTime;
	private boolean usUnits;
	private double engineSpeed;
	private double engineTorque;
	private double currConsumptionRate;
	private boolean parkAssi;
	private boolean parkAssiFront;
	private boolean parkAssiBack;
	private boolean parkAssiForceClose;

	private boolean loggerStartet;
	TrackLoggerDataBaseHandler logger;

	private boolean speechRecognionEnabled;
	private SpeechRecognizer recognizer;
	private boolean carButtonEnabledListen;

	private HappyBinder happyBinder = new HappyBinder();

	public class HappyBinder extends CommonHappyService.HappyBinder {

		public HappyService getService() {
			return HappyService.this;
		}
	}

	private BluetoothService mBluetoothService;

	private Vector<CallbackActivity> callbacks = new Vector<CallbackActivity>();

	public HappyService() {
		super();
		mBluetoothService = new BluetoothService(this);

	}

	@Override
	public boolean isConnected() {
		return mBluetoothService.getState() == BluetoothService.STATE_CONNECTED;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {

				if (action.equals(CONNECT)
						&& mBluetoothService.getState() == BluetoothService.STATE_NONE) {
					BluetoothDevice bluetoothDevice = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					mBluetoothService.connect(bluetoothDevice);
				}

				if (action.equals(DISCONNECT)) {
					disconnect();
				}

				if (action.equals(BLUETOOTH_OFF)) {
					disconnect();
					stopForeground(true);
				}

			}

		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		saveTrack();
		disableSpeechRecognition();
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Help.context = getApplicationContext();

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (Help.getPref().getBoolean(
					getString(R.string.setting_speech_recognition), false)) {
				prepareSpeechRecognition();

			}
		}
	}

	public void disableSpeechRecognition() {
		speechRecognionEnabled = false;
		if (recognizer != null) {
			recognizer.stopListening();
			recognizer.destroy();
		}
		recognizer = null;
	}

	public void prepareSpeechRecognition() {
		disableSpeechRecognition();
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {

			recognizer = SpeechRecognizer
					.createSpeechRecognizer(getApplicationContext());
			recognizer.setRecognitionListener(new HappyRecognitionListener(
					this));
			speechRecognionEnabled = true;

		}

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return happyBinder;
	}

	public synchronized void disconnect() {
		saveTrack();
		if (mBluetoothService != null) {
			mBluetoothService.disconnect();
			mBluetoothService = null;
			mBluetoothService = new BluetoothService(this);
		}
	}

	public synchronized void write(byte[] data) {
		mBluetoothService.write(data);
	}

	public synchronized void write(byte[] data, long delay) {
		mBluetoothService.write(data, delay);
	}

	@Override
	public synchronized void write(String data) {
		mBluetoothService.write(data.getBytes());

	}

	@Override
	public synchronized void write(String data, long delay) {
		mBluetoothService.write(data.getBytes(), delay);

	}

	@Override
	public synchronized void add(DorriTecMessage value) {
		usUnits = HappyPreferences.getUnit(this) == Unit.IMPERIAL ? true : false;
		isValid = true;

		if (value.isRequestedValue()) {
			try {
				for (CallbackActivity cb : callbacks) {
					cb.receiveRequested(value.getIdentifier(), value.getValue());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			switch (value.getIdentifier()) {
				case 305:
					if (value.getValue().toUpperCase().contains("GA")
							|| value.getValue().toUpperCase().startsWith("GA")) {
						firmware = FIRMWARE.GA;
					} else {
						firmware = FIRMWARE.DELTA;
					}
					firmwareValue = value.getValue();
					break;
			}
		} else {

			try {
				for (CallbackActivity cb : callbacks) {
					cb.receive(value.getIdentifier(), value.getValue());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (loggerStartet) {
				logger.addRow(value.getIdentifier(), value.getValue());
			}

			switch (value.getIdentifier()) {
				case 306:
					double actSpeed = value.getDoubleValue();
					checkMaxValue(value.getIdentifier(), actSpeed);
					int ps;
					if (usUnits) {
						// HP = (Torque x Speed) / 5252 do not edit!
						ps = (int) ((engineSpeed * engineTorque) / 5252);
					} else {
						// KW = (speed * torque) * 0.00014241886674426496
						ps = (int) ((engineSpeed * engineTorque) * 0.00014241886674426496);
					}
					add(new DorriTecMessage(260, String.valueOf(ps), false));
					checkMaxValue(260, ps);
					double act;
					if (actSpeed <= 2) {
						act = currConsumptionRate;
						if (actStartTime > 0) {
							drivingTime += System.currentTimeMillis() - actStartTime;
							actStartTime = 0;
						}
						if (usUnits) {
							act = act * 0.264172052;
						}

					} else {
						if (actStartTime == 0) {
							actStartTime = System.currentTimeMillis();
						}
						if (usUnits) {
							// speed read as mph, need to convert
							actSpeed = actSpeed * 1.609;
							act = currConsumptionRate / actSpeed * 100;
							// l/100km to mpg = 235 / actconsum
							act = 235 / act;

						} else {
							// speed read as kph, so calculate per 100km
							act = currConsumptionRate / actSpeed * 100;
						}
					}
					if (act > 300) {
						add(new DorriTecMessage(262, getResources().getString(R.string.track_info_infinity), false));
					} else {
						add(new DorriTecMessage(262, String.valueOf(act), false));
					}
					break;

				case 226:
					double fuelRollingCount = value.getDoubleValue();
					if (!trackStartet && engineRunning && odometer > 0) {
						startTrackAndLogger(fuelRollingCount);
					} else if (trackStartet) {
						calculateTrackValues(fuelRollingCount);
					}

					break;

				case 105:
					currConsumptionRate = value.getDoubleValue();
					break;

				case 200:
					engineSpeed = value.getDoubleValue();
					checkMaxValue(value.getIdentifier(), engineSpeed);
					break;

				case 210:
					engineTorque = value.getDoubleValue();
					checkMaxValue(value.getIdentifier(), engineTorque);
					break;

				case 100:
					odometer = value.getDoubleValue();
					Help.getPref().edit()
							.putString(getString(R.string.happy_pref_odometer), value.getValue()).commit();
					break;

				case 111:
					double engTemp = value.getDoubleValue();
					checkMaxValue(value.getIdentifier(), engTemp);
					break;

				case 21:
					if (trackStartet) {
						if (value.getIntValue() == 0) {
							saveTrack();
						}
					}

					break;
				case 1:

					if (value.getIntValue() > 0) {
						engineRunning = true;
					}
					if (value.getIntValue() == 0) {
						engineRunning = false;
					}
					break;

				case 202:
					double turbochargerTemp = value.getDoubleValue();
					checkMaxValue(value.getIdentifier(), turbochargerTemp);
					break;

				case 41:

					Help.getPref()
							.edit()
							.putString(getString(R.string.happy_pref_vinPartTwo),
									value.getValue()).commit();
					break;

				case 42:

					Help.getPref()
							.edit()
							.putString(getString(R.string.happy_pref_vinPartOne),
									value.getValue()).commit();
					break;

				case 101:
					Help.getPref()
							.edit()
							.putString(getString(R.string.happy_pref_voltage),
									value.getValue()).commit();
					break;

				case 151:
					Help.getPref().edit()
							.putString(getString(R.string.happy_pref_soc),
									value.getValue()).commit();
					break;

				case 38:
					maxFuelCapacity = value.getDoubleValue();
					break;

				case 113:

					double actFuelPerc = value.getDoubleValue() / 100;
					try {
						double actFuelLiter = actFuelPerc * maxFuelCapacity;
						add(new DorriTecMessage(263, String.valueOf(actFuelLiter), false));
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;

				case 50:
					if (speechRecognionEnabled
							&& Help.getPref()
									.getBoolean(
											getString(R.string.setting_speech_recognition_accept_call_button),
											false)) {

						if (value.getValue().equals("00-06")) {
							enableVoiceRecognitionFromCar();

						}

					}

					break;

				case 251:
					parkFront(value.getValue());
					break;

				case 252:
					parkBack(value.getValue());
					break;
				case 104:
					int gear = 13;

					try {
						gear = Integer.parseInt(value.getValue());
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					switch (gear) {
					case 13:
						value.setValue("N");
						break;
					case 14:
						value.setValue("R");
						break;
					default:
						value.setValue(String.valueOf(gear));
					}
					break;

			}
			values.put(value.getIdentifier(), value.getValue());

		}
	}

	private void calculateTrackValues(double fuelRollingCount) {

		double differenceFuel;
		if (oldFuel > fuelRollingCount) {
			differenceFuel = fuelRollingCount;
		} else if (oldFuel < fuelRollingCount) {
			differenceFuel = fuelRollingCount - oldFuel;
		} else {
			differenceFuel = 0;
		}

		if (usUnits) {
			differenceFuel = differenceFuel * (8.061891235351562E-6);
		} else {
			differenceFuel = differenceFuel * (3.0517578125E-5);
		}
		fuelComplete += differenceFuel;
		oldFuel = fuelRollingCount;

		add(new DorriTecMessage(291, String.valueOf(fuelComplete), false));

		if (odometer > startDistance) {
			actTrack = odometer - startDistance;
			add(new DorriTecMessage(273, String.valueOf(actTrack), false));

			double averageFuelComsumtion;
			if (usUnits) {
				averageFuelComsumtion = actTrack / fuelComplete;
			} else {
				averageFuelComsumtion = (100.0 / actTrack) * fuelComplete;
			}
			add(new DorriTecMessage(292, String.valueOf(averageFuelComsumtion), false));
		}
		String trackTime = DateUtils.formatElapsedTime((System.currentTimeMillis() - startTime) / 1000);
		add(new DorriTecMessage(271, trackTime, false));

	}

	private void parkFront(String value) {

		if (HappyPreferences.isParkAssistantEnabled(this)) {
			if (value.charAt(0) == '1') {
				parkAssiFront = true;
				startParkAssistantActivity();
			} else {
				parkAssiFront = false;
				if (!parkAssiBack) {
					parkAssiForceClose = false;
				}
			}
		}
	}

	private void parkBack(String value) {
		if (HappyPreferences.isParkAssistantEnabled(this)) {
			if (value.charAt(0) == '1') {
				parkAssiBack = true;
				startParkAssistantActivity();
			} else {
				parkAssiBack = false;
				if (!parkAssiFront) {
					parkAssiForceClose = false;
				}
			}
		}
	}

	private void startParkAssistantActivity() {
		if (!parkAssiForceClose && !parkAssi) {
			parkAssi = true;
			Intent intent = new Intent(this, ParkAssistant.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	private void startTrackAndLogger(double fuelRollingCount) {

		startDistance = odometer;
		startTime = System.currentTimeMillis();
		oldFuel = fuelRollingCount;
		fuelComplete = 0;
		trackStartet = true;
		trackSaved = false;
		if (!loggerStartet && Help.getPref().getBoolean(getString(R.string.track_logger_activ_setting), false)) {
			loggerStartet = true;
			logger = new TrackLoggerDataBaseHandler(this);
			logger.startLogger();
			((DorriTec) getApplication()).startLocationUpdates();
		}

	}

	public void saveTrack() {
		if (!trackSaved && trackStartet) {
			try {
				TrackDataBaseHandler.addTrackAndCloseDB(getApplicationContext(), getTrack());
			} catch (Exception e) {
				e.printStackTrace();
			}
			resetTrack();

			if (loggerStartet) {

				((DorriTec) getApplication()).stopLocationUpdates();
				if (logger != null) {
					logger.exportTrack();
				}

				loggerStartet = false;
			}
			trackStartet = false;
			trackSaved = true;
		}
	}

	private Track getTrack() {
		return new Track(startTime, System.currentTimeMillis(), drivingTime, actTrack,
				fuelComplete,
				maxValues.get(306, 0d), maxValues.get(200, 0d), maxValues.get(260, 0d), maxValues.get(210, 0d),
				maxValues.get(111, 0d), maxValues.get(202, 0d));
	}

	private void resetTrack() {

		trackStartet = false;
		fuelComplete = 0;
		actTrack = 0;
		drivingTime = 0;
		startTime = 0;
		maxValues = new SparseArray<Double>();

	}

	private void checkMaxValue(int identifier, double value) {
		Double max = maxValues.get(identifier);
		if (max == null) {
			max = value;
		} else {
			max = max > value ? max : value;
		}
		maxValues.put(identifier, max);
	}

	@Override
	public void unpairDevice() {
		mBluetoothService.unpairDevice();
	}

	@Override
	public String getValue(int identifier) {

		if (values != null) {
			String value = values.get(identifier);
			if (value != null) {
				return value;
			}
		}
		return "0";

	}

	@Override
	public synchronized void registerCallback(CallbackActivity callback) {
		callbacks.add(callback);

	}

	@Override
	public synchronized void unregisterCallback(CallbackActivity callback) {
		if (callbacks != null && callbacks.contains(callback)) {
			callbacks.remove(callback);
		}

	}

	@Override
	public String getDorriTecAdapterMacAdresse() {
		return mBluetoothService != null ? mBluetoothService.getMacAddress() : "";
	}

	@Override
	public void connect(String bluetoothAdress) {
		isValid = false;
		mBluetoothService.connect(bluetoothAdress);
	}

	public void setParkAssiClosed() {
		parkAssi = false;
	}

	public void setParkAssiForceClosed() {
		parkAssiForceClose = true;
	}

	private void enableVoiceRecognitionFromCar() {

		if (!isCarButtonEnabledListen()) {
			setCarButtonEnabledListen(true);
			send(0x02, 0x0C, "1-1");
			String txt = "I-02-12|2-" + getString(R.string.speech_recognition_enabled) + "|E";
			byte[] bytes = txt.getBytes();
			write(bytes, 200);
			write(bytes, 200 + 350);
			enableSpeechRecognition();
		}

	}

	public void enableSpeechRecognition() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				HappyService.this.prepareSpeechRecognition();
				Intent recognizerIntent = new Intent(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
						RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
				recognizer.startListening(recognizerIntent);
			}
		});
	}

	@Override
	public boolean send(byte[] bytes) {

		boolean connected = false;
		if (mBluetoothService.getState() == BluetoothService.STATE_CONNECTED) {
			mBluetoothService.write(bytes);
			connected = true;
		}
		return connected;
	}

	public boolean isCarButtonEnabledListen() {
		return carButtonEnabledListen;
	}

	public void setCarButtonEnabledListen(boolean carButtonEnabledListen) {
		this.carButtonEnabledListen = carButtonEnabledListen;
	}

}
