/*
 * Runs the plugin inside CordovaHost and judges each outcome by the last log line under the
 * plugin's tag, by toasts, by whether the activity is finishing, and by the collected results.
 * Tests configured with ShadowIsolatedLinux report an isolated uid to the service. Tests without
 * it take the non-isolated path. The keystore provider and the registered binder are set up again
 * by every start.
 */
package io.github.torsaro.magiskdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme;
import androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme;
import androidx.security.crypto.MasterKey;
import androidx.security.crypto.MasterKey.KeyScheme;

import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.time.Duration;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SrvtMagiskDetectorPluginTest {
    private static String lastReport() {
        // Takes the newest entry. If nothing has been logged under the tag, this throws
        // IndexOutOfBoundsException.
        var logs = ShadowLog.getLogsForTag("SrvtMagiskDetectorPlugin");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    @Config(shadows = ShadowIsolatedLinux.class)
    public void cleanInitRunsEveryCheckAndKeepsTheApp() throws Exception {
        var host = CordovaHost.start(CordovaHost.remoteServiceBinder());
        // Exactly one bound connection shows that the plugin bound RemoteService during start.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        var activity = host.get();
        assertTrue(activity.exec("init"));
        assertEquals("propsState=2", lastReport());
        // A second init gives the same report, so repeating init does not change the state it
        // logs.
        assertTrue(activity.exec("init"));
        assertEquals("propsState=2", lastReport());
        // Waits out the three-second delay seen in the socket test. Without a root finding, no
        // toast appears and the activity keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(2, activity.results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), activity.results.get(1).getStatus());
        // An executable su file under target/path makes the next init show the root toast. The
        // file is deleted right after exec because the toast was already shown during the call.
        var su = Files.createDirectories(Path.of("target", "path")).resolve("su");
        Files.writeString(su, "").toFile().setExecutable(true);
        activity.exec("init");
        Files.delete(su);
        assertEquals("Device is rooted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = ShadowIsolatedLinux.class)
    public void aMagiskdSocketShowsTheToastThenFinishesAfterThreeSeconds() throws Exception {
        var activity = CordovaHost.start(CordovaHost.remoteServiceBinder()).get();
        var path = Path.of("target", "magiskd-test.sock");
        Files.deleteIfExists(path);
        try (var socket = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            // Counts matching sockets before the bind. Binding one more socket must raise the
            // count by exactly one.
            var before = Native.findMagiskdSocket();
            socket.bind(UnixDomainSocketAddress.of(path));
            assertEquals(before + 1, Native.findMagiskdSocket());
            // Cordova's bridge thread has no looper.
            var bridge = new Thread(() -> activity.exec("init"));
            bridge.start();
            bridge.join();
        } finally {
            Files.deleteIfExists(path);
        }
        // At 2999 ms the toast is shown but the activity is not yet finishing. One more
        // millisecond reaches 3000 ms, and the finish runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals("Device is rooted", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNonIsolatedServiceLeavesTheRemoteServiceNull() {
        var activity = CordovaHost.start(CordovaHost.remoteServiceBinder()).get();
        assertTrue(activity.exec("init"));
        assertError("IRemoteService is Null.", activity);
    }

    @Test
    public void aFailingBinderCallGivesTheRemoteExceptionError() {
        // DeadObjectException is a RemoteException, so every transact to this binder fails the way
        // a dead service would.
        var activity = CordovaHost.start(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
                throw new DeadObjectException();
            }
        }).get();
        assertTrue(activity.exec("init"));
        assertError("RemoteException error", activity);
    }

    /**
     * Requires exactly one result, with ERROR status and this exact message.
     */
    private static void assertError(String message, CordovaHost activity) {
        assertEquals(1, activity.results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), activity.results.get(0).getStatus());
        assertEquals(message, activity.results.get(0).getStrMessage());
    }

    @Test
    @Config(shadows = ShadowIsolatedLinux.class)
    public void remoteServiceAnswersThroughTheProxy() throws Exception {
        var service = CordovaHost.remoteServiceBinder();
        var handled = new boolean[1];
        // A plain Binder has no attached local interface, so asInterface must return the proxy.
        // Each call then goes through transact into the real service binder.
        var remote = IRemoteService.RemoteServiceStub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                handled[0] = service.transact(code, data, reply, flags);
                return handled[0];
            }
        });
        assertFalse(remote instanceof IRemoteService.RemoteServiceStub);
        assertEquals(Native.haveSu() == 0, remote.isSuMissing());
        // Shows the answer came through the service's transact, not from a local call.
        assertTrue(handled[0]);
    }

    @Test
    @Config(shadows = ShadowIsolatedLinux.class)
    public void deviceStateAfterARebootComparesThePropsHash() throws Exception {
        var activity = CordovaHost.start(CordovaHost.remoteServiceBinder()).get();
        // Opens the encrypted prefs with the package name and these schemes, so the values written
        // here are the ones init reads.
        var masterKey = new MasterKey.Builder(activity).setKeyScheme(KeyScheme.AES256_GCM).build();
        var prefs = EncryptedSharedPreferences.create(activity, activity.getPackageName(), masterKey,
                PrefKeyEncryptionScheme.AES256_SIV, PrefValueEncryptionScheme.AES256_GCM);
        // Same fingerprint and props hash but a different boot_id gives propsState=0. Changing
        // only props_hash then gives 1.
        prefs.edit().putString("fingerprint", Build.FINGERPRINT).putString("boot_id", "an earlier boot")
                .putString("props_hash", Native.getPropsHash()).commit();
        activity.exec("init");
        assertEquals("propsState=0", lastReport());
        prefs.edit().putString("props_hash", "another hash").commit();
        activity.exec("init");
        assertEquals("propsState=1", lastReport());
        // With the provider gone, the master key can no longer be reached, and init reports -1.
        Security.removeProvider("AndroidKeyStore");
        activity.exec("init");
        assertEquals("propsState=-1", lastReport());
    }

    @Test
    @Config(shadows = ShadowIsolatedLinux.class)
    public void destroyingTheActivityUnbindsTheService() {
        var host = CordovaHost.start(CordovaHost.remoteServiceBinder());
        // The connection is captured before destroy, because the test needs the same object to
        // find among the unbound connections.
        var connection = host.get().plugin().connection;
        host.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(connection));
    }

    @Test
    public void anyOtherActionIsRefusedAndSendsNothing() {
        var activity = CordovaHost.start(CordovaHost.remoteServiceBinder()).get();
        // An unknown action returns false and never calls back, so results stays empty.
        assertFalse(activity.exec("coolMethod"));
        assertTrue(activity.results.isEmpty());
    }
}
