/*
 * Handles speech recognition callbacks and turns recognized phrases into framed text commands
 * written to a HappyService or into activity launches. onReadyForSpeech shows a toast and sets
 * speechEnabled; onEndOfSpeech, onError and onResults clear it. onResults lowercases every
 * candidate phrase, raises keyword flags when a phrase contains one of the localized keyword
 * strings, and then checks the flags in a fixed priority order. Commands are framed as
 * "I-group-service|value|E" by send(int, int, String), which writes only while the service is
 * connected.
 */
package com.dorritec.fun;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.soltalio.dorritec.common.util.Design;
import com.dorritec.Help;
import com.dorritec.R;
import com.dorritec.activities.Cockpit;
import com.dorritec.activities.ErrorCodes;
import com.dorritec.activities.FFTActivity;
import com.dorritec.activities.LightPiano;
import com.dorritec.bluetooth.HappyService;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class HappyRecognitionListener implements RecognitionListener {

	private static final String TAG = "HappyRecognition";

	private HappyService service;
	private Context context;

	/**
	 * Built once from a custom layout whose microphone icon is tinted with Design.getColor.
	 */
	private final Toast speechRecognitionEnabledToast;
	/**
	 * Static, so it is shared by every instance; true from onReadyForSpeech until the
	 * end-of-speech, error or result callback.
	 */
	private static boolean speechEnabled;

	public HappyRecognitionListener(HappyService service) {
		this.service = service;
		this.context = Help.context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(
				R.layout.toast_speech_recogntion_enabled, null);
		ImageView micro = (ImageView) layout.findViewById(R.id.ic_microphone);
		micro.setColorFilter(Design.getColor(context));

		speechRecognitionEnabledToast = new Toast(context);
		speechRecognitionEnabledToast.setView(layout);
		speechRecognitionEnabledToast.setDuration(Toast.LENGTH_SHORT);
	}

	@Override
	public void onBeginningOfSpeech() {

	}

	/**
	 * Writes only while the service reports a connection; otherwise returns false and nothing is
	 * sent.
	 */
	public boolean send(byte[] bytes) {
		boolean success = false;
		if (service.isConnected()) {
			service.write(bytes);
			success = true;
		}
		return success;
	}

	public boolean send(String message) {
		// getBytes without arguments encodes with the platform default charset.
		return send(message.getBytes());
	}

	/**
	 * Group and service below 10 get a leading zero; send(2, 16, "15-050-001-128-010") yields
	 * "I-02-16|15-050-001-128-010|E", while 100 or more gives three digits.
	 */
	public boolean send(int group, int service, String value) {
		String message = "I-"
				+ ((group < 10) ? "0" + group : group)
				+ "-"
				+ ((service < 10) ? "0" + service : service)
				+ "|"
				+ value
				+ "|E";
		Log.e(TAG, "send: " + message);
		return send(message);
	}

	@Override
	public void onBufferReceived(byte[] buffer) {

	}

	@Override
	public void onEndOfSpeech() {
		speechEnabled = false;
		Log.e(TAG, "onEndOfSpeech");
	}

	@Override
	public void onError(int error) {
		Log.e(TAG, "onError");

		// If listening was started from the car button, "I-02-12|1-0|E" is written directly and
		// once more through the overload taking 100, before that flag is cleared.
		if (service.isCarButtonEnabledListen()) {
			service.write("I-02-12|1-0|E");
			service.write("I-02-12|1-0|E", 100);
		}
		speechEnabled = false;
		service.setCarButtonEnabledListen(false);

		// Same fallback command that onResults sends when no keyword combination matches.
		send(2, 16, "15-050-001-128-010");
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		Log.d(TAG, "onEvent: " + eventType);
	}

	@Override
	public void onPartialResults(Bundle partialResults) {

	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		Log.d(TAG, "onReadyForSpeech");
		speechEnabled = true;
		speechRecognitionEnabledToast.show();
	}

	@Override
	public void onResults(Bundle results) {
		Log.d(TAG, "onResults");
		Log.d(TAG, results.toString());
		if (service.isCarButtonEnabledListen()) {
			service.write("I-02-12|1-0|E");
			service.write("I-02-12|1-0|E", 100);
		}
		speechEnabled = false;
		if (service != null) {
			service.setCarButtonEnabledListen(false);
		}
		ArrayList<String> matches = results
				.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		Toast.makeText(context, matches.toString(), Toast.LENGTH_LONG).show();

		boolean fenster = false;
		boolean auf = false;
		boolean zu = false;
		boolean klima = false;
		boolean trunk = false;
		boolean auto = false;
		boolean an = false;
		boolean aus = false;
		boolean radio = false;
		boolean vorne = false;
		boolean hinten = false;
		boolean rechts = false;
		boolean links = false;
		boolean park = false;
		boolean cockpit = false;
		boolean happy = false;
		boolean sound = false;
		boolean maintain = false;
		boolean piano = false;
		// Flags accumulate across all candidates and use substring tests, so a keyword inside a
		// longer word or in any alternative counts; "open" in one alternative and "close" in
		// another sets both.
		for (String match : matches) {
			match = match.toLowerCase();
			Log.e(TAG, match);
			if (match.contains(context.getString(R.string.fenster)
					.toLowerCase()))
				fenster = true;

			if (match.contains(context.getString(R.string.open).toLowerCase()))
				auf = true;
			if (match.contains(context.getString(R.string.open_2)
					.toLowerCase()))
				auf = true;

			if (match
					.contains(context.getString(R.string.close).toLowerCase()))
				zu = true;
			if (match.contains(context.getString(R.string.close_2)
					.toLowerCase()))
				zu = true;

			if (match.contains(context.getString(R.string.front)
					.toLowerCase()))
				vorne = true;
			if (match
					.contains(context.getString(R.string.back).toLowerCase()))
				hinten = true;
			if (match
					.contains(context.getString(R.string.right).toLowerCase()))
				rechts = true;
			if (match
					.contains(context.getString(R.string.left).toLowerCase()))
				links = true;

			if (match.contains(context.getString(R.string.park_assi)
					.toLowerCase()))
				park = true;
			if (match.contains(context.getString(R.string.park_assi_2)
					.toLowerCase()))
				park = true;

			if (match.contains(context.getString(R.string.musik).toLowerCase()))
				radio = true;
			if (match
					.contains(context.getString(R.string.radio).toLowerCase()))
				radio = true;

			if (match.contains(context.getString(R.string.on).toLowerCase()))
				an = true;
			if (match.contains(context.getString(R.string.on_2).toLowerCase()))
				an = true;

			if (match.contains(context.getString(R.string.off).toLowerCase()))
				aus = true;

			if (match.contains(context.getString(R.string.klima).toLowerCase()))
				klima = true;

			if (match.contains(context.getString(R.string.car).toLowerCase()))
				auto = true;

			if (match.contains(context.getString(R.string.trunk).toLowerCase()))
				trunk = true;
			if (match.contains(context.getString(R.string.hatch).toLowerCase()))
				trunk = true;

			if (match.contains(context.getString(R.string.cockpit)
					.toLowerCase()))
				cockpit = true;

			if (match.contains(context.getString(R.string.happy).toLowerCase()))
				happy = true;

			if (match
					.contains(context.getString(R.string.sound).toLowerCase()))
				sound = true;

			if (match.contains(context.getString(R.string.maintain)
					.toLowerCase()))
				maintain = true;

			if (match
					.contains(context.getString(R.string.piano).toLowerCase()))
				piano = true;
		}
		// The order of checks sets the priority: windows, park, radio, climate, car, trunk,
		// cockpit, maintain, happy with sound, piano, then the fallback.
		if (service != null) {
			// A window word with neither open nor close, or with an open that matches no branch,
			// falls through to the checks below.
			if (fenster) {
				// Open and close together are contradictory, so the method returns without sending
				// anything, not even the fallback.
				if (auf && zu) {
					return;
				} else if (zu) { // close
					// Arguments go front left, front right, back left, back right, with 1 for each
					// window to open and 4 for each to close.
					service.windowRequest(4, 4, 4, 4);
					service.windowRequest(4, 4, 4, 4, 100);
					return;
				} else if (auf) {
					// With no front or back word, left is tested before right, so a phrase naming
					// both opens only the left side.
					if (!vorne && !hinten) {
						if (!rechts && !links) { // open all
							service.windowRequest(1, 1, 1, 1);
							service.windowRequest(1, 1, 1, 1, 100);
							return;
						}
						if (links) { // open left
							service.windowRequest(1, 0, 1, 0);
							service.windowRequest(1, 0, 1, 0, 100);
							return;
						}
						if (rechts) { // open right
							service.windowRequest(0, 1, 0, 1);
							service.windowRequest(0, 1, 0, 1, 100);
							return;
						}
					}

					// Front is tested before back, so a phrase naming both uses the front
					// branches.
					if (vorne) {
						if (!rechts && !links) { // open front
							service.windowRequest(1, 1, 0, 0);
							service.windowRequest(1, 1, 0, 0, 100);
							return;
						}
						if (links) { // open front left
							service.windowRequest(1, 0, 0, 0);
							service.windowRequest(1, 0, 0, 0, 100);
							return;
						}
						if (rechts) { // open front right
							service.windowRequest(0, 1, 0, 0);
							service.windowRequest(0, 1, 0, 0, 100);
							return;
						}
					}
					if (hinten) {
						if (!rechts && !links) { // open back
							service.windowRequest(0, 0, 1, 1);
							service.windowRequest(0, 0, 1, 1, 100);
							return;
						}
						if (links) { // open back left
							service.windowRequest(0, 0, 1, 0);
							service.windowRequest(0, 0, 1, 0, 100);
							return;
						}
						if (rechts) { // open back right
							service.windowRequest(0, 0, 0, 1);
							service.windowRequest(0, 0, 0, 1, 100);
							return;
						}
					}

				}
			}
			// Park sends two commands and skips every other check.
			if (park) {
				send(2, 11, "0-1");
				service.write("I-02-05|0-4|E", 100);
			} else {
				if (radio) {
					// Radio without on or off falls through to the climate check.
					if (an && aus) {
						return;
					} else if (an) {
						send(2, 14, "0-1");
						return;
					} else if (aus) {
						send(2, 14, "0-0");
						return;
					}
				}
				if (klima) {
					// Climate sends three commands, the later two through write with 150 and 350.
					send(2, 15, "0-001-001-000-000");
					service.write("I-02-15|0-000-000-000-000|E", 150);
					service.write("I-02-05|0-2|E", 350);
				} else {
					// Car with open sends "09", with close "01"; with neither it falls through to
					// trunk.
					if (auto) {
						if (auf && zu) {
							return;
						} else if (auf) {
							send(2, 4, "09");
							return;
						} else if (zu) {
							send(2, 4, "01");
							return;
						}
					}
					if (trunk) {
						send(2, 4, "04");
					} else if (cockpit) {
						Intent i = new Intent(service, Cockpit.class);
						// Starting an activity from a service context needs
						// FLAG_ACTIVITY_NEW_TASK.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						service.startActivity(i);
					} else if (maintain) {
						Intent i = new Intent(service, ErrorCodes.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						service.startActivity(i);
					} else if (happy && sound) {
						Intent i = new Intent(service, FFTActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						service.startActivity(i);
					} else if (piano) {
						Intent i = new Intent(service, LightPiano.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						service.startActivity(i);
					} else {
						// Sent when no keyword combination above matched.
						send(2, 16, "15-050-001-128-010");
					}
				}
			}
		}
	}

	@Override
	public void onRmsChanged(float rmsdB) {

	}

}
