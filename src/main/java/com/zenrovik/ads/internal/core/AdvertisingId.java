/*
 * Obtains the Google Play services advertising id by binding to its identifier service and calling
 * it over a raw Binder with hand-written Parcel transactions. When that gives no id, it falls back
 * to a locally made id persisted through WudiPre. init runs the fetch on a lazily created
 * singleton, and the static getters read the fields it filled, so they return null and false until
 * init has finished. The fetch blocks its thread while it waits for the service connection, and it
 * unbinds before returning.
 */
package com.zenrovik.ads.internal.core;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.cache.WudiPre;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@TargetApi(9)
public class AdvertisingId {

    private static final String TAG = "AdvertisingId";
    private static final String ADVERTISING_ID_SERVICE_NAME = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /**
     * Created on first use by getInstance; init and both getters share this one object.
     */
    private static AdvertisingId instance;

    /**
     * 广告id
     */
    private String advertisingIdentifier = null;
    /**
     * 禁止跟踪
     */
    private boolean limitedAdvertisingTracking = false;

    private static AdvertisingId getInstance() {
        if (instance == null) {
            instance = new AdvertisingId();
        }
        return instance;
    }

    public static void init(Context c) {
        getInstance().fetchAdvertisingId(c);
    }

    public static String getAdvertisingTrackingId() {
        return getInstance().advertisingIdentifier;
    }

    static boolean getLimitedAdTracking() {
        return getInstance().limitedAdvertisingTracking;
    }

    private AdvertisingId() {
    }

    /**
     * Passes the IBinder from the binding callback to the thread waiting in fetchAdvertisingId
     * through a blocking queue.
     */
    private static class GoogleAdvertisingServiceConnection implements ServiceConnection {

        boolean _consumed;
        private final BlockingQueue<IBinder> _binderQueue;

        public GoogleAdvertisingServiceConnection() {
            _consumed = false;
            _binderQueue = new LinkedBlockingQueue<>();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                _binderQueue.put(service);
            } catch (InterruptedException e) {
                Log.printStackTrace(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //Do nothing
        }

        /**
         * Blocks in take() until onServiceConnected has queued the binder. Each connection object
         * serves one caller only, and a second call throws IllegalStateException even while the
         * first is still waiting.
         */
        IBinder getBinder() throws InterruptedException {
            if (_consumed) {
                throw new IllegalStateException();
            }
            _consumed = true;
            return _binderQueue.take();
        }
    }

    private interface GoogleAdvertisingInfo extends IInterface {
        String getId() throws RemoteException;

        boolean getEnabled(boolean paramBoolean) throws RemoteException;
    }

    private abstract static class GoogleAdvertisingInfoBinder extends Binder implements GoogleAdvertisingInfo {
        /**
         * If the binder lives in this process and already implements the interface, it is used
         * directly; otherwise, as for a remote service process, calls go through the Parcel proxy
         * below. A null binder gives null.
         */
        static GoogleAdvertisingInfo create(IBinder binder) {
            if (binder == null) return null;

            IInterface iInterface = binder.queryLocalInterface(ADVERTISING_ID_SERVICE_NAME);

            if (iInterface instanceof GoogleAdvertisingInfo)
                return (GoogleAdvertisingInfo) iInterface;
            else
                return new GoogleAdvertisingInfoImplementation(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This is the server side of the same protocol: code 1 answers with the id string, and
            // code 2 reads an int flag and answers 1 or 0. Each case checks the interface token
            // first, so mismatched callers are rejected.
            switch (code) {
                case 1:
                    data.enforceInterface(ADVERTISING_ID_SERVICE_NAME);
                    String id = getId();
                    reply.writeNoException();
                    reply.writeString(id);
                    return true;
                case 2:
                    data.enforceInterface(ADVERTISING_ID_SERVICE_NAME);
                    boolean limitAdTracking = getEnabled(0 != data.readInt());
                    reply.writeNoException();
                    reply.writeInt(limitAdTracking ? 1 : 0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class GoogleAdvertisingInfoImplementation implements GoogleAdvertisingInfo {
            private final IBinder _binder;

            GoogleAdvertisingInfoImplementation(IBinder binder) {
                _binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return _binder;
            }

            @Override
            public String getId() throws RemoteException {
                // Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws; readException rethrows any exception the service wrote
                // before the string is read.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ADVERTISING_ID_SERVICE_NAME);
                    _binder.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean getEnabled(boolean paramBoolean) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ADVERTISING_ID_SERVICE_NAME);
                    // The boolean travels as an int, 1 for true, and the reply int is turned back
                    // into a boolean by comparing it with 0.
                    data.writeInt(paramBoolean ? 1 : 0);
                    _binder.transact(2, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }

    private void fetchAdvertisingId(Context context) {
        boolean isGoogleBound = false;
        GoogleAdvertisingServiceConnection googleServiceConnection = new GoogleAdvertisingServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        try {
            // BIND_AUTO_CREATE starts the service if needed; when bindService returns false, both
            // fields stay unchanged and the finally block supplies the fallback id.
            isGoogleBound = context.bindService(intent, googleServiceConnection, Context.BIND_AUTO_CREATE);
            if (isGoogleBound) {
                GoogleAdvertisingInfo googleAdvertisingInfo = GoogleAdvertisingInfoBinder.create(googleServiceConnection.getBinder());
                advertisingIdentifier = googleAdvertisingInfo.getId();
                // Stores the boolean answered to transaction code 2 when it is asked with the
                // argument true.
                limitedAdvertisingTracking = googleAdvertisingInfo.getEnabled(true);
            }
        } catch (Exception e) {
            // Any failure, such as a RemoteException or an interrupted wait, is only logged, so
            // the finally block still supplies an id.
            Log.printStackTrace(e);
        } finally {
            // Unbinding happens only after a successful bind, since unbindService on a connection
            // that was never registered throws.
            if (isGoogleBound)
                context.unbindService(googleServiceConnection);
            Log.d(TAG, "google advertising id = " + advertisingIdentifier);
            // Without a Google id, reuse the stored one or create and store a new local id
            if (TextUtils.isEmpty(advertisingIdentifier)) {
                String adId = WudiPre.getAdvertisingId();
                if (!TextUtils.isEmpty(adId)) {
                    advertisingIdentifier = adId;
                } else {
                    advertisingIdentifier = "wudi_" + UUID.randomUUID().toString();
                    WudiPre.setAdvertisingId(advertisingIdentifier);
                }
            } else {
                // A Google id overwrites the stored one, so a later run without Play services
                // reuses the last Google id seen instead of a locally made one.
                WudiPre.setAdvertisingId(advertisingIdentifier);
            }
        }
    }
}
