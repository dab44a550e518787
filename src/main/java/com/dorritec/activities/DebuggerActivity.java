package com.dorritec.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.soltalio.dorritec.common.activities.HappyActionBarActivity;
import com.dorritec.R;
import com.dorritec.bluetooth.HappyService;
import com.dorritec.fun.HappyRecognitionListener;

import java.util.List;

/**
 * Die Debugger-Activity beinhaltet die Debuggerfunktionen: Sprachsteuerung,
 * Senden manueller Daten und die Testerfunktionen.
 */
@SuppressLint("NewApi")
public class DebuggerActivity extends HappyActionBarActivity {

    /**
     * Die Spracherkennung.
     */
    private SpeechRecognizer recognizer;

    @Override
    public void setToolBarId() {
        this.toolBarId = R.id.include;
    }

    @Override
    public void setFabId() {
        fabId = R.id.fab;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debugger);

        NumberPicker group = (NumberPicker) findViewById(R.id.debugger_group_selector);
        NumberPicker service = (NumberPicker) findViewById(R.id.debugger_service_selector);

        // Manual sends are limited to groups 0 to 6 and services 0 to 30.
        group.setMinValue(0);
        group.setMaxValue(6);
        service.setMinValue(0);
        service.setMaxValue(30);

        // Toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.include);
        toolbar.setTitle("DEBUGGER");
        setSupportActionBar(toolbar);
    }

    /**
     * Enable speech recognition.
     */
    private void enableSpeechRecognition() {
        // recognizer stays null when init() found no speech recognition activity, so this call
        // does nothing then.
        if (recognizer == null) {
            return;
        }
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizer.startListening(i);
    }

    /**
     * Methode, um die Sprachsteuerung zu aktivieren.
     * @param view
     */
    public void enableRecognition(View view) {
        enableSpeechRecognition();
    }

    /**
     * Sendet die ausgewählte Gruppe, den ausgewählten Dienst und den eingegebenen Text.
     * @param view
     */
    public void send(View view) {
        NumberPicker group = (NumberPicker) findViewById(R.id.debugger_group_selector);
        NumberPicker service = (NumberPicker) findViewById(R.id.debugger_service_selector);
        EditText text = (EditText) findViewById(R.id.debugger_editText);

        // Leading and trailing whitespace of the typed text is dropped before sending.
        send(group.getValue(), service.getValue(), text.getText().toString().trim());
    }

    /**
     * Sendet Tester Present.
     * @param view
     */
    public void testerAn(View view) {
        sendTesterPresent();
    }

    /**
     * Sendet Tester Away.
     * @param view
     */
    public void testerAus(View view) {
        sendTesterAway();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {

            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Initialisiert die Spracherkennung.
     */
    @Override
    public void init() {
        PackageManager pm = getPackageManager();

        // If no activity answers ACTION_RECOGNIZE_SPEECH, no recognizer is created and only a
        // toast is shown.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),0);
        if (activities.size() != 0) {
            // init() runs on every resume: one recognizer serves this screen until onDestroy
            if (recognizer == null) recognizer = SpeechRecognizer.createSpeechRecognizer(
                    getApplicationContext());
            recognizer.setRecognitionListener(new HappyRecognitionListener((HappyService) service));

        } else {
            Toast.makeText(getApplicationContext(), "ERROR\nSpeech Recognition is not available",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (recognizer != null) recognizer.destroy();
    }

    /**
     * Zeigt die angefragte Antwort im Textfeld an.
     * @param identifier The identifier, which this value belongs to
     * @param value      The value, which has been send on the given identifier
     *                   (the service allows utf-8 values)
     */
    @Override
    public void receiveRequested(int identifier, String value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView text = (TextView) findViewById(R.id.debugger_Text);
                // The identifier packs group * 100 + service, e.g. 212 is shown as
                // "OA-2-12|value|E".
                text.setText("OA-" + identifier / 100 + "-" + identifier % 100 + "|" + value + "|E");
            }
        });
    }

    /**
     * Aktiviert die Sprachsteuerung bei dem Wert 00-06 auf der Kennung 50.
     * @param identifier The identifier, which this value belongs to
     * @param value      The value, which has arrived for the given identifier
     *                   (the service allows utf-8 values)
     */
    @Override
    public void receive(int identifier, String value) {
        if (identifier == 50) {
            if (value.equals("00-06")) {
                enableVoiceRecogntionFromCar();
            }
        }
    }

    /**
     * Enable voice recognition from car.
     */
    private void enableVoiceRecogntionFromCar() {
        // The service's flag: its recognition listener clears it when the listening ends, so the
        // next car request starts this sequence again.
        if (!((HappyService) service).isCarButtonEnabledListen()) {
            ((HappyService) service).setCarButtonEnabledListen(true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    send(2, 12, "1-1");
                    // Created inside runOnUiThread, so the Handler binds to the main looper.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The framed text is sent as raw bytes first, and the same text goes
                            // out again through sendWithDelay 250 ms later, before listening
                            // starts. getBytes uses the platform default charset.
                            send("I-02-12|2-Sprachsteuerung aktiviert|E".getBytes());
                            sendWithDelay(2, 12,
                                    "2-Sprachsteuerung aktiviert", 250);
                            enableSpeechRecognition();
                        }
                    }, 100);
                }
            });
        }
    }
}
