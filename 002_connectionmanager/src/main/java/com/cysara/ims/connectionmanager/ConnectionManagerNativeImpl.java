/*
 * Java side of a native connection-manager service whose JNI library is loaded once in the static
 * initializer. startService keeps one shared instance, kept only when native startup returns 0.
 * createConnection builds ConnectionNativeImpl objects per feature tag in the same way and returns
 * null on a non-zero status. close drops the shared instance and then shuts down the native side.
 * Most other operations are native methods returning int status codes.
 */
package com.cysara.ims.connectionmanager;

import android.util.Log;

public class ConnectionManagerNativeImpl {
    private static boolean  libraryLoaded   = false;
    private int     mNativeContext; /* accessed by native methods */
    private long    mNativeContextLong;
    private static  ConnectionManagerNativeImpl  singletonManager = null;

    static {
        // A load failure is only logged, so the class still initializes; later calls to any native
        // method then throw UnsatisfiedLinkError.
        try {
            Log.i("CMJava", "Loading rcscmclientjni jni library");
            System.loadLibrary("-ims-rcscmjni");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError uke) {
            libraryLoaded = false;
            Log.i("CMJava","---ERROR in LOADING LIBRARY UnsatisfiedLinkerError EXCEPTION, JNI library is not loaded---");
        } catch (Exception e) {
            libraryLoaded = false;
            Log.i("CMJava","---ERROR in LOADING LIBRAY EXCEPTION, JNI library is not loaded---");
        }
    }

    /**
     * Result categories for manager operations.
     */
    public enum CM_STATUSCODE {

        CM_SUCCESS,
        CM_FAILURE,
        CM_MEMORY_ERROR,
        CM_INVALID_LISTENER,
        CM_INVALID_PARAM,
        CM_SERVICE_NOTALLOWED,
        CM_SERVICE_UNAVAILABLE,
        CM_INVALID_FEATURE_TAG,
        CM_DNSQUERY_PENDING,
        CM_DNSQUERY_FAILURE,
        CM_SERVICE_DIED,
        CM_MESSAGE_NOTALLOWED
    };
    /**
     * Lifecycle states of the native service, from DEINIT through init, success or failure, to
     * death, closing and restart.
     */
    enum CM_STATUS {
        CM_STATUS_DEINIT,
        CM_STATUS_INIT_IN_PROGRESS,
        CM_STATUS_SUCCESS,
        CM_STATUS_FAILURE,
        CM_STATUS_SERVICE_DIED,
        CM_STATUS_SERVICE_CLOSING,
        CM_STATUS_SERVICE_RESTARTED

    };

    /**
     * Private so that instances come only from startService.
     */
    private ConnectionManagerNativeImpl(){};

    /**
     * Lazily creates the shared instance and hands it to native code. A non-zero native status
     * discards it and returns null, so the next call tries again from scratch; once set, later
     * calls return the same object without calling native code.
     */
    public static ConnectionManagerNativeImpl startService(){
        Log.i("CMJava", "ConnectionManagerNativeImpl startService()");
        if(singletonManager == null) {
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

    private  native int startServiceNative(Object manager);
    public native int initialize( );

    /**
     * The Java object is created first so that native code can bind its context to it. Callers
     * must null-check the result, since any non-zero status yields null.
     */
    public ConnectionNativeImpl createConnection(String feature_tag) {
        Log.i("CMJava", "ConnectionManagerNativeImpl createConnection()");
        ConnectionNativeImpl connection = new ConnectionNativeImpl(feature_tag);
        int status = createConnectionNative(connection, feature_tag);
        if (status != 0) {
            Log.e("CMJava", "error in creating the connection " + status);
            connection = null;
        }
        return connection;
    }

    private  native int createConnectionNative(Object connection, String feature_tag);
    /**
     * The shared reference is cleared before the native call, so a later startService builds a new
     * instance even if closeNative reports an error.
     */
    public int close( ) {
        singletonManager = null;
        return closeNative();
    }

    private native int closeNative();

    public native int triggerRegistration( );

    public native ConnectionManagerUserConfiguration getUserConfiguration( );

    public native ConnectionManagerDeviceConfiguration getDeviceConfiguration( );

    public native int addListener(ConnectionManagerListener reference);

    public native int removeListener(ConnectionManagerListener reference);

    public native int regRestoration(String callId, int status);

    public native int getAutoConfigurationXML( );

    public native int triggerReRegistration( );
}
