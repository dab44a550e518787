/*
 * Turns microphone audio into light commands and a bar display. Tapping the image toggles a
 * RecordAudio background task that reads 256-sample blocks, runs a real FFT and keeps a running
 * peak for nine index bands. Each band's adaptive threshold decides when the bass, middle and high
 * light groups turn on. The chosen lights, looked up per group in a selection loaded from
 * preferences in onResume, are sent through the inherited service as a NonDimmableLightRequest
 * when they change, with more than 15 ms between sends. Every tenth block the peaks go to the UI
 * thread and are drawn as bars with threshold lines, and the started flag is saved across
 * recreation so recording resumes.
 */
package com.dorritec.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import ca.uol.aig.fftpack.RealDoubleFFT;

import com.soltalio.dorritec.common.activities.HappyActionBarActivity;
import com.dorritec.HappyPreferences;
import com.dorritec.R;
import com.dorritec.bluetooth.HappyService;
import com.dorritec.settings.FFTSettingsActivity;

/**
 * Hosts the spectrum view and controls the recording task; the fields below the inner task are
 * read by that task's background loop as well as by the UI thread.
 */
public class FFTActivity extends HappyActionBarActivity {

    /**
     * Background loop that owns the AudioRecord for one recording run; a new instance is made for
     * each start because an AsyncTask can execute only once. Its progress values are the nine band
     * peaks.
     */
    public class RecordAudio extends AsyncTask<Void, double[], Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            // A task cancelled before it begins skips opening the microphone and returns at once.
            if (!isCancelled()) {

                int frequency = 44100;
                int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
                int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
                // Mono 16-bit PCM at 44100 Hz; the recorder gets the smallest buffer the device
                // allows for that format, and each read below takes blockSize samples from it.
                int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
                Log.d(getClass().getSimpleName(), "buffersize: " + bufferSize);

                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, frequency, channelConfiguration, audioEncoding, bufferSize);
                // Both arrays are blockSize long so one read fills one FFT input; ft then
                // overwrites toTransform in place.
                short[] buffer = new short[blockSize];
                double[] toTransform = new double[blockSize];

                // Running peak per band, reset only after each publish, so a band's value is the
                // maximum over up to ten blocks and never drops below zero.
                double[] frequenceValue = new double[9];
                for (int i = 0; i < frequenceValue.length; i++) {
                    frequenceValue[i] = 0.0d;
                }
                // A failure here is only logged. The loop still runs once: read then returns a
                // negative error code, which ends it.
                try {
                    audioRecord.startRecording();
                } catch (IllegalStateException e) {
                    Log.e("Recording failed", e.toString());

                }

