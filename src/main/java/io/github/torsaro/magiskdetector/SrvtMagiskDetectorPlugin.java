/*
 * Cordova plugin that binds to RemoteService at startup and, on the "init" action, runs a fixed
 * sequence of root checks. remoteService is filled in only when the connection callback delivers a
 * binder, so "init" sent before that fails with "IRemoteService is Null.". Each exitOn method only
 * schedules exitApp, so later checks still run and success is still returned. checkDeviceState
 * compares the build fingerprint, boot id and props hash with copies kept in encrypted
 * preferences.
 */
package io.github.torsaro.magiskdetector;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme;
import androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme;
import androidx.security.crypto.MasterKey;
import androidx.security.crypto.MasterKey.KeyScheme;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class SrvtMagiskDetectorPlugin extends CordovaPlugin {
    /**
     * Stays null until onServiceConnected wraps the service's binder.
     */
    IRemoteService remoteService = null;
    private Context context = null;

    /**
     * Reads the kernel boot id, falling back to the boot time when it is unavailable.
     */
    private String readBootId() {
        var bootId = "";
        try (var is = new FileInputStream("/proc/sys/kernel/random/boot_id")) {
            var reader = new InputStreamReader(is, StandardCharsets.UTF_8);
            bootId = new BufferedReader(reader).readLine().trim();
        } catch (IOException e) {
            Log.w("SrvtMagiskDetectorPlugin", "Can't read boot_id.", e);
        }
        if (bootId.length() == 0) {
            // Wall-clock time minus time since boot gives the boot moment; for example, 50000 -
            // 20000 = 30000, divided by 10 gives "3000".
            var bootTime = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 10;
            bootId = String.valueOf(bootTime);
        }
        return bootId;
    }

    /**
     * Only the value 1 triggers an exit, and every other value is ignored.
     */
    private void exitOnMagicMount(int haveMagicMount) {
        switch (haveMagicMount) {
            case 1: {
                exitApp();
                break;
            }
        }
    }

    private void exitOnRemoteCheck(boolean isSuMissing) {
        if (!isSuMissing) {
            exitApp();
        }
    }

    /**
     * Values -3 to 0 pass; any other value, positive or below -3, is logged as a count and
     * triggers an exit.
     */
    private void exitOnSuProcesses(int found) {
        switch (found) {
            case -3:
            case -2:
            case -1:
            case 0: {
                break;
            }
            default: {
                Log.w("SrvtMagiskDetectorPlugin", "Found " + found + " running su processes");
                exitApp();
                break;
            }
        }
    }

    /**
     * Shows the toast on the UI thread and finishes the activity 3000 ms later on the main looper.
     * It returns at once, so each check that calls it posts its own toast and finish.
     */
    private void exitApp() {
        this.cordova.getActivity().runOnUiThread(
                () -> Toast.makeText(this.cordova.getActivity(), "Device is rooted", Toast.LENGTH_LONG).show());
        final Activity activity = this.cordova.getActivity();
        long delayInMilliseconds = 3000;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, delayInMilliseconds);
    }

    private void reportSu(boolean isSuMissing) {
        Log.i("SrvtMagiskDetectorPlugin", "isSuMissing=" + isSuMissing);
    }

    private void reportPropsState(int state) {
        Log.i("SrvtMagiskDetectorPlugin", "propsState=" + state);
    }

    /**
     * Only a result of 2 triggers an exit.
     */
    private void exitOnIoctl(int result) {
        switch (result) {
            case 2: {
                exitApp();
                break;
            }
        }
    }

    /**
     * Returns -1 when the preferences cannot be opened, and 2 when it stores a fresh baseline or
     * the boot id is unchanged. On a new boot it returns 1 if the props hash differs from the
     * stored one, otherwise 0.
     */
    private int checkDeviceState() {
        SharedPreferences sp;
        try {
            // The preferences file is named after the app's package name and encrypted with a
            // MasterKey from the Android Keystore.
            var masterKey = new MasterKey.Builder(this.context).setKeyScheme(KeyScheme.AES256_GCM).build();
            sp = EncryptedSharedPreferences.create(this.context,
                    this.cordova.getActivity().getPackageName(), masterKey, PrefKeyEncryptionScheme.AES256_SIV,
                    PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException | IOException e) {
            Log.e("SrvtMagiskDetectorPlugin", "Unable to open SharedPreferences.", e);
            return -1;
        }
        var spFingerprint = sp.getString("fingerprint", "");
        var fingerprint = Build.FINGERPRINT;
        Log.i("SrvtMagiskDetectorPlugin", "spFingerprint=" + spFingerprint + " \n  fingerprint=" + fingerprint);
        var spBootId = sp.getString("boot_id", "");
        var bootId = readBootId();
        Log.i("SrvtMagiskDetectorPlugin", "spBootId=" + spBootId + " \n  bootId=" + bootId);
        var spPropsHash = sp.getString("props_hash", "");
        // On first run all stored values are empty, so this branch writes the baseline and returns
        // 2.
        if (!spFingerprint.equals(fingerprint) || spBootId.length() <= 0 || spPropsHash.length() <= 0) {
            var edit = sp.edit();
            edit.putString("fingerprint", fingerprint);
            edit.putString("boot_id", bootId);
            edit.putString("props_hash", Native.getPropsHash());
            // apply writes asynchronously, so the method returns without waiting for the disk.
            edit.apply();
            return 2;
        }
        // Stored values are not rewritten on this path, so every later boot is compared against
        // the same baseline hash.
        if (!spBootId.equals(bootId)) {
            return !spPropsHash.equals(Native.getPropsHash()) ? 1 : 0;
        }
        return 2;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (action.equals("init")) {
            if (this.remoteService != null) {
                try {
                    // A RemoteException here skips all later checks and the success callback, and
                    // the catch sends an error instead.
                    exitOnRemoteCheck(this.remoteService.isSuMissing());
                    exitOnMagicMount(Native.haveMagicMount());
                    exitOnSuProcesses(Native.findMagiskdSocket());
                    // The same su check also runs in this process, but its result is only logged.
                    reportSu(Native.haveSu() == 0);
                    exitOnIoctl(Native.testIoctl());
                    reportPropsState(checkDeviceState());
                    // Sent even when an earlier check has scheduled exitApp.
                    callbackContext.success();
                } catch (RemoteException e) {
                    Log.e("SrvtMagiskDetectorPlugin", "RemoteException", e);
                    callbackContext.sendPluginResult(
                            new PluginResult(PluginResult.Status.ERROR, "RemoteException error"));
                }
            } else {
                callbackContext
                        .sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "IRemoteService is Null."));
            }
        }
        // Cordova answers any other action with its invalid-action error.
        return action.equals("init");
    }

    /**
     * onNullBinding runs when RemoteService.onBind returns null, leaving remoteService null. A
     * disconnect leaves the last proxy in place.
     */
    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            remoteService = IRemoteService.RemoteServiceStub.asInterface(service);
        }

        @Override
        public void onNullBinding(ComponentName name) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.context = cordova.getContext();
        var intent = new Intent(cordova.getActivity().getApplicationContext(), RemoteService.class);
        // The bind completes asynchronously, and BIND_AUTO_CREATE starts the service if it is not
        // running.
        this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connection != null) {
            // Releases the binding made in initialize, using the same connection object.
            this.context.unbindService(connection);
        }
    }
}
