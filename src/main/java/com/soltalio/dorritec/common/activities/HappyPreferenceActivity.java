package com.soltalio.dorritec.common.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.soltalio.dorritec.common.CommonDorriTec;
import com.soltalio.dorritec.common.R;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.soltalio.dorritec.common.service.CommonHappyService;
import com.soltalio.dorritec.common.util.Design;
import com.dorritec.bluetooth.HappyService;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimerTask;

/**
 * abstract version of Happy Preference Activity
 */
@SuppressLint("NewApi")
public abstract class HappyPreferenceActivity extends PreferenceActivity implements CallbackActivity {

	public static final String TAG = "HappyActionBarActivity";

	private final Handler handler = new Handler();
	/**
	 * Drops the head, which was sent a delay ago, then sends the new head and schedules itself
	 * again. The dialog closes when the list is empty. Progress counts the entries already sent.
	 */
	private Runnable sendMessage = new Runnable() {

		public void run() {

			// remove first element
			if (!messages.isEmpty()) {
				messages.remove(0);
			}

			if (!messages.isEmpty()) {
				dialog.setProgress(messageSize - messages.size());
				send(messages.get(0));
				handler.postDelayed(sendMessage, getDelay());
			} else {
				dialog.cancel();
			}

		}
	};
	/**
	 * Resends the current head every delay until receiveRequested removes it. Without an answer
	 * this repeats indefinitely.
	 */
	private final Runnable sendMessageAgain = new Runnable() {

		public void run() {

			if (!messages.isEmpty()) {
				send(messages.get(0));
				handler.postDelayed(sendMessageAgain, getDelay());
			}
		}
	};
	protected CommonHappyService service;
	public Toolbar mToolBar;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			CommonHappyService.HappyBinder binder = (CommonHappyService.HappyBinder) iBinder;
			service = binder.getService();
			CommonDorriTec dorriTec = (CommonDorriTec) getApplication();
			// This stores the service in the application so other activities can reuse it in
			// onResume.
			dorriTec.setService(service);
			checkOnlineState();
			service.registerCallback(HappyPreferenceActivity.this);
			init();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};
	private int messageSize;
	private boolean sending, reading, bound;
	private ProgressDialog dialog;
	private ArrayList<DorriTecSendMessage> messages;
	private ConnectionStateReceiver stateReceiver;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme has to be set before super.onCreate to affect the views. An unknown key keeps
		// the theme from the manifest.
		String theme = Design.getTheme(this);

		switch (theme) {
			case "red":
				setTheme(R.style.Theme_Red_Fullscreen);
				break;
			case "yellow":
				setTheme(R.style.Theme_Yellow_Fullscreen);
				break;
			case "blue":
				setTheme(R.style.Theme_Blue_Fullscreen);
				break;
			case "green":
				setTheme(R.style.Theme_Green_Fullscreen);
				break;
			case "light_blue":
				setTheme(R.style.Theme_LightBlue_Fullscreen);
				break;
			case "blue_grey":
				setTheme(R.style.Theme_Blue_Grey_Fullscreen);
				break;
			case "teal":
				setTheme(R.style.Theme_Teal_Fullscreen);
				break;
			case "purple":
				setTheme(R.style.Theme_Purple_Fullscreen);
				break;
			case "pink":
				setTheme(R.style.Theme_Pink_Fullscreen);
				break;
			case "orange":
				setTheme(R.style.Theme_Orange_Fullscreen);
				break;
			case "grey":
				setTheme(R.style.Theme_Grey_Fullscreen);
				break;
			case "brown":
				setTheme(R.style.Theme_Brown_Fullscreen);
				break;
		}

		super.onCreate(savedInstanceState); // Always call the superclass first
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		// The preference content is moved into a layout that holds the toolbar. mToolBar stays
		// null on older versions, which is why checkOnlineState checks the same condition.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
			LinearLayout content = (LinearLayout) root.getChildAt(0);
			LinearLayout toolbarContainer = (LinearLayout) View.inflate(this, R.layout.pref_with_actionbar, null);

			root.removeAllViews();
			toolbarContainer.addView(content);
			root.addView(toolbarContainer);
			mToolBar = (Toolbar) toolbarContainer.findViewById(R.id.include);
			mToolBar.setTitle(getTitle());
			// The toolbar is no action bar here, so its navigation button does what home does.
			mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
					overridePendingTransition(R.anim.hold, R.anim.push_out_to_right);
				}
			});
		}
	}

	public void checkOnlineState() {
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			if (ok()) {
				mToolBar.setSubtitle(null);
			} else {
				mToolBar.setSubtitle(R.string.not_connected);
			}
		}
	}

	/**
	 * same as updateConfiguration, but response is not needed for the updateConfiguration
	 * 
	 * @param blueSendMessage
	 */
	public final void updateConfigurationWithoutResponse(DorriTecSendMessage blueSendMessage) {
		ArrayList<DorriTecSendMessage> list = new ArrayList<DorriTecSendMessage>();
		list.add(blueSendMessage);
		// the message is sent twice
		list.add(blueSendMessage);
		updateConfigurationWithoutResponse(list);
	}

	/**
	 * same as updateConfiguration, but response is not needed for the updateConfiguration
	 * 
	 * @param list
	 */
	public final void updateConfigurationWithoutResponse(ArrayList<DorriTecSendMessage> list) {
		if (ok()) {
			ArrayList<DorriTecSendMessage> decimalMessages = changeHexToDec(list);
			// With sending false, receiveRequested ignores answers, so only the timed sendMessage
			// runnable advances this list.
			sending = false;
			reading = false;
			messageSize = decimalMessages.size();
			messages = decimalMessages;
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.config));
			// A single message arrives here as two copies, so two entries or fewer show an
			// indeterminate dialog.
			if (messageSize > 2) {
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setIndeterminate(false);
				dialog.setMax(messageSize);
				dialog.setProgress(0);
			} else {
				dialog.setIndeterminate(true);
			}
			dialog.show();
			send(messages.get(0));
			// The first message is sent now. sendMessage drops it after the delay and sends the
			// next, so each entry goes out once. It is repeated only when it was queued twice.
			handler.postDelayed(sendMessage, getDelay());
		}
	}

	/**
	 * turns values of eight hex bytes ("xx-xx-...") into eight three digit decimals ("ddd-ddd-...");
	 * returns the given list unchanged if a value has another length
	 */
	private ArrayList<DorriTecSendMessage> changeHexToDec(ArrayList<DorriTecSendMessage> messages) {

		ArrayList<DorriTecSendMessage> newMessages = new ArrayList<DorriTecSendMessage>();
		for (int i = 0; i < messages.size(); i++) {
			DorriTecSendMessage message = messages.get(i);
			String rawHex = message.getValue();
			// Each value must be exactly eight two-digit hex bytes joined by seven dashes (8*2 + 7
			// = 23). The first value of any other length returns the original list, even if
			// earlier values were already converted.
			if (rawHex.length() != 23) {
				return messages; // return unchanged
			}
			int[] dec = new int[8];
			for (int j = 0; j < rawHex.length(); j = j + 3) {
				int position = j / 3;
				// For example, "0A-FF-00-01-10-20-7F-80" becomes
				// "010-255-000-001-016-032-127-128".
				dec[position] = Integer.parseInt(rawHex.substring(j, j + 2), 16);
			}
			String decimalValue = "";
			for (int d : dec) {
				decimalValue += String.format(Locale.US, "%03d", d) + "-";
			}

			decimalValue = decimalValue.substring(0, decimalValue.length() - 1);
			Log.d(TAG, decimalValue);
			// Each converted message gets command 5 and option 1, whatever the original message
			// carried.
			newMessages.add(new DorriTecSendMessage(5, 1, decimalValue));

		}
		return newMessages;
	}

	/**
	 * set up and send messages to the box to read or write configuration data.
	 * each call of "receiveRequested" moves on to the next message
	 * 
	 * @param blueSendMessage
	 *            - the message with the request
	 * @param reading
	 *            - should this be a read(true) or write (false)
	 */
	public final void updateConfiguration(DorriTecSendMessage blueSendMessage, boolean reading) {
		ArrayList<DorriTecSendMessage> list = new ArrayList<DorriTecSendMessage>();
		list.add(blueSendMessage);
		updateConfiguration(list, reading);
	}

	/**
	 * set up and send messages to the box to read or write configuration data.
	 * each call of "receiveRequested" moves on to the next message
	 * 
	 * @param messages
	 *            - the set of messages to send
	 * @param reading
	 *            - should this be a read(true) or write (false)
	 */
	public final void updateConfiguration(ArrayList<DorriTecSendMessage> messages, boolean reading) {
		if (ok()) {
			messageSize = messages.size();
			// The caller's list is kept, not copied. receiveRequested removes entries from it, so
			// it is empty once the run completes.
			this.messages = messages;
			dialog = new ProgressDialog(this);
			this.reading = reading;
			if (reading) {
				dialog.setMessage(getString(R.string.read_config));
			} else {
				dialog.setMessage(getString(R.string.config));
			}
			if (messageSize > 1) {
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setIndeterminate(false);
				dialog.setMax(messageSize);
				dialog.setProgress(0);
			} else {
				dialog.setIndeterminate(true);
			}
			dialog.show();
			// This must be set before the first send so that a quick answer in receiveRequested
			// advances the queue.
			sending = true;
			send(messages.get(0));
			handler.removeCallbacks(sendMessageAgain);
			handler.postDelayed(sendMessageAgain, getDelay());
		}
	}

	private int getDelay() {
		// Reads are repeated every 150 ms and writes every 600 ms. The reading flag comes from the
		// last updateConfiguration call; the no-response path clears it, so it always uses 600 ms.
		if (reading) {
			return 150;
		} else {
			return 600;
		}
	}

	public void receiveRequested(int command, final String message) {
		// The handler, dialog and message list are used on the UI thread, so the callback is moved
		// there.
		runOnUiThread(new Runnable() {

			public void run() {

				// the box answered, so stop repeating and move on to the next message
				if (sending) {
					handler.removeCallbacks(sendMessageAgain);
					// Answers that arrive when no dialog was ever created are ignored.
					if (dialog != null) {
						// remove the one that returned a receive
						messages.remove(0);
						if (messages.isEmpty()) {
							dialog.setProgress(messageSize);
							dialog.cancel();
							sending = false;
							messages = null;
						} else {
							dialog.setProgress(messageSize - messages.size());
							send(messages.get(0));
							handler.postDelayed(sendMessageAgain, getDelay());
						}
					}
				}

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		CommonDorriTec dorriTec = (CommonDorriTec) getApplication();
		// The application keeps the bound service, so later resumes reuse it instead of binding
		// again.
		service = dorriTec.getRemoteService();
		// onPause stopped the resending of a run that still awaits its answer; a run that init
		// starts replaces it
		if (sending) {
			handler.postDelayed(sendMessageAgain, getDelay());
		}

		if (service != null) {
			service.registerCallback(this);
			init();
			checkOnlineState();
		} else {
			createServiceConnection();
		}

		// The receiver is registered here and unregistered in onPause, so the subtitle only
		// updates while the activity is in the foreground.
		stateReceiver = new ConnectionStateReceiver();
		IntentFilter stateIntentFilter = new IntentFilter(CommonHappyService.CONNECTION_STATE_CHANGE);
		registerReceiver(stateReceiver, stateIntentFilter);
	}

	public abstract void init();

	@Override
	public void onPause() {
		// Slide back right
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_right);

		if (service != null) {
			service.unregisterCallback(this);
		}
		handler.removeCallbacks(sendMessageAgain);
		super.onPause();
		unregisterReceiver(stateReceiver);
	}

	/**
	 * do a non responsive send and then send a cancel device control after the delay
	 * 
	 * @param box
	 * @param device
	 * @param value
	 */
	public void sendWithCancelDeviceControl(int box, int device, String value) {

		StringBuilder send = new StringBuilder();
		send.append("I-");
		send.append(box < 10 ? "0" + box : box);
		send.append("-");
		send.append(device < 10 ? "0" + device : device);
		send.append("|");
		send.append(value);
		send.append("|E");
		send(send.toString());

		Handler handler = new Handler();

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				send(2, 5, "01");

			}
		};
		// The new Handler posts to the calling thread's Looper. The TimerTask is used only as a
		// Runnable, so the follow-up frame goes out 150 ms later.
		handler.postDelayed(task, 150);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean callSuper = true;
		switch (item.getItemId()) {

			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.hold, R.anim.push_out_to_right);
				callSuper = false;
				break;
		}
		return (callSuper) ? super.onOptionsItemSelected(item) : true;
	}

	public abstract void readConfiguration();

	public void send(DorriTecSendMessage sendMessage) {
		send(sendMessage.getMessage());
	}

	/**
	 * send a string of data to the box in the form "I-cc-oo|data|E"
	 * 
	 * @param command
	 * @param option
	 * @param data
	 *            - the value to send
	 */
	public boolean send(int command, int option, String data) {

		StringBuilder send = new StringBuilder();
		send.append("I-");
		// Numbers below 10 get a leading zero. For example, command 2, option 5 and data "01" give
		// "I-02-05|01|E".
		send.append(command < 10 ? "0" + command : command);
		send.append("-");
		send.append(option < 10 ? "0" + option : option);
		send.append("|");
		send.append(data);
		send.append("|E");
		return send(send.toString());
	}

	public boolean sendTesterAway() {
		return send("I-02-00|0|E"); // tester away
	}

	public boolean sendTesterPresent() {
		return send("I-02-00|1|E"); // tester present
	}

	/**
	 * get the active identifier state for the given identifier
	 * 
	 * @param identifier
	 * @return
	 */
	public String getValue(int identifier) {
		return service.getValue(identifier);
	}

	/**
	 * send a byte array of data to the box
	 * 
	 * @param bytes
	 *            - the data to send
	 */
	public boolean send(byte[] bytes) {
		if (ok()) {
			service.write(bytes);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * send a string of data to the box
	 * 
	 * @param string
	 *            - the data to send
	 */
	public boolean send(String string) {
		// The string is encoded with the platform default charset.
		return send(string.getBytes());
	}

	/**
	 * Is the service connected
	 * 
	 * @return
	 */
	public boolean ok() {
		// When this is false, every send returns false and nothing is queued or retried.
		return (service != null && service.isConnected()) ? true : false;
	}

	public void createServiceConnection() {
		Intent intent = new Intent(this, HappyService.class);
		startService(intent); // start the service
		bound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(sendMessage);
		if (bound) {
			unbindService(mConnection);
		}
	}

	public class ConnectionStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(CommonHappyService.CONNECTION_STATE_CHANGE)) {
				checkOnlineState();
			}
		}
	}

}
