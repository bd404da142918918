/*
 * Exposes the detection checks as static native methods, and the static block loads their library
 * when the class is first initialised.
 */
package io.github.torsaro.magiskdetector;

public class Native {
    static {
        System.loadLibrary("vvb2060");
    }

    static native int haveSu();

    static native int haveMagicMount();

    static native int findMagiskdSocket();

    static native int testIoctl();

    static native String getPropsHash();
}
