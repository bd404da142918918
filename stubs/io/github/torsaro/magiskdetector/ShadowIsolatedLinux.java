/*
 * Returns 99000 for every caller, where the real getuid returns the process's own uid.
 */
package io.github.torsaro.magiskdetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stand-in for Android's isolated process: android:isolatedProcess="true" runs RemoteService
 * under a uid of 99000-99999, which Os.getuid() answers here.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowIsolatedLinux extends ShadowLinux {
    @Implementation
    protected int getuid() {
        return 99000;
    }
}
