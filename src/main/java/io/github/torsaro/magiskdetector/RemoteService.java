/*
 * Serves isSuMissing from the native su check run in the service's own process, and gives its
 * binder only to processes with an isolated uid.
 */
package io.github.torsaro.magiskdetector;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.system.Os;

public class RemoteService extends Service {
    private final IRemoteService.RemoteServiceStub binder = new IRemoteService.RemoteServiceStub() {
        @Override
        public boolean isSuMissing() {
            return Native.haveSu() == 0;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Only bind for isolated-process uids
        if (Os.getuid() % 100000 < 90000) {
            // For example, uid 10123 leaves 10123 (below 90000) and gets null, while uid 1099005
            // leaves 99005 and gets the binder.
            return null;
        }
        return binder;
    }
}
