/*
 * Watches connectivity changes while the service runs and turns them into a debounced online flag
 * plus a Lua event. onCreate registers mNetWorkReceiver, which classifies the active network as
 * absent, mobile or Wi-Fi and schedules a delayed message on mHandler. handleMessage then sets the
 * static phoneNetworkEnable and, for the no-network and usable cases, posts phone_network_changed
 * to the GL thread. Broadcasts remove pending messages that the new state contradicts, so a state
 * must survive its delay to take effect. onDestroy clears the queue and unregisters the receiver.
 */
package org.cocos2dx.lua;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class WIFILisService extends Service implements Handler.Callback {

    public static final String CHANNEL_ID_STRING = "lucky_winner";

    /**
     * Message codes for mHandler, each paired with a delay below: no network 500 ms, weak mobile
     * or Wi-Fi 5000 ms, usable network 1000 ms.
     */
    private static final int WHAT_PROMPT_NO_NETWORK = 1002;
    private static final int WHAT_PROMPT_MOBILE_WEAK = 1003;
    private static final int WHAT_PROMPT_WIFI_WEAK = 1004;
    private static final int WHAT_NETWORK_ENABLE = 1005;
    private static final long PROMPT_NO_NETWORK_TIMEOUT = 500;
    private static final long PROMPT_WEAK_NETWORK_TIMEOUT = 5000;
    private static final long NETWORK_ENABLE_TIMEOUT = 1000;

    /**
     * Starts true, so callers see the network as usable until a no-network message has actually
     * fired; being static, it is read without a service reference.
     */
    private static boolean phoneNetworkEnable = true;
    public static boolean isPhoneNetworkEnable() {
        return phoneNetworkEnable;
    }

    /**
     * Handler(Callback) binds to the looper of the thread that constructs the service, the main
     * thread where Android creates services, and routes every message to handleMessage.
     */
    private final Handler mHandler = new Handler(this);

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetWorkReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A plain Binder with no methods, so binding clients get only the service's lifetime, not
        // an interface.
        return new Binder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //取消所有的handler任务
        mHandler.removeCallbacksAndMessages(null);
        //解绑监测网络变化的广播接受者
        unregisterReceiver(mNetWorkReceiver);
    }

    /**
     * 处理手机数据网络连接
     */
    private void dealWithMobile(NetworkInfo info) {
        //手机网络有效，就不该再提示无网络了
        mHandler.removeMessages(WHAT_PROMPT_NO_NETWORK);

        // For a subtype that getNetworkClass maps to NETWORK_CLASS_UNKNOWN, no case matches, so
        // only the pending no-network prompt is cancelled and the flag stays as it was.
        int networkType = info.getSubtype();
        switch (getNetworkClass(networkType)) {
            case NETWORK_CLASS_2_G:
                promptMobileWeakDelay();
                break;
            // 4G falls through to 3G: both restart the 1000 ms usable timer and cancel a pending
            // weak-mobile prompt.
            case NETWORK_CLASS_4_G:

            case NETWORK_CLASS_3_G:

                // Removing before sending restarts the delay, so a burst of broadcasts yields one
                // event 1000 ms after the last of them.
                mHandler.removeMessages(WHAT_NETWORK_ENABLE);
                mHandler.sendEmptyMessageDelayed(WHAT_NETWORK_ENABLE, NETWORK_ENABLE_TIMEOUT);

                mHandler.removeMessages(WHAT_PROMPT_MOBILE_WEAK);
                break;
        }
    }

    /**
     * Restarting the 5000 ms timer means the weak state must persist without a stronger report
     * before the message fires; firing only sets the flag true and sends no Lua event.
     */
    private void promptMobileWeakDelay() {
        mHandler.removeMessages(WHAT_PROMPT_MOBILE_WEAK);
        mHandler.sendEmptyMessageDelayed(WHAT_PROMPT_MOBILE_WEAK, PROMPT_WEAK_NETWORK_TIMEOUT);
    }

    private void promptWiFiWeakDelay() {
        mHandler.removeMessages(WHAT_PROMPT_WIFI_WEAK);
        mHandler.sendEmptyMessageDelayed(WHAT_PROMPT_WIFI_WEAK, PROMPT_WEAK_NETWORK_TIMEOUT);
    }

    /**
     * 连接WiFi提示弱网 or 强网
     */
    private void dealWithWifi(NetworkInfo info){
        //WiFi有效，就不该再提示无网络了
        mHandler.removeMessages(WHAT_PROMPT_NO_NETWORK);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Service.WIFI_SERVICE);
        if (wifiManager == null){
            return;
        }
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo == null){
            return;
        }
        // A null BSSID ends the method after the no-network prompt is cancelled, so neither a
        // usable nor a weak timer is started.
        String bssid = connectionInfo.getBSSID();
        if (bssid == null){
            return;
        }

        // calculateSignalLevel maps RSSI onto levels 0 to 4, so only levels 0 and 1 count as weak;
        // level 3, for example, schedules the usable event instead.
        int level = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 5);
        //信号强度小于2视为弱网
        if (level < 2){
            promptWiFiWeakDelay();
        }
        else {

            mHandler.removeMessages(WHAT_NETWORK_ENABLE);
            mHandler.sendEmptyMessageDelayed(WHAT_NETWORK_ENABLE, NETWORK_ENABLE_TIMEOUT);

            mHandler.removeMessages(WHAT_PROMPT_WIFI_WEAK);
        }

    }

    /**
     * 无网络时延时提示
     */
    private void dealWithNoNetwork(){
        //无网络连接延后500毫秒回调，过滤可能会瞬间出现两次网络有效/无效的情况
        mHandler.removeMessages(WHAT_PROMPT_NO_NETWORK);
        // A link that dropped before its usable or weak timer ran no longer counts as usable.
        mHandler.removeMessages(WHAT_NETWORK_ENABLE);
        mHandler.removeMessages(WHAT_PROMPT_MOBILE_WEAK);
        mHandler.removeMessages(WHAT_PROMPT_WIFI_WEAK);
        mHandler.sendEmptyMessageDelayed(WHAT_PROMPT_NO_NETWORK, PROMPT_NO_NETWORK_TIMEOUT);
    }

    /**
     * 对延时回调消息的处理
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Example: Wi-Fi drops, then a mobile 3G broadcast arrives 200 ms later. The no-network
        // message is removed before its 500 ms elapse, so no false event is sent, and true is sent
        // 1000 ms after the 3G broadcast.
        switch (msg.what) {
            case WHAT_PROMPT_NO_NETWORK://手机网络无效，也没有WiFi的情况

                phoneNetworkEnable = false;
                // The Lua call is deferred 100 ms onto the GL thread through AppActivity instead
                // of running on this handler's thread; it is sent each time the message fires,
                // even if the flag already had this value.
                AppActivity.runOnGLThreadDelayed(() -> LuaAndroidTools.luaEvent("phone_network_changed","false"), 100);
                break;
            case WHAT_PROMPT_MOBILE_WEAK://手机网络弱网

                phoneNetworkEnable = true;
                break;
            case WHAT_PROMPT_WIFI_WEAK://WiFi弱网

                phoneNetworkEnable = true;
                break;
            case WHAT_NETWORK_ENABLE: //网络有效

                phoneNetworkEnable = true;
                AppActivity.runOnGLThreadDelayed(() -> LuaAndroidTools.luaEvent("phone_network_changed","true"), 100);
                break;
        }
        // Returning true marks every message as handled, including what values not listed above.
        return true;
    }


    /**
     * 监测网络变化
     * 变化的情况有：无网络-》有WiFi连接；无网络-》有数据连接；WiFi变成数据连接；数据连接变成WiFi连接
     */
    private final BroadcastReceiver mNetWorkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                //获取ConnectivityManager
                ConnectivityManager connMgr = (ConnectivityManager)
                        WIFILisService.this.getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                if (connMgr == null) {
                    return;
                }
                //获取活跃网络
                NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
                // A disconnected or unavailable active network is treated the same as having none.
                if (activeNetwork == null
                        || !activeNetwork.isConnected()
                        || !activeNetwork.isAvailable()) {
                    //当没有网络的时候
                    dealWithNoNetwork();
                    return;
                }
                int networkType = activeNetwork.getType();
                // Types other than mobile and Wi-Fi, such as Ethernet, match no case and change
                // nothing, leaving any pending message to fire.
                switch (networkType) {
                    case ConnectivityManager.TYPE_MOBILE:
                        dealWithMobile(activeNetwork);
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        dealWithWifi(activeNetwork);
                        break;
                }
            }
        }
    };

    public static final int NETWORK_CLASS_UNKNOWN = 0;
    public static final int NETWORK_CLASS_2_G = 1;
    public static final int NETWORK_CLASS_3_G = 2;
    public static final int NETWORK_CLASS_4_G = 3;

    public static final int NETWORK_TYPE_LTE_CA = 19;
    /**
     * Buckets a TelephonyManager subtype into 2G, 3G or 4G; NETWORK_TYPE_LTE_CA is matched as a
     * literal next to LTE, and any subtype not listed returns NETWORK_CLASS_UNKNOWN.
     */
    private static int getNetworkClass(int subtype){
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NETWORK_CLASS_2_G;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NETWORK_CLASS_3_G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case NETWORK_TYPE_LTE_CA:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NETWORK_CLASS_4_G;
            default:
                return NETWORK_CLASS_UNKNOWN;
        }
    }
}