                // Checked once per block: clearing started or cancelling the task ends the loop
                // after the current block, and the recorder is then stopped and released.
                while (started && !isCancelled()) {

                    // Lights are rebuilt from nothing each block; only the groups triggered in
                    // this block get ORed in by setLights.
                    actLights = new boolean[17];
                    int bufferReadResult = audioRecord.read(buffer, 0, blockSize);
                    if (bufferReadResult < 0) {
                        break;
                    }

                    // Only the samples actually read replace old values. After a short read, the
                    // rest of toTransform keeps the values left from the previous pass.
                    for (int i = 0; i < blockSize && i < bufferReadResult; i++) {
                        // Scales to about -1..1: -32768 gives -1.0 and 16384 gives 0.5.
                        toTransform[i] = (double) buffer[i] / 32768.0; // signed 16 bit
                    }

                    // After this call toTransform holds the FFT output for the block instead of
                    // samples.
                    transformer.ft(toTransform);

                    // Splits the 256 output indexes into nine bands that double in width: index 0,
                    // index 1, 2-3, 4-7, 8-15, 16-31, 32-63, 64-127 and 128-255. Example: index 40
                    // is not below 32 but is below 64, so it lands in band 6.
                    for (int i = 0; i < blockSize; i++) {
                        if (i < 1) {
                            frequenceValue[0] = Math.max(toTransform[i], frequenceValue[0]);
                        } else if (i < 2) {
                            frequenceValue[1] = Math.max(toTransform[i], frequenceValue[1]);
                        } else if (i < 4) {
                            frequenceValue[2] = Math.max(toTransform[i], frequenceValue[2]);
                        } else if (i < 8) {
                            frequenceValue[3] = Math.max(toTransform[i], frequenceValue[3]);
                        } else if (i < 16) {
                            frequenceValue[4] = Math.max(toTransform[i], frequenceValue[4]);
                        } else if (i < 32) {
                            frequenceValue[5] = Math.max(toTransform[i], frequenceValue[5]);
                        } else if (i < 64) {
                            frequenceValue[6] = Math.max(toTransform[i], frequenceValue[6]);
                        } else if (i < 128) {
                            frequenceValue[7] = Math.max(toTransform[i], frequenceValue[7]);
                        } else {
                            frequenceValue[8] = Math.max(toTransform[i], frequenceValue[8]);
                        }
                    }

                    // Adjust threshold
                    for (int i = 0; i < 9; i++) {
                        // A peak above the threshold pulls it up to the peak, capped at 100;
                        // otherwise it decays by a 150th of the peak. Example: threshold 10 and
                        // peak 4 give 10 - 4/150, about 9.97; peak 30 gives 30; peak 150 gives
                        // 100. The triggers below compare against half the threshold.
                        if (threshold[i] < frequenceValue[i]) {
                            threshold[i] = Math.min(frequenceValue[i], 100.0d);
                        } else {
                            threshold[i] = threshold[i] - frequenceValue[i] / 150.0d;
                        }
                        threshold[i] = Math.min(threshold[i], 100.0d);
                    }


                    //BASS
                    switch (ablauf[0]) {
                        // Bass uses band 0 in a four-state cycle: a rise above half its threshold
                        // lights the bass group and enters state 1, the light holds until the band
                        // falls below half (state 2), and the next rise and fall pass without
                        // light (states 3 and 0), so only every second bass pulse lights.
                        case 0:
                            if (frequenceValue[0] > threshold[0] / 2) {
                                setLights(BASS);
                                ablauf[0] = 1;
                            }
                            break;
                        case 1:
                            setLights(BASS);
                            if (frequenceValue[0] < threshold[0] / 2) {
                                ablauf[0] = 2;
                            }
                            break;
                        case 2:
                            if (frequenceValue[0] > threshold[0] / 2) {
                                ablauf[0] = 3;
                            }
                            break;
                        case 3:
                            if (frequenceValue[0] < threshold[0] / 2) {
                                ablauf[0] = 0;
                            }
                            break;
                    }

                    //Middle
                    switch (ablauf[1]) {
                        // Middle uses band 2: a rise above half its threshold lights the middle
                        // group and stamps startTime, state 1 keeps it lit until more than 49 ms
                        // have passed, and state 2 returns to idle one block later, so a sustained
                        // signal relights after each hold.
                        case 0:
                            if (frequenceValue[2] > threshold[2] / 2) {
                                setLights(MID);
                                ablauf[1] = 1;
                                startTime = System.currentTimeMillis();
                            }

                            break;
                        case 1:
                            setLights(MID);
                            if (System.currentTimeMillis() - startTime > 49) {

                                ablauf[1] = 2;
                            }
                            break;
                        case 2:
                            ablauf[1] = 0;
                            break;
                        case 3:
                            if (frequenceValue[2] < threshold[2] / 2) {
                                ablauf[1] = 0;
                            }
                            break;
                    }

                    //HIGH
                    if (frequenceValue[5] > threshold[5] / 2) {
                        // High has no state: any block where band 5 is above half its threshold
                        // lights the high group for that block only.
                        setLights(HIGH);
                    }
                    // Lights set in blocks between sends are dropped, since actLights is rebuilt
                    // every block.
                    if (System.currentTimeMillis() - lightTime > 15) {
                        // Maps selection slots to lights in this fixed order: slot 1 fog, 0 low
                        // beam, 4 high beam, 2 and 3 front turn left and right, 5 and 6 rear turn
                        // left and right, 9 high-mount stop, 8 rear fog, 7 reverse.
                        NonDimmableLightRequest newNonDimmableLightRequest = new NonDimmableLightRequest(
                                actLights[1],
                                actLights[0],
                                actLights[4],
                                actLights[2],
                                actLights[3],
                                actLights[5],
                                actLights[6],
                                actLights[9],
                                actLights[8],
                                actLights[7]);
                        // An identical request is not resent; the first one is always sent because
                        // the old one is still null.
                        if (oldNonDimmableLightRequest == null || !oldNonDimmableLightRequest.equals(newNonDimmableLightRequest)) {
                            ((HappyService) service).nonDimmableLightRequest(newNonDimmableLightRequest);
                            oldNonDimmableLightRequest = newNonDimmableLightRequest;
                        }
                        // The stamp moves on every window even when nothing was sent, so the gap
                        // counts from the last check, not the last send.
                        lightTime = System.currentTimeMillis();
                    }
                    // Draw the FFTs

                    if (counter++ > 8) {
                        // Passes on every tenth block: counter runs 0..9 and the post-increment
                        // test succeeds when it was 9. A copy is published because the array is
                        // cleared right after, while onProgressUpdate runs later on the UI thread.
                        publishProgress(frequenceValue.clone());
                        for (int i = 0; i < frequenceValue.length; i++) {
                            frequenceValue[i] = 0.0d;
                        }
                        counter = 0;
                    }
                }

