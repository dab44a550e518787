/*
 * Sets up app-wide state at creation. It hands itself to Help as the preferences context and
 * applies the user's chosen language over the system one. It then starts and binds HappyService,
 * whose instance arrives later through the service connection. After startLocationUpdates is
 * called, each GPS fix is forwarded to that service as three messages. The locale chosen in
 * loadLocale is kept in a field so that onConfigurationChanged can reapply it whenever a
 * configuration change brings a different language.
 */
package com.dorritec;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.soltalio.dorritec.common.CommonDorriTec;
import com.soltalio.dorritec.common.data.DorriTecMessage;
import com.dorritec.bluetooth.HappyService;

import java.util.Locale;

public class DorriTec extends CommonDorriTec implements LocationListener {

	/**
	 * Null until onServiceConnected or setService assigns it, and reset to null on disconnect;
	 * getRemoteService and onLocationChanged read it.
	 */
	private HappyService service;
	public final static String TAG = "DORRITEC";

	/**
	 * Receives the HappyService instance through its local binder once the bindService call in
	 * onCreate has connected.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

	    public void onServiceConnected(ComponentName className, 
	            IBinder iBinder) {
	    	HappyService.HappyBinder binder = (HappyService.HappyBinder)iBinder;
	    	DorriTec.this.service = binder.getService();
	    	Log.d(TAG, "onServiceConnected");
	    }

	    public void onServiceDisconnected(ComponentName className) {
	      // This is called when the connection with the service has been
	      // unexpectedly disconnected -- that is, its process crashed.
	    	Log.d(TAG, "onServiceDisconnected");
	    	DorriTec.this.service = null;
	    }
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// locale stays null unless loadLocale actually switched language, so configuration changes
		// are left alone when the user keeps the system language.
		if (locale != null) {
			String lang = Help.getPref().getString(getString(R.string.pref_locale), "");
	  		// With the preference "system", lang never equals a language code, so every
	  		// configuration change reapplies the stored locale, which is the start-up language.
	  		if (!newConfig.locale.getLanguage().equals(lang)) {
	  			Configuration config = new Configuration();
	  			config.locale = locale;
	  			Locale.setDefault(locale);
	  	    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	  		}
		}
	  }

	public HappyService getRemoteService() {
		return service;
	}

  /**
   * System language captured in onCreate before loadLocale changes it; substituted when the
   * preference says "system".
   */
  private String oldLang;
  private Locale locale;

  public void loadLocale() {
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    Configuration config = getBaseContext().getResources().getConfiguration();
	    String lang = settings.getString(getString(R.string.pref_locale), "");
	    // An empty preference, or one equal to the current language, leaves everything unchanged.
	    // For example, with the device on "de" and the preference "en", locale becomes en and is
	    // installed both as the JVM default and in the base resources.
	    if (!"".equals(lang) && !lang.equals(config.locale.getLanguage())) {
	      if (lang.equals("system")) lang = oldLang;
	      locale = new Locale(lang);
	      Locale.setDefault(locale);
	      config.locale = locale;
	      getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	    }
	}

	@Override
	public void onCreate() {
		// Help.context must be set before loadLocale and super.onCreate, since Help.getPref
		// returns null without it; oldLang must be read before loadLocale overwrites the
		// configuration.
		Help.context=this;
		Configuration config = getBaseContext().getResources().getConfiguration();
		oldLang = config.locale.getLanguage();
		loadLocale();
	
		super.onCreate();

		// Started as well as bound, so the service keeps running independently of this binding;
		// the binding only delivers the instance to mConnection.
		Intent in=new Intent(this, HappyService.class);
		startService(in);
		bindService(in, mConnection, Context.BIND_AUTO_CREATE);
	}

	public void setService(HappyService service) {
		this.service = service;
		Help.context = getApplicationContext();
	}

	public void startLocationUpdates() {
		try {
			// Updates are requested only when fine location permission is granted; otherwise, or
			// on a SecurityException, the call does nothing.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				LocationManager mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				// GPS provider, at most every 3000 ms and only after 1 m of movement, with
				// callbacks on the main looper so onLocationChanged runs on the main thread.
				mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 1, this, Looper.getMainLooper());
			}
		}
		catch (SecurityException se) {
		}
	}

	public void stopLocationUpdates() {
		try {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				LocationManager mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				// Cancels the registration made by startLocationUpdates, under the same permission
				// check.
				mlocManager.removeUpdates(this);
			}
		}
		catch (SecurityException se) {
		}
	}
	@Override
	public void onLocationChanged(Location location) {
		double alt = location.getAltitude();
		double lng = location.getLongitude();
		double lat = location.getLatitude();
		// Each fix becomes three messages with codes 264, 265 and 266 carrying altitude, longitude
		// and latitude as decimal strings; this needs service to be connected already.
		service.add(new DorriTecMessage(264, String.valueOf(alt), false));
	    service.add(new DorriTecMessage(265, String.valueOf(lng), false));
	    service.add(new DorriTecMessage(266, String.valueOf(lat), false));
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
}
