package com.telvabex.vahs.calfbook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

/**
 * Holds the single BluetoothService so every activity shares one instance.
 */
public class CalfBookApplication extends Application {
	
	private BluetoothService bluetoothService; 
	private Tracker sTracker;
	private static GoogleAnalytics sAnalytics;

	@Override
	public void onCreate() {
		super.onCreate();
		
        try {
        	// Grab the current package info
        	String packageName = getApplicationContext().getPackageName();
            PackageManager pm = getApplicationContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            // Flags come from the installed package, so FLAG_DEBUGGABLE reflects the build
            // actually running.
            final int flags = info.applicationInfo.flags;
        	
        	// Figure out if we are running the debug version of the application
        	boolean isDebugVersion = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        	// Crash reporting is enabled for all versions
			CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
            // Fabric is set up before the setUserIdentifier and setUserName calls below.
            Fabric.with(this, new Crashlytics.Builder().core(core).build());
            
            // Get the system's AndroidID
            String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);  
            Crashlytics.setUserIdentifier(androidID);
            
            // Retrieve the account for this app
            AccountManager am = AccountManager.get(getApplicationContext());                        
            Account[] accounts = am.getAccountsByType(getString(R.string.account_type));            
            
            // Get the name of the first sync-able account, if it exists
            if (accounts.length > 0) {
                // With several accounts of this type, only the first one's name is reported.
                Account account = accounts[0];
                Crashlytics.setUserName(account.name);                
            }        	           
        	
        	// Get access to google analytics, but only for release versions
        	if (!isDebugVersion)
        		sAnalytics = GoogleAnalytics.getInstance(this);         	
        	
        } catch (PackageManager.NameNotFoundException e) {
            // Can't figure out what sort of build we're running
            throw new RuntimeException(e);
        }
	    
	}
	
	/**
	 * Gets an instance of the bluetooth service.
	 * 
	 * @return BluetoothService
	 */
	public synchronized BluetoothService getBluetoothService() {
		// Synchronized so that concurrent first calls cannot create two services.
		if (bluetoothService == null)
			bluetoothService = new BluetoothService(getApplicationContext());
		return bluetoothService;
	}
	
	/**
	 * Gets the default app tracker for google analytics
	 * 
	 * @return the default tracker
	 */
	public synchronized Tracker getDefaultTracker() {
		// sAnalytics is assigned only when the build is not debuggable; a debuggable build gets null.
		if (sTracker == null && sAnalytics != null)
			sTracker = sAnalytics.newTracker(R.xml.glogal_tracker);
		return sTracker;
	}

}
