/*
 * Boots a Cordova activity under Robolectric so tests can drive the plugin as a page would. start
 * installs the in-memory keystore provider and registers a binder for binds to RemoteService, then
 * builds the activity. While the activity is built, loadConfig reads plugin.xml. exec calls the
 * plugin directly and keeps every PluginResult in results instead of sending it to a web page.
 */
package io.github.torsaro.magiskdetector;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Xml;

import java.io.FileInputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Test-side Cordova host: an app's MainActivity configured by plugin.xml, plus the keystore and the
 * service binding that Robolectric leaves out.
 */
public class CordovaHost extends CordovaActivity {
    /** What the plugin's callbacks would have sent to the page. */
    final List<PluginResult> results = new ArrayList<>();

    /** The binder that Android hands to the plugin's bindService once RemoteService is up. */
    static IBinder remoteServiceBinder() {
        var intent = new Intent(RuntimeEnvironment.getApplication(), RemoteService.class);
        // create() runs the service's onCreate before onBind, so the binder comes from a service
        // that is fully set up.
        return Robolectric.buildService(RemoteService.class, intent).create().get().onBind(intent);
    }

    /** Starts the app with remoteService as RemoteService's binding; Cordova then loads the plugin. */
    static ActivityController<CordovaHost> start(IBinder remoteService) {
        ShadowLog.stream = System.out;
        // Removed first because Security.addProvider ignores a provider whose name is already
        // installed, and each test calls start again.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        var app = RuntimeEnvironment.getApplication();
        // Registered before setup() so that the bind the plugin makes while the activity starts
        // receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RemoteService.class),
                new ComponentName(app, RemoteService.class), remoteService);
        var controller = Robolectric.buildActivity(CordovaHost.class).setup();
        // Runs what setup posted to the main looper, such as the service connection callback,
        // before any test calls exec.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl was set by loadConfig, which CordovaActivity.onCreate calls before this line.
        loadUrl(launchUrl);
    }

    @Override
    protected void loadConfig() {
        var parser = new ConfigXmlParser();
        // A relative path, so it resolves against the test's working directory. Any read or parse
        // failure aborts startup as an IllegalStateException.
        try (var in = new FileInputStream("plugin.xml")) {
            var xml = Xml.newPullParser();
            xml.setInput(in, "UTF-8");
            parser.parse(xml);
        } catch (Exception e) {
            throw new IllegalStateException("Can't read plugin.xml", e);
        }
        preferences = parser.getPreferences();
        // Intent extras can override preferences read from plugin.xml.
        preferences.setPreferencesBundle(getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
    }

    SrvtMagiskDetectorPlugin plugin() {
        return (SrvtMagiskDetectorPlugin) appView.getPluginManager().getPlugin("SrvtMagiskDetectorPlugin");
    }

    /** The page's cordova.exec(ok, fail, "SrvtMagiskDetectorPlugin", action, []). */
    boolean exec(String action) {
        // The action gets empty arguments and runs on the calling thread. The overridden
        // sendPluginResult records each result, so a test counts results to see how many callbacks
        // fired.
        return plugin().execute(action, new JSONArray(), new CallbackContext(action, appView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                results.add(pluginResult);
            }
        });
    }
}
