package com.dorritec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dorritec.bluetooth.HappyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import carmodule.CarModule;

/**
 * Plays Android's part for the app under Robolectric: grants the manifest's permissions, turns
 * Bluetooth on with the car module paired, installs a speech recognizer (Robolectric's), lets the
 * app's bindService create HappyService, launches the launcher activity, and then, while it runs the
 * main looper, starts the activities and service commands that the app asks for and finishes
 * screens as Android would.
 */
public final class AppHost {

    private static final long STEP = 10;

    public final DorriTec app;
    public final HappyService service;
    public final CarModule module;
    /** Screens of other apps that the app asked for (e.g. enabling Bluetooth), not yet answered. */
    public final List<IntentForResult> external = new ArrayList<>();
    private final Deque<Screen> screens = new ArrayDeque<>();
    private int startId;

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private static AppHost last;

    /**
     * Starts the app as its launcher icon would, with a car module that reports the given firmware,
     * and runs it until the main menu is in front.
     */
    public static AppHost start(String firmware) {
        if (last != null) {
            last.end();
        }
        AppHost host = new AppHost(firmware, null);
        last = host;
        host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()), null, -1);
        // the launcher screen opens the main menu after its delay
        host.run(1500);
        return host;
    }

    /**
     * Starts the app as Android brings it back after ending its process: the screen that was in
     * front comes back at once, before the app's own bindService has handed the app HappyService.
     */
    public static AppHost restore(String firmware, Class<? extends Activity> screen) {
        if (last != null) {
            last.end();
        }
        last = new AppHost(firmware, new Intent(RuntimeEnvironment.getApplication(), screen));
        return last;
    }

    private AppHost(String firmware, Intent front) {
        app = (DorriTec) RuntimeEnvironment.getApplication();
        forgetPreferencesOfTheLastRun();
        try {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(CarModule.MAC);
        shadowOf(device).setName(CarModule.NAME);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        module = new CarModule(firmware);
        // a phone on which voice control is used has a speech recognizer; Robolectric's listens
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.recognizer";
        recognizer.activityInfo.name = "com.example.recognizer.Recognize";
        shadowOf(app.getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);

        // With robolectric.bindRealServices (set in the pom), the app's own bindService creates
        // HappyService and hands its binder to the app once the main looper runs.
        if (front != null) {
            launch(front, null, -1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        service = app.getRemoteService();
        idle(0);
    }

    /**
     * A new app runs in a new process: Help's cached preferences of an app started before (in
     * this JVM) would read and write another run's file.
     */
    private static void forgetPreferencesOfTheLastRun() {
        try {
            Field cached = Help.class.getDeclaredField("preferences");
            cached.setAccessible(true);
            cached.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the run before in this JVM: its module and its Bluetooth thread would go on polling. */
    private void end() {
        module.unplug();
        try {
            service.disconnect();
        } catch (RuntimeException e) {
            // that run's Android environment is gone; the connection has ended all the same
        }
    }

    /** The screen in front. */
    public Activity top() {
        return screens.peek().controller.get();
    }

    /** Runs the app for the given milliseconds of its clock. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += STEP) {
            idle(STEP);
            try {
                Thread.sleep(STEP / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle(0);
    }

    /**
     * Taps the view on the screen in front (its dialog first) that shows this text (a line of it),
     * or has this description or id name, then runs the app for half a second.
     */
    public void tap(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), label) : null;
        if (view == null) {
            view = find(top().getWindow().getDecorView(), label);
        }
        if (view == null) {
            throw new AssertionError("nothing shows '" + label + "' on " + top().getClass().getSimpleName());
        }
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                view = null;
                break;
            }
        }
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view != null) {
            view.performClick();
        }
        run(500);
    }

    /** Connects as a user does: the connect button, then the module in the device list. */
    public void connect() {
        tap(app.getString(R.string.connect));
        tap(CarModule.NAME);
        awaitConnection();
    }

    /** Runs the app until it is connected to the module (5 s at most) and half a second more. */
    public void awaitConnection() {
        for (int t = 0; t < 5000 && !service.isConnected(); t += 100) {
            run(100);
        }
        run(500);
    }

    /** Picks the options-menu item with this id name on the screen in front. */
    public void menu(String idName) {
        shadowOf(top()).clickMenuItem(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        run(500);
    }

    /** The listening speech recognizer hears these candidate transcriptions; then runs the app for half a second. */
    public void hear(String... words) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        run(500);
    }

    /** Answers the oldest screen of another app with this result. */
    public void answerExternal(int resultCode, Intent data) {
        IntentForResult request = external.remove(0);
        shadowOf(top()).callOnActivityResult(request.requestCode, resultCode, data);
        run(500);
    }

    /** Writes a PNG of the screen in front. */
    public void screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static View find(View view, String label) {
        if (!view.isShown()) {
            return null;
        }
        // a text matches when one of its lines is the label
        if (view instanceof TextView && ("\n" + ((TextView) view).getText() + "\n").toLowerCase().contains("\n" + label.toLowerCase() + "\n")
                || label.equals(String.valueOf(view.getContentDescription()))
                || view.getId() > 0 && label.equals(idName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Runs the main looper, then starts and finishes what the app asked for, until nothing is left. */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent command;
            while ((command = shadowOf(app).getNextStartedService()) != null) {
                if (HappyService.class.getName().equals(command.getComponent().getClassName())) {
                    service.onStartCommand(command, 0, ++startId);
                    changed = true;
                }
            }
            IntentForResult started;
            while (!screens.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                launch(started.intent, top(), started.requestCode);
                changed = true;
            }
            for (Screen screen : new ArrayList<>(screens)) {
                if (screen.controller.get().isFinishing()) {
                    close(screen);
                    changed = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void launch(Intent intent, Activity caller, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            external.add(new IntentForResult(intent, requestCode, null));
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (Screen screen : screens) {
                if (screen.controller.get().getComponentName().equals(component)) {
                    while (screens.peek() != screen) {
                        screens.peek().controller.get().finish();
                        close(screens.peek());
                    }
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                        return;
                    }
                    // without SINGLE_TOP Android makes that screen anew
                    screen.controller.get().finish();
                    close(screen);
                    break;
                }
            }
        }
        Screen below = screens.peek();
        if (below != null) {
            below.controller.pause();
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        screens.push(new Screen(Robolectric.buildActivity(type, intent).setup(), caller, requestCode));
        if (below != null) {
            below.controller.stop();
        }
    }

    private void close(Screen screen) {
        boolean front = screen == screens.peek();
        screens.remove(screen);
        if (front) {
            screen.controller.pause();
            if (screen.requestCode >= 0 && screen.caller != null) {
                Activity finished = screen.controller.get();
                shadowOf(screen.caller).callOnActivityResult(screen.requestCode,
                        shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            }
            if (!screens.isEmpty()) {
                screens.peek().controller.restart().resume();
            }
        }
        screen.controller.stop().destroy();
    }
}