                // Stop may throw if recording never started; release still runs afterwards.
                try {
                    audioRecord.stop();
                } catch (IllegalStateException e) {
                    Log.e("Stop failed", e.toString());
                }
                audioRecord.release();
            }
            return null;
        }

        /**
         * ORs the first ten entries of the group's selection row into actLights, so several groups
         * in one block combine; ton is BASS, MID or HIGH and the row needs at least ten entries.
         */
        private void setLights(int ton) {
            for (int i = 0; i < 10; i++) {
                actLights[i] = actLights[i] || lightSelection[ton][i];
            }
        }

        /**
         * Runs on the UI thread and draws into the bitmap made by the layout listener, so that
         * listener must have run before the first publish.
         */
        @Override
        protected void onProgressUpdate(double[]... frequenceValue) {
            canvasDisplaySpectrum.drawColor(Color.BLACK);
            for (int i = 0; i < 9; i++) {
                // Each band is a column size pixels wide, with size equal to width / 9.
                int x = i * (size);
                // A value of 128 reaches the top. Example: height 400 and peak 32 give downy 400 -
                // 100 = 300, a bar from y 300 to the bottom.
                int downy = Math.abs((int) (height - (frequenceValue[0][i] * height / 128)));
                int upy = height;
                // Same scale for the threshold line; as thresholds are capped at 100, the line
                // stays at least 28/128 of the height below the top.
                double thresLineTop = height - (threshold[i] * height / 128);
                canvasDisplaySpectrum.drawRect(new Rect(x, downy, x + size, upy), paintSpectrumDisplay);
                canvasDisplaySpectrum.drawRect(new Rect(x, (int) thresLineTop, x + size, (int) thresLineTop - balkenhoehe), paintLines);
                // Colors are set after drawing, so column i uses the colors chosen for i - 1 and
                // column 0 uses those from case 8 of the previous frame; on the first frame those
                // are the paints' initial colors.
                switch (i) {
                    case 0:
                        paintSpectrumDisplay.setColor(0xffff8000);
                        paintLines.setColor(0xaaff8000);
                        break;
                    case 1:
                        paintSpectrumDisplay.setColor(0xffffff00);
                        paintLines.setColor(0xaaffff00);
                        break;
                    case 2:
                        paintSpectrumDisplay.setColor(0xff80ff00);
                        paintLines.setColor(0xaa80ff00);
                        break;
                    case 3:
                        paintSpectrumDisplay.setColor(0xff00ff00);
                        paintLines.setColor(0xaa00ff00);
                        break;
                    case 4:
                        paintSpectrumDisplay.setColor(0xff00ffff);
                        paintLines.setColor(0xaa00ffff);
                        break;
                    case 5:
                        paintSpectrumDisplay.setColor(0xff0174df);
                        paintLines.setColor(0xaa0174df);
                        break;
                    case 6:
                        paintSpectrumDisplay.setColor(0xff0000ff);
                        paintLines.setColor(0xaa0000ff);
                        break;
                    case 7:
                        paintSpectrumDisplay.setColor(0xff8000ff);
                        paintLines.setColor(0xaa8000ff);
                        break;
                    case 8:
                        paintSpectrumDisplay.setColor(0xffff0040);
                        paintLines.setColor(0xaaff0040);
                        break;
                    default:
                        break;
                }
            }

            // The bitmap was changed in place, so the view has to be told to redraw.
            imageViewDisplaySectrum.invalidate();
        }

        /**
         * Ten light flags sent to the service; equals compares every flag so the loop can skip
         * unchanged requests.
         */
        public class NonDimmableLightRequest
        {
            public boolean fogLights;
            public boolean lowbeam;
            public boolean highbeam;

            public boolean turnLightFrontLeft;
            public boolean turnLightFrontRight;
            public boolean turnLightBackLeft;
            public boolean turnLightBackRight;

            public boolean centerHighMountStopLight;
            public boolean rearFogLight;
            public boolean reverseLight;

            public NonDimmableLightRequest(boolean fogLights,
                    boolean lowbeam,
                    boolean highbeam,
                    boolean turnLightFrontLeft,
                    boolean turnLightFrontRight,
                    boolean turnLightBackLeft,
                    boolean turnLightBackRight,
                    boolean centerHighMountStopLight,
                    boolean rearFogLight,
                    boolean reverseLight)
            {
                super();
                this.fogLights                  = fogLights;
                this.lowbeam                    = lowbeam;
                this.highbeam                   = highbeam;
                this.turnLightFrontLeft         = turnLightFrontLeft;
                this.turnLightFrontRight        = turnLightFrontRight;
                this.turnLightBackLeft          = turnLightBackLeft;
                this.turnLightBackRight         = turnLightBackRight;
                this.centerHighMountStopLight   = centerHighMountStopLight;
                this.rearFogLight               = rearFogLight;
                this.reverseLight               = reverseLight;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                NonDimmableLightRequest that = (NonDimmableLightRequest) o;

                if (fogLights != that.fogLights) return false;
                if (lowbeam != that.lowbeam) return false;
                if (highbeam != that.highbeam) return false;
                if (turnLightFrontLeft != that.turnLightFrontLeft) return false;
                if (turnLightFrontRight != that.turnLightFrontRight) return false;
                if (turnLightBackLeft != that.turnLightBackLeft) return false;
                if (turnLightBackRight != that.turnLightBackRight) return false;
                if (centerHighMountStopLight != that.centerHighMountStopLight) return false;
                if (rearFogLight != that.rearFogLight) return false;
                return reverseLight == that.reverseLight;

            }
        }

        /**
         * Four light flags with a field-by-field equals.
         */
        public class AlternativeLightRequest
        {
            public boolean licensePlateLight, puddleLight, corneringLightLeft, corneringLightRight;

            public AlternativeLightRequest(boolean lp, boolean pl, boolean lcl, boolean lcr)
            {
                this.licensePlateLight = lp;
                this.puddleLight = pl;
                this.corneringLightLeft = lcl;
                this.corneringLightRight = lcr;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                AlternativeLightRequest that = (AlternativeLightRequest) o;

                if (licensePlateLight != that.licensePlateLight) return false;
                if (puddleLight != that.puddleLight) return false;
                if (corneringLightLeft != that.corneringLightLeft) return false;
                return corneringLightRight == that.corneringLightRight;
            }



        }

        private AlternativeLightRequest oldAlternativeLightRequest;
        /**
         * Last request sent, compared before each send; null until the first send.
         */
        private NonDimmableLightRequest oldNonDimmableLightRequest;
        /**
         * State of the bass and middle machines, at index 0 and 1.
         */
        int[] ablauf = {0, 0};
        /**
         * When the middle group last lit, used for its hold time.
         */
        private long startTime;
        /**
         * Time of the last send-window check; starting at 0 makes the first window open at once.
         */
        private long lightTime;
        Pair<Boolean, Boolean> oldDimmableLowbeam;
        Pair<Boolean, Boolean> oldDimmableDayTimeRunningLigths;
        Pair<Boolean, Boolean> oldDimmableRearLight;
        public static final String TAG = "RecordAudio";
        /**
         * Blocks since the last publish.
         */
        private int counter;
        /**
         * Per-light flags; setLights fills only the first ten.
         */
        boolean[] actLights = new boolean[17];


    }

    RecordAudio recordTask;
    Bitmap bitmapDisplaySpectrum;
    Canvas canvasDisplaySpectrum;
    Paint paintSpectrumDisplay;
    Paint paintLines;

    /**
     * Request code passed with the microphone permission request.
     */
    int MICRO_PERMISSION = 1;

    ImageView imageViewDisplaySectrum;

    /**
     * Row indexes into lightSelection for the three light groups.
     */
    static int BASS = 0;
    static int MID = 1;
    static int HIGH = 2;

    /**
     * Samples per read and FFT length; the nine-band split covers exactly 256 indexes.
     */
    int blockSize = 256;
    /**
     * Written on the UI thread and polled by the recording loop to stop it.
     */
    boolean started = false;
    private RealDoubleFFT transformer = new RealDoubleFFT(blockSize);
    private int width;
    private int height;
    private int size;
    private int balkenhoehe;
    /**
     * For each group, which of ten light slots to use; reloaded in onResume.
     */
    private boolean[][] lightSelection;

    /**
     * One adaptive threshold per band, starting at 10, raised and decayed by the recording loop
     * and drawn as lines by onProgressUpdate.
     */
    private double[] threshold = {10.0d, 10.0d, 10.0d, 10.0d, 10.0d, 10.0d, 10.0d, 10.0d, 10.0d};

    /**
     * Builds the toolbar and the tap-to-toggle spectrum view, restarts recording if it was running
     * before recreation, and asks for the microphone permission.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_fft);


        Toolbar toolBar = (Toolbar) findViewById(R.id.include);
        toolBar.setTitle(getTitle().toString());
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ViewCompat.setElevation(toolBar, 8 * getResources().getDisplayMetrics().density);

        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavUtils.navigateUpFromSameTask(FFTActivity.this);
            }
        });


        imageViewDisplaySectrum = (ImageView) findViewById(R.id.fft_view);

        // The bitmap needs the view's real size, known only after layout.
        imageViewDisplaySectrum.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removed at once so the bitmap and paints are made only once.
                imageViewDisplaySectrum.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                width = imageViewDisplaySectrum.getWidth();
                // Example: a width of 1000 gives 111-pixel columns and leaves 1 pixel unused at
                // the right.
                size = width / 9;
                height = imageViewDisplaySectrum.getHeight();
                // Threshold line thickness: 4 dp in pixels.
                balkenhoehe = (int) (4 * getResources().getDisplayMetrics().density);
                transformer = new RealDoubleFFT(blockSize);

                bitmapDisplaySpectrum = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                canvasDisplaySpectrum = new Canvas(bitmapDisplaySpectrum);
                paintSpectrumDisplay = new Paint();
                paintSpectrumDisplay.setColor(0xffff0040);

                paintLines = new Paint();
                paintLines.setColor(0xffffff00);
                imageViewDisplaySectrum.setImageBitmap(bitmapDisplaySpectrum);


            }

        });


        imageViewDisplaySectrum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FFTActivity.this.onClick();
            }
        });

        // Restores the running state saved in onSaveInstanceState: hides the play overlay and
        // starts a new task.
        if (savedInstanceState != null && savedInstanceState.getBoolean("PLAYING")) {

            findViewById(R.id.play_view).setVisibility(View.GONE);
            started = true;

            recordTask = new RecordAudio();
            recordTask.execute();

        }
        // Only asks when the permission is missing and no rationale is due; when a rationale is
        // due, no request is made here.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.RECORD_AUDIO)) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    MICRO_PERMISSION);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fft, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home navigates up and returns true without the superclass; the threshold item opens the
     * settings screen and then falls through to default, so the superclass result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean superCall = true;

        int id = item.getItemId();
        switch (id) {

            case android.R.id.home:
                superCall = false;
                NavUtils.navigateUpFromSameTask(this);

                break;
            case R.id.fft_setting_threshold:
                startActivity(new Intent(this, FFTSettingsActivity.class));

            default:
                break;


        }
        if (superCall) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putBoolean("PLAYING", started);
    }

    /**
     * Turns cyclic data back on when leaving; onResume turns it off.
     */
    public void onPause() {
        super.onPause();
        ((HappyService) service).cyclicDataOn();

    }

    /**
     * Ends recording and calls sendTesterAway, the counterpart of the sendTesterPresent call in
     * init.
     */
    public void onStop() {
        super.onStop();
        // Clearing the flag ends the loop at its next check; the cancel also ends it through
        // isCancelled.
        started = false;
        if (recordTask != null) {
            recordTask.cancel(true);
        }
        ((HappyService) service).sendTesterAway();

    }

    @Override
    public void setToolBarId() {
        toolBarId = R.id.include;
    }

    /**
     * Cancels the task so the loop ends through isCancelled; started is left unchanged.
     */
    @Override
    public void onBackPressed() {

        if (recordTask != null) {
            recordTask.cancel(true);
        }
        super.onBackPressed();


    }

    /**
     * Toggles recording. Stopping clears started at once so the loop exits and fades the play
     * overlay in; starting fades it out, hides it after 500 ms and runs a new task.
     */
    public void onClick() {

        if (started) {
            started = false;
            final View v = findViewById(R.id.play_view);
            if (v != null) {
                v.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_slow));
                findViewById(R.id.play_view).setVisibility(View.VISIBLE);
            }
            // Captured now so the delayed cancel hits this task even if a new one is started
            // within the 500 ms.
            final RecordAudio stoppedTask = recordTask;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stoppedTask.cancel(true);
                }
            }, 500);

        } else {
            final View v = findViewById(R.id.play_view);
            if (v != null) {
                v.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out_slow));
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.GONE);
                    }
                }, 500);

            }

            started = true;

            recordTask = new RecordAudio();
            recordTask.execute();
        }
    }


    /**
     * Reloads the light selection so changes saved in preferences apply, and turns cyclic data off
     * while the screen is visible.
     */
    protected void onResume() {
        super.onResume();
        lightSelection = HappyPreferences.getLightSelection(this);
        ((HappyService) service).cyclicDataOff();

    }

    @Override
    public void receiveRequested(int sysID, String args) {
    }

    @Override
    public void receive(int sysID, String argS) {
    }

    /**
     * Sends tester-present; onStop sends the matching tester-away.
     */
    @Override
    public void init() {
        ((HappyService) service).sendTesterPresent();
    }

    @Override
    public void setFabId() {
        fabId = R.id.fab;
    }
}
