package com.cysara.ims.connectionmanager;

import android.util.Log;

/**
 * Loads the JNI library once per class load. A failure is only logged, so the class still loads
 * and any native method here throws UnsatisfiedLinkError when called.
 */
public class ConnectionManagerNativeImpl {
    private static boolean libraryLoaded = false;

    static {
        try {
            Log.i("CMJava", "Loading rcscmclientjni jni library");
            System.loadLibrary("-ims-rcscmjni");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            libraryLoaded = false;
            Log.i("CMJava", "---ERROR in LOADING LIBRARY UnsatisfiedLinkerError EXCEPTION, JNI library is not loaded---");
        } catch (Exception  e) {
            libraryLoaded = false;
            Log.i("CMJava", "---ERROR in LOADING LIBRAY EXCEPTION, JNI library is not loaded---");
        }
    }

    private static ConnectionManagerNativeImpl singletonManager = null;

    /* native context handles, accessed by the JNI layer */
    private int mNativeContext;

    private long mNativeContextLong;

    private ConnectionManagerNativeImpl() {}

    /**
     * Returns the shared instance, or null if the native start fails. The instance is assigned
     * before the native call so that the call receives it. It is reset to null on a nonzero
     * status, so a later call tries again.
     */
    public static ConnectionManagerNativeImpl startService () {
        Log.i("CMJava", "ConnectionManagerNativeImpl startService()");
        if (singletonManager == null) {
            Log.i("CMJava", "ConnectionManagerNativeImpl startService() == null");
            singletonManager = new ConnectionManagerNativeImpl();
            int status = singletonManager.startServiceNative(singletonManager);
            if (status != 0) {
                Log.e("CMJava", "error in starting the service " + status);
                singletonManager = null;
            }
        }
        return singletonManager;
    }

    /* return 0  - on success
     * return !0 - on failure*/
    private native int startServiceNative(Object manager);

    /* return 0  - on success
     * return !0 - on failure*/
    public native int initialize();

    /**
     * Returns null when the native side reports a nonzero status. The feature tag is also kept on
     * the Java object.
     */
    public ConnectionNativeImpl createConnection (String featureTag) {
        Log.i("CMJava", "ConnectionManagerNativeImpl createConnection()");
        ConnectionNativeImpl connection = new ConnectionNativeImpl(featureTag);
        int status = createConnectionNative (connection, featureTag);
        if (status != 0) {
            Log.e("CMJava", "error in creating the connection " + status);
            connection = null;
        }
        return connection;
    }

    /* return 0  - on success
     * return !0 - on failure*/
    private native int createConnectionNative (Object connection, String featureTag);

    /**
     * The singleton is cleared before the native close, so the next startService builds a new
     * instance even if closeNative fails.
     */
    public int close() {
        singletonManager = null;
        return closeNative();
    }

    /* return 0  - on success
     * return !0 - on failure*/
    private native int closeNative();

    /* return 0  - on success
     * return !0 - on failure*/
    public native int triggerRegistration();

    /* return NULL - Failure
     * return non NULL - success */
    public native ConnectionManagerUserConfiguration getUserConfiguration();

    /* return NULL - Failure
     * return non NULL - success */
    public native ConnectionManagerDeviceConfiguration getDeviceConfiguration();

    /* return 0  - on success
     * return !0 - on failure*/
    public native int addListener(ConnectionManagerListener listener);

    /* return 0  - on success
     * return !0 - on failure*/
    public native int removeListener(ConnectionManagerListener listener);

    /* return 0  - on success
     * return !0 - on failure*/
    public native int regRestoration(String call_id, int status);

    /* return 0  - on success
     * return !0 - on failure*/
    public native int getAutoConfigurationXML();
}
