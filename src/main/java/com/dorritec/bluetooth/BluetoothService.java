package com.dorritec.bluetooth;

import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.soltalio.dorritec.common.service.CommonHappyService;
import com.soltalio.dorritec.common.service.DorriTecMessageParser;
import com.dorritec.DorriTec;
import com.dorritec.Help;
import com.dorritec.R;
import com.dorritec.activities.Cockpit;
import com.dorritec.activities.MainMenu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BluetoothService {
    // Handler
    private Handler mHandler;
    // Bluetooth
    private BluetoothAdapter mBluetoothAdapter;
    public BluetoothDevice bluetoothDevice;

    // Threads
    private ConnectedThread mConnectedThread;
    private ConnectThread mConnectThread;

    // ambigious members
    public BluetoothSocket mSocket;

    // members
    public static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private int mState;
    public int counter;
    private ScheduledExecutorService scheduler;
    private Vector<byte[]> pendingSendMessages;
    private HappyService happyService;
    private DorriTecMessageParser blueMessageParser;

    // constants
    private final static int NOTIFICATION_ID = 1706;
    public final static int STATE_NONE = 0;
    public final static int STATE_CONNECTING = 2;
    public final static int STATE_CONNECTED = 3;

    public static final String TAG = "BluetoothService";

    /**
     * Constructor
     * @param happyService Referenz zum {@link com.dorritec.bluetooth.HappyService}
     */
    public BluetoothService(HappyService happyService) {
        this.happyService = happyService;

        // Handler() binds to the Looper of the thread that builds this service. Every postDelayed
        // runnable here runs on that thread.
        mHandler = new Handler();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        pendingSendMessages = new Vector<>();
        // Sends are scheduled on this pool, separately from mHandler.
        scheduler = Executors.newScheduledThreadPool(10);

        blueMessageParser = new DorriTecMessageParser(happyService);
    }

    /**
     * Gibt den aktuellen ConnectionState zurueck
     * @return {@link #STATE_NONE}, {@link #STATE_CONNECTING} oder {@link #STATE_CONNECTED}
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * Verbindet mit einem Bluetooth Geraet ueber die MAC Adresse
     * @param macAddress Die MAC Adresse des Bluetooth Geraets
     */
    public synchronized void connect(String macAddress) {
        // Every connect starts from STATE_NONE, which also tears down any earlier connection
        // threads and broadcasts the state change.
        disconnect();

        mState = STATE_CONNECTING;
        mConnectThread = new ConnectThread(macAddress);
    }

    public synchronized void connect(BluetoothDevice bluetoothDevice) {
        disconnect();

        mState = STATE_CONNECTING;
        mConnectThread = new ConnectThread(bluetoothDevice);
    }

    /**
     * Setzt den aktuellen Connection State auf {@link #STATE_CONNECTED} und startet den ConnectedThread
     */
    public synchronized void connected() {
        mState = STATE_CONNECTED;
        mConnectedThread = new ConnectedThread();
        // Streams that could not be had have disconnected already: nothing to start then.
        if (mState == STATE_CONNECTED)
            mConnectedThread.start();
    }

    /**
     * Setzt den State auf {@link #STATE_NONE} und haengt die ConnectThreads ab (egal ob {@link #mConnectThread} laeuft oder {@link #mConnectedThread}).
     * Anschliessend wird der Intent HAPPY_CONNECTION_STATE_CHANGE
     * mit dem neuen State abgefeuert.
     */
    public synchronized void disconnect() {
        mState = STATE_NONE;
        // A connect right after this sets the state again before the beacon would see it.
        mHandler.removeCallbacks(mBeaconRunnable);

        if(mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if(mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // Neuen State verbreiten
        Intent connectionStateIntent = new Intent(CommonHappyService.CONNECTION_STATE_CHANGE);
        connectionStateIntent.putExtra("HAPPY_CONNECTION_STATE_CHANGE", mState);

        // Track speichern
        happyService.saveTrack();


        // Broadcast senden
        happyService.sendBroadcast(connectionStateIntent);
        // true also removes the NOTIFICATION_ID notification posted by showConnectedNotification.
        happyService.stopForeground(true);

        // verbindungsvariable freigeben
        ((DorriTec)happyService.getApplication()).setConnectionEstablished(false);
    }

    /**
     * Schreibt die uebergebene Message an den Outputstream des {@link #mConnectedThread}
     * @param message Die zu schreibende Message
     */
    public synchronized void write(byte[] message) {
        pendingSendMessages.add(message);
        int size = pendingSendMessages.size();
        // Spaces queued sends 10 ms apart by queue length: with three messages waiting, the runs
        // fire after 10, 20 and 30 ms. Each run takes the head of the queue, so messages still go
        // out in the order they were added.
        long delay = (size-1)*10;
        scheduler.schedule(new SendRunnable(), 10+delay, TimeUnit.MILLISECONDS);
    }

    /**
     * The delay runs on mHandler first; the message then still passes through the queue spacing of
     * write(byte[]).
     */
    public synchronized void write(final byte[] message, long delay) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                write(message);
            }
        };
        mHandler.postDelayed(r, delay);
    }

    public void unpairDevice() {
        // Disconnects only when fully connected; a pending connect attempt is left running.
        if (getState() == BluetoothService.STATE_CONNECTED)
            disconnect();

        if (bluetoothDevice != null) {
            try {
                // removeBond is not part of the public BluetoothDevice API, so it is called
                // through reflection. Any failure is only logged.
                Method m = bluetoothDevice.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(bluetoothDevice, (Object[]) null);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Zeigt eine "Verbunden" Nachricht und packt den Service mit Hilfe von {@link android.app.Service#startForeground(int, android.app.Notification)}
     * in den Vordergrund. Vibriert ein kurzes mal, wenn der Nutzer dies eingestellt hat. Feuert den Intent HAPPY_CONNECTION_STATE_CHANGE
     * mit dem Wert {@link #STATE_CONNECTED}. Oeffnet das Cockpit, wenn der Nutzer dies eingestellt hat.
     */
    private void showConnectedNotification() {
        ((DorriTec)happyService.getApplication()).setConnectionEstablished(true);

        // Notification bauen
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(happyService);
        // The two branches build the same notification; only this one adds the notification sound.
        if (Help.getPref().getBoolean(happyService.getString(R.string.sound_when_connected), false)) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSmallIcon(R.drawable.ic_notification_connected)
                    .setContentTitle("DORRITEC")
                    .setContentText(
                            happyService.getString(R.string.connected_to_hb) + " " +
                                    PreferenceManager.getDefaultSharedPreferences(happyService).getString("car_name", "DORRITEC"))
                    .setLargeIcon(BitmapFactory.decodeResource(happyService.getResources(), R.mipmap.ic_launcher))
                    .setOngoing(true)
                    .setSound(alarmSound);
        }
        else {
            mBuilder.setSmallIcon(R.drawable.ic_notification_connected)
                    .setContentTitle("DORRITEC")
                    .setContentText(
                            happyService.getString(R.string.connected_to_hb) + " " +
                                    PreferenceManager.getDefaultSharedPreferences(happyService).getString("car_name", "DORRITEC"))
                    .setLargeIcon(BitmapFactory.decodeResource(happyService.getResources(), R.mipmap.ic_launcher))
                    .setOngoing(true);
        }

        // Schalte zum Hauptmenue, wenn Notification getapped wird
        Intent resultIntent = new Intent(happyService, MainMenu.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across connections.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(happyService, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        // Action Button
        mBuilder.addAction(R.drawable.ic_connected, happyService.getString(R.string.disconnect), buildDisconnectIntent());

        // Ongoing notification, so it stays until stopForeground(true) in disconnect().
        Notification note = mBuilder.build();

        // Starte Service im Vordergrund
        happyService.startForeground(NOTIFICATION_ID, note);

        // Vibrieren bei Verbindung
        if(Help.getPref().getBoolean(happyService.getString(R.string.vibrate_when_connected), false)) {
            Vibrator v = (Vibrator)happyService.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(150);
        }

        // Setze State auf CONNECTED
        Intent connectionStateIntent = new Intent(CommonHappyService.CONNECTION_STATE_CHANGE);
        connectionStateIntent.putExtra("HAPPY_CONNECTION_STATE_CHANGE", STATE_CONNECTED);
        happyService.sendBroadcast(connectionStateIntent);

        // Wenn der Nutzer dies eingestellt hat, dann öffne direkt das Cockpit
        if (Help.getPref().getBoolean(happyService.getString(R.string.cockpit_when_connected), false)) {
            Intent intent = new Intent(happyService, Cockpit.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            happyService.startActivity(intent);
        }
    }

    /**
     * Baut ein PendingIntent zum Trennen der Verbindung ueber eine Notification
     * @return PendingIntent
     */
    private PendingIntent buildDisconnectIntent() {
        Intent disconnectIntent = new Intent(happyService, HappyService.class);
        disconnectIntent.setAction(HappyService.DISCONNECT);
        return PendingIntent.getService(happyService, 0, disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Gibt die Mac Adresse des in {@link #bluetoothDevice} gespeicherten {@link android.bluetooth.BluetoothDevice BluetoothDevices} zurueck
     * @return Macadresse oder leerer String
     */
    public String getMacAddress() {
        if(bluetoothDevice != null)
            return bluetoothDevice.getAddress();
        // Returns an empty string, not null, when no device has been set.
        return "";
    }

    private void checkFirmware() {
        if (happyService.firmware != null) {
            switch (happyService.firmware) {
                case DELTA:
                    Toast.makeText(happyService, String.format(happyService.getString(R.string.wrong_firmware), happyService.firmwareValue), Toast.LENGTH_LONG).show();
                    // The same long toast is shown again after 2000 ms so the warning stays
                    // visible longer.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(happyService, String.format(happyService.getString(R.string.wrong_firmware), happyService.firmwareValue), Toast.LENGTH_LONG).show();
                        }
                    }, 2000);
                    break;
            }
        }
    }

    /**
     * Sendet alle 300ms eine Beacon-Nachricht, jedes 21. Mal stattdessen eine andere Nachricht,
     * und laeuft weiter, solange der State nicht {@link #STATE_NONE} ist
     */
    BeaconTask mBeaconRunnable = new BeaconTask();
    private class BeaconTask implements Runnable {
        private byte[] beacon = "I-00-01|1|E".getBytes();
        private byte[] onChange = "I-01-03|2|E".getBytes();

        @Override
        public void run() {
            // The counter runs 1 to 20 sending the beacon. At 21 it sends onChange and goes back
            // to 0, so every 21st run sends onChange instead of the beacon.
            counter++;

            if(mState == STATE_CONNECTED) {
                if(counter > 20) {
                    counter = 0;
                    write(onChange);
                }
                else {
                    write(beacon);
                }
            }

            // Keeps rescheduling while connecting but sends nothing until connected. It stops once
            // the state is STATE_NONE, or when disconnect() removes it.
            if(mState != STATE_NONE)
                mHandler.postDelayed(this, 300);
        }
    };
    
    private class ConnectThread extends Thread {
        /**
         * The constructor starts the thread itself, so connect() must not call start() again.
         */
        public ConnectThread(String macAddress) {
            try {
                bluetoothDevice = mBluetoothAdapter.getRemoteDevice(macAddress);
                mSocket = bluetoothDevice.createRfcommSocketToServiceRecord(ParcelUuid.fromString(SPP_UUID).getUuid());
                start();
            } catch(IOException e) {
                mState = STATE_NONE;
                e.printStackTrace();
                disconnect();
            }
            catch(IllegalArgumentException e) {
                mState = STATE_NONE;
                e.printStackTrace();
                disconnect();
            }
        }

        public ConnectThread(BluetoothDevice bluetoothDevice) {
            try {
                BluetoothService.this.bluetoothDevice = bluetoothDevice;
                mSocket = bluetoothDevice.createRfcommSocketToServiceRecord(ParcelUuid.fromString(SPP_UUID).getUuid());
                start();
            } catch(IOException e) {
                mState = STATE_NONE;
                e.printStackTrace();
                disconnect();
            }
        }

        @Override
        public void run() {
            try {
                // Blocks until the RFCOMM link is up or fails; a close() from cancel() ends it
                // with an IOException.
                mSocket.connect();
                // connected() builds and starts the ConnectedThread before this thread's reference
                // is cleared. After that, disconnect() only cancels the ConnectedThread.
                connected();

                // Bereinigung
                mConnectThread = null;
            } catch(IOException e) {
                // An attempt that a later connect cancelled leaves that connect alone.
                synchronized (BluetoothService.this) {
                    if (mConnectThread == this) {
                        mState = STATE_NONE;
                        e.printStackTrace();
                        disconnect();
                    }
                }
            }
        }

        public void cancel() {
            try {
                if(mSocket != null)
                    mSocket.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ConnectedThread extends Thread {
        private InputStream mInputStream;
        private OutputStream mOutputStream;

        public ConnectedThread() {
            mState = STATE_CONNECTED;

            try {
                mInputStream = mSocket.getInputStream();
                mOutputStream = mSocket.getOutputStream();
            } catch(IOException e) {
                mState = STATE_NONE;
                disconnect();

                Log.e(TAG, e.toString());
            }
        }

        /**
         * Streams are closed before the socket; each close gets its own try so one failure does
         * not skip the rest.
         */
        public void cancel() {
            try {
                if(mInputStream != null)
                    mInputStream.close();
            } catch(Exception e) {}

            try {
                if(mOutputStream != null)
                    mOutputStream.close();
            } catch(Exception e) {}

            try {
                if(mSocket != null)
                    mSocket.close();
            } catch(Exception e) {
            } finally {
                // Runs even if close() throws, so a later connect never reuses a closed socket.
                mSocket = null;
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            int bytes;

            // Runs on this connection thread, not on the thread that owns mHandler.
            showConnectedNotification();

            write("I-03-05|000|E");

            // Starte timer, um Firmware zu checken
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkFirmware();
                    write("I-03-05|000|E");
                    Log.d(TAG, "2500 ms gewartet");
                    if (!happyService.isValid) {
                        Log.d(TAG, "!valid");

                        write("I-03-05|000|E");
                        write("I-03-05|000|E");

                        // Nach 1000 ms erneut pruefen
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkFirmware();
                                if (!happyService.isValid) {
                                    Log.d(TAG, "!valid again");
                                    write("I-03-05|000|E");

                                    // Nach weiteren 1000 ms ein letztes Mal pruefen
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkFirmware();
                                            if (!happyService.isValid) {
                                                Log.d(TAG, "!valid sure");
                                                Toast temp = Toast.makeText(happyService, "", Toast.LENGTH_LONG);
                                                View view = ((LayoutInflater)happyService.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                                        .inflate(R.layout.buy_dorritec, null);
                                                temp.setView(view);
                                                temp.show();
                                            }
                                        }
                                    }, 1000);
                                }
                            }
                        }, 1000);
                    }
                }
            }, 2500);

            // Starte Beacon nach 1/3 Sekunde
            mHandler.postDelayed(mBeaconRunnable, 333);

            // Schleife zum asynchronen Empfangen der Daten
            while(mState == STATE_CONNECTED) {
                try {
                    if(mInputStream.available() > 0) {
                        // At most 1024 bytes per read. Each chunk goes to the parser as it was
                        // read, so one message may arrive split over two parse calls.
                        bytes = mInputStream.read(buffer);
                        String data = new String(buffer, 0, bytes);

                        blueMessageParser.parse(data);
                    }
                } catch(IOException e) {
                    // A connection that a later connect cancelled leaves the new one alone.
                    synchronized (BluetoothService.this) {
                        if (mConnectedThread == this)
                            disconnect();
                    }
                    break;
                }
            }
        }

        /**
         * Schreibt einen String ueber den Outputstream
         * @param message Zu schreibende Nachricht als String
         */
        public void write(String message) {
            // Inside ConnectedThread this and every write call in run() use ConnectedThread.write,
            // so they go straight to the stream and skip the queue and its 10 ms spacing.
            write(message.getBytes());
        }

        /**
         * Schreibt ein Byte-Array ueber den Outputstream
         * @param message Zu schreibende Nachricht als Byte-Array
         */
        public synchronized void write(byte[] message) {
            try {
                // Writes made in any other state are dropped without notice.
                if(mState == STATE_CONNECTED) {
                    String mes = new String(message);
                    // Beacon messages are left out of the log because one is sent every 300 ms.
                    if (!mes.equals("I-00-01|1|E") && !mes.equals("I-01-03|2|E"))
                        Log.i(TAG, new String(message));
                    mOutputStream.write(message);
                }
            } catch(IOException e) {
                synchronized (BluetoothService.this) {
                    if (mConnectedThread == this)
                        disconnect();
                }
            }
        }
    }

    private class SendRunnable implements Runnable {
        @Override
        public void run() {
            // Does nothing on an empty queue. A message taken while the state is not
            // STATE_CONNECTED is dropped, because ConnectedThread.write only sends when connected,
            // and so is one taken after disconnect has cleared the thread.
            if(pendingSendMessages.size() > 0) {
                byte[] message = pendingSendMessages.remove(0);
                ConnectedThread thread = mConnectedThread;
                if (thread != null)
                    thread.write(message);
            }
        }
    }
}
