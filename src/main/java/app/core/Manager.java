/*
 * Runs one VPN proxy session. start reads address lists and login data from an Intent, builds the
 * tun interface, takes a wake lock and launches the native proxy on a new thread, passing a login
 * JSON and a hex endpoint list. proxyMessage receives the proxy's start and stop reports on the
 * main-looper handler, moves the shared AtomicInteger state and bumps generation so that the
 * periodic sleep and free-trial checks for an ended session quit. stop only asks the native proxy
 * to stop, and the tun and wake lock are released when the TYPE_STOP report arrives. Every state
 * change is broadcast within the app's own package.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one proxy session through STOP, PROCESS and START. start moves STOP to PROCESS, the
 * proxy's TYPE_START report moves PROCESS to START, stop moves START to PROCESS, and the TYPE_STOP
 * report returns to STOP.
 */
class Manager {

    private MainService service;
    /**
     * Read and changed both by callers and by runnables on the main looper, so each transition
     * goes through compareAndSet and happens at most once.
     */
    private AtomicInteger state = new AtomicInteger(STATE_STOP);
    private Handler handler;
    private int generation = 0;  // 每次reconnect就加1, 用以区分检测的对象
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Set by start from the id prefix and read later when TYPE_START arrives, to decide whether to
     * schedule the free-trial check.
     */
    private boolean freeTrial = false;
    private int mode = MODE_VPN;
    /**
     * Raw lists of dotted IPv4 strings taken from the start Intent; they feed both the tun
     * addresses in recreateVpn and the hex endpoint list built in start.
     */
    private ArrayList mS01IpList = new ArrayList();
    private ArrayList mNatIpList = new ArrayList();
    private ArrayList mNatIpList2 = new ArrayList();
    /**
     * Payload of the last TYPE_START report, sent again as JSON each time notifyState runs in
     * STATE_START.
     */
    private String pending = "";

    /**
     * Filled only when MainActivity.isMqjsq is set; its addresses are added to the tun in that
     * case.
     */
    DomainIpManager dynamicIps = new DomainIpManager();

    private ParcelFileDescriptor tunFd;  // 只在start时创建, stop时关闭

    /**
     * Delegates to recreateVpn, which refuses to run in STATE_STOP, so start must have left STOP
     * before calling this.
     */
    private boolean createVpn() {
        CacheLogger.logDebug("Manager", "createVpn");
        return recreateVpn();
    }

    private void closeTun() {
        // The wake lock is released before the tun is closed, so it is released even if close
        // throws. On an IOException tunFd stays non-null.
        if(wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (tunFd == null) {
            CacheLogger.logWarn("Manager", "mTun == null");
        } else {
            try {
                tunFd.close();
                tunFd = null;
            } catch (IOException e) {
                CacheLogger.logWarn("Manager", "close mTun fail");
            }
        }
    }

    /**
     * One-shot check 600000 ms (ten minutes) after the session reached START; if generation has
     * not changed by then, it sends an alert JSON and calls stop.
     */
    private void scheduleFreeCheck(final int gen) {
        Message msg = Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
                if (generation != gen) {
                    CacheLogger.logDebug("Manager", "freeChecker quit");
                    return;
                }
                CacheLogger.touchFile(".free_stop", true);
                String message = "{\"type\":\"_alert\",\"title\":\"Free trial end\",\"message\":\"\"}";
                sendJson(message);
                stop();
            }
        });
        handler.sendMessageDelayed(msg, 600000);
    }

    private void initDynamicIps() {
        ArrayList iplist = new ArrayList(Arrays.asList(
                "203.0.113.1",
                "203.0.113.2",
                "203.0.113.3",
                "203.0.113.4",
                "203.0.113.5",

                "203.0.113.6",
                "203.0.113.7",
                "203.0.113.8",
                "203.0.113.9",
                "203.0.113.10",

                "203.0.113.11",
                "203.0.113.12"
        ));

        dynamicIps.tag = "DIM-D";
        dynamicIps.context = service;

        // With the twelve addresses listed above this allows 12 + 30 = 42 addresses.
        dynamicIps.maxIpCount = iplist.size() + 30;
        dynamicIps.prefsName = "sp_dynamic_ip";

        // 2022/1/1
        dynamicIps.initLoad(iplist, 1640995200L);
    }

    /**
     * Builds a new tun from the current address lists. Returns false in STATE_STOP or when
     * establish gives no descriptor.
     */
    private boolean recreateVpn() {
        CacheLogger.logDebug("Manager", "reCreateVPN");
        if (state.get() == STATE_STOP) {
            CacheLogger.logWarn("Manager", "reCreateVPN, STATE_STOP");
            return false;
        }

        // Any previous tun is closed first, so at most one descriptor is held at a time.
        if (tunFd != null) {
            try {
                tunFd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            tunFd = null;
        }

        VpnService.Builder builder = service.new Builder(); // 必须在service内new
        // A HashSet removes addresses that appear in more than one list. The NAT lists are used
        // only in MODE_VPN.
        HashSet addrSet = new HashSet();
        if (mode == MODE_VPN) {
            addrSet.addAll(mNatIpList);
            addrSet.addAll(mNatIpList2);
        }
        CacheLogger.logDebug("Manager", "n size=" + addrSet.size());
        if (MainActivity.isMqjsq) {
            addrSet.addAll(mS01IpList);
            CacheLogger.logDebug("Manager", "s size=" + mS01IpList.size());

            addrSet.addAll(dynamicIps.getIps());
            CacheLogger.logDebug("Manager", "d size=" + dynamicIps.getIps().size());

            addrSet.add("203.0.113.100");
        }
        // These two are always added, so the builder gets at least two addresses even when every
        // list is empty.
        addrSet.add("172.20.10.1");
        addrSet.add("1.2.3.4");
        CacheLogger.logInfo("Manager", "a size=" + addrSet.size());

        Iterator addrSetIt = addrSet.iterator();
        while(addrSetIt.hasNext()) {
            String addr = (String)addrSetIt.next();
            // Each address is added as a single host (/32).
            builder.addAddress(addr, 32);
        }

        // VpnService.Builder.establish returns null when the app is not prepared for VPN use, and
        // this is reported to the caller as false.
        tunFd = builder.establish();
        if (tunFd == null) {
            CacheLogger.logWarn("Manager", "mTun == null");
            return false;
        }

        return true;
    }

    /**
     * Re-posts itself every 1000 ms with the same gen, so the loop runs until generation changes.
     */
    private void scheduleSleepCheck(final int gen) {
        final long startTime = System.currentTimeMillis();
        Message msg = Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
                if (generation != gen) {
                    CacheLogger.logDebug("Manager", "sleepChecker quit");
                    return;
                }
                // For example, a check posted at t normally runs near t+1000; a diff above 3000
                // means the main looper ran it more than 3 s late, so it is reported as a sleep.
                long timeDiff = System.currentTimeMillis() - startTime;
                if (timeDiff > 3000) {
                    CacheLogger.logWarn("Manager", "in sleep!!!! timeDiff=" + timeDiff);
                    CacheLogger.touchFile(".sleep", true);
                    sendBroadcast("BROADCAST_BACKGROUND", ".sleep");
                }

                scheduleSleepCheck(gen);  // 循环
            }
        });
        handler.sendMessageDelayed(msg, 1000);
    }

    void sendBroadcast(String type, String value) {
        // setPackage keeps the broadcast inside this app's package, so only its own receivers get
        // it.
        Intent intent = new Intent("BROADCAST_com.mqjsq");
        intent.putExtra("type", type);
        intent.putExtra("value", value);
        if(service == null) {
            CacheLogger.logWarn("Manager", "mService == null");
        } else {
            intent.setPackage(service.getPackageName()); // 广播, 指定包名
            service.sendBroadcast(intent);
        }
    }

    /**
     * Reads state once, does side work for that state, then posts a BROADCAST_STATE broadcast with
     * its name to the main looper. Unknown values are logged and nothing is broadcast.
     */
    void notifyState() {
        final String stateName;
        final int current = state.get();
        switch (current) {
            case STATE_STOP:
                // start calls touchFile(".kill", true) and a TYPE_STOP report calls it with false.
                // If the marker is present here, a background ".kill" broadcast is sent unless
                // ".crash" exists, and then touchFile is called with false.
                if (CacheLogger.fileExists(".kill")) {
                    if (!CacheLogger.fileExists(".crash"))  {
                        sendBroadcast("BROADCAST_BACKGROUND", ".kill");
                    }
                    CacheLogger.touchFile(".kill", false);
                }
                stateName = "STATE_STOP";
                break;
            case STATE_PROCESS:
                stateName = "STATE_PROCESS";
                break;
            case STATE_START:
                // Sends the last TYPE_START payload again, so listeners that ask for the state
                // also get the session's data.
                if (!pending.isEmpty()) {
                    sendJson(pending);
                }
                stateName = "STATE_START";
                break;
            default:
                CacheLogger.logWarn("Manager", "unknown state=" + current);
                return;
        }
        Message msg = Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
                sendBroadcast("BROADCAST_STATE", stateName);
            }
        });
        handler.sendMessage(msg);
    }

    /**
     * Only proceeds from STOP. Any other state is refused and rebroadcast so callers see where
     * things stand. Every failure after this point must set STOP again, or start could never run
     * again.
     */
    void start(Intent intent) {
        if (!state.compareAndSet(STATE_STOP, STATE_PROCESS)) {
            CacheLogger.logWarn("Manager", "start fail, state not STATE_STOP, mState=" + state.get());
            notifyState();
            return;
        }
        CacheLogger.logInfo("Manager", "set state to STATE_PROCESS, mState=" + state.get() + "," + state.hashCode());
        notifyState();

        if (MainActivity.isMqjsq) {
            initDynamicIps();
        }

        String cert;
        try {
            mS01IpList = intent.getStringArrayListExtra("s01_ip");
            if (mS01IpList == null) {
                CacheLogger.logWarn("Manager", "no mS01IpList");
                mS01IpList = new ArrayList();
            }
            CacheLogger.logDebug("Manager", "s size=" + mS01IpList.size());

            mNatIpList = intent.getStringArrayListExtra("n1_ip");
            mNatIpList2 = intent.getStringArrayListExtra("n2_ip");
            // If either NAT list is missing, both are reset to empty, so the two lists are always
            // present together.
            if (mNatIpList == null || mNatIpList2 == null) {
                CacheLogger.logWarn("Manager", "no natIpList");
                mNatIpList = new ArrayList();
                mNatIpList2 = new ArrayList();
            }
            CacheLogger.logDebug("Manager", "n size=" + mNatIpList.size() + " " +  mNatIpList2.size());
        } catch (Exception e) {
            CacheLogger.logWarn("Manager", "intent.getSerializableExtra fail, e=" + e);
        }

        // A missing "mode" extra means MODE_VPN, which routes the NAT lists into both the tun and
        // the endpoint list.
        mode = intent.getIntExtra("mode", MODE_VPN);
        if (!createVpn()) {
            CacheLogger.logWarn("Manager", "createVPN fail");
            // Going back to STOP here is what allows a later start to pass its compareAndSet.
            state.set(STATE_STOP);
            notifyState();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                CacheLogger.logWarn("Manager", "pm == null");
            } else {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                // The wake lock expires after 86400000 ms (24 hours) and is released early by
                // closeTun when the session stops. On versions below N none is taken.
                wakeLock.acquire(86400000L);
            }
        }

        String id = intent.getStringExtra("id");
        String loginCert = intent.getStringExtra("cert");
        String ispPrefered = intent.getStringExtra("isp");

        String servers = intent.getStringExtra("servers");
        if(servers == null) {
            CacheLogger.logWarn("Manager", "no servers");
            servers = "";
        }

        JSONObject login = new JSONObject();
        try {
            login.put("type", "login");
            login.put("id", id);
            login.put("session", "_MD5_678901234567890123456789012");
            login.put("version", "2");
            login.put("platform", MainActivity.isMqjsq ? "phone" : "google");
            login.put("build", "141");

            // Only MODE_TCP adds these three address fields to the login JSON.
            if (mode == MODE_TCP) {
                login.put("proxy", "000.000.000.001");
                login.put("nncs1", "000.000.000.002");
                login.put("nncs2", "000.000.000.003");
            }

            // "isp" is left out when it is null or empty.
            if (ispPrefered != null && !ispPrefered.isEmpty()) {
                login.put("isp", ispPrefered);
            }
        } catch (JSONException e) {
            CacheLogger.logError("Manager", "JSONException, " + e);
            state.set(STATE_STOP);
            notifyState();
            return;
        }

        freeTrial = false;
        if (id != null && id.startsWith("free_")) {
            freeTrial = true;
        }

        final String json = login.toString();
        int vpnType;
        // type passed to the native proxy: 1 fixnat release, 3 cn release, 5 cn free
        if(MainActivity.isMqjsq) {
            if(freeTrial) {
                CacheLogger.logDebug("Manager", "cn free");
                vpnType = 5;
            } else {
                CacheLogger.logDebug("Manager", "cn release");
                vpnType = 3;
            }
        } else {
            CacheLogger.logDebug("Manager", "fixnat release");
            vpnType = 1;
        }

        // hex "ip:port-ip:port," entries for the native proxy
        StringBuilder ips = new StringBuilder();
        String srvIp;
        String hexPortLocal;
        String hexPortMain;
        // Builds comma-terminated "ip:port-ip:port," entries with the same address and port on
        // both sides, all in lowercase hex without padding.
        if (mode == MODE_VPN) {
            HashSet addrSet = new HashSet();
            addrSet.addAll(mNatIpList);
            addrSet.addAll(mNatIpList2);
            Iterator addrSetIt = addrSet.iterator();
            while(addrSetIt.hasNext()) {
                String addr = (String)addrSetIt.next();

                String[] ipSegments = addr.split("\\.");
                if(ipSegments.length != 4) {
                    CacheLogger.logWarn("Manager", "natIp=" + addr);
                    continue;
                }

                int ipInt = 0;
                for(int i=0; i<4; ++i) {
                    int s = Integer.parseInt(ipSegments[i]);
                    if(s >= 0 && s <= 255) {
                        ipInt += (s << (24  - i*8));
                    } else {
                        CacheLogger.logWarn("Manager", "natIp=" + addr);
                    }
                }

                srvIp = Integer.toHexString(ipInt);
                // 10025 becomes "2729" and 33334 becomes "8236", so each NAT address gives four
                // entries in total with the two ports set below.
                hexPortLocal = Integer.toHexString(10025);
                hexPortMain = Integer.toHexString(33334);
                ips.append(srvIp);
                ips.append(":");
                ips.append(hexPortLocal);
                ips.append("-");
                ips.append(srvIp);
                ips.append(":");
                ips.append(hexPortLocal);
                ips.append(",");
                ips.append(srvIp);
                ips.append(":");
                ips.append(hexPortMain);
                ips.append("-");
                ips.append(srvIp);
                ips.append(":");
                ips.append(hexPortMain);
                ips.append(",");
                // 私有端口50920
                hexPortLocal = Integer.toHexString(33335);
                // 33335 becomes "8237" and 50920 becomes "c6e8".
                hexPortMain = Integer.toHexString(50920);
                ips.append(srvIp);
                ips.append(":");
                ips.append(hexPortLocal);
                ips.append("-");
                ips.append(srvIp);
                ips.append(":");
                ips.append(hexPortLocal);
                ips.append(",");
                ips.append(srvIp);
                ips.append(":");
                ips.append(hexPortMain);
                ips.append("-");
                ips.append(srvIp);
                ips.append(":");
                ips.append(hexPortMain);
                ips.append(",");
            }
        }

        if(MainActivity.isMqjsq) {
            // Each S01 address gives one entry on port 8123, written as "1fbb".
            for (String s01Ip : (ArrayList<String>) mS01IpList) {
                String[] ipSegments = s01Ip.split("\\.");
                if(ipSegments.length != 4) {
                    CacheLogger.logWarn("Manager", "s01Ip=" + s01Ip);
                    continue;
                }

                int ipInt = 0;
                for(int i=0; i<4; ++i) {
                    int s = Integer.parseInt(ipSegments[i]);
                    if(s >= 0 && s <= 255) {
                        ipInt += (s << (24  - i*8));
                    } else {
                        CacheLogger.logWarn("Manager", "s01Ip=" + s01Ip);
                    }
                }

                srvIp = Integer.toHexString(ipInt);
                hexPortLocal = Integer.toHexString(8123);
                ips.append(srvIp);
                ips.append(":");
                ips.append(hexPortLocal);
                ips.append("-");
                ips.append(srvIp);
                ips.append(":");
                ips.append(hexPortLocal);
                ips.append(",");
            }

            // One fixed entry on port 34343 ("8627") for the same address that recreateVpn adds to
            // the tun in this branch.
            String browserProxySrvIP="203.0.113.100";
            String[] ipSegments = browserProxySrvIP.split("\\.");
            int ipInt = 0;
            for(int i=0; i<4; ++i) {
                int s = Integer.parseInt(ipSegments[i]);
                if(s >= 0 && s <= 255) {
                    ipInt += (s << (24  - i*8));
                } else {
                    CacheLogger.logWarn("Manager", "srvIp=" + browserProxySrvIP);
                }
            }
            srvIp = Integer.toHexString(ipInt);
            hexPortLocal = Integer.toHexString(34343);
            ips.append(srvIp);
            ips.append(":");
            ips.append(hexPortLocal);
            ips.append("-");
            ips.append(srvIp);
            ips.append(":");
            ips.append(hexPortLocal);
            ips.append(",");
        }

        // Copied into final locals so the thread's Runnable can capture them.
        final String ipList = ips.toString();
        final String serverList = servers;

        // startProxy runs on its own thread, so start returns at once. The state reaches START
        // only when proxyMessage reports TYPE_START.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startProxy(json, id, loginCert, vpnType, serverList, ipList, mode);
            }
        }).start();

        CacheLogger.touchFile(".kill", true);
    }

    /**
     * Only leaves START, moving to PROCESS. The return to STOP and the tun cleanup happen when the
     * proxy reports TYPE_STOP through proxyMessage.
     */
    void stop() {
        CacheLogger.logInfo("Manager", "stop");
        if (!state.compareAndSet(STATE_START, STATE_PROCESS)) {
            CacheLogger.logInfo("Manager", "stop fail, state not started, mState=" + state.get() + "," + state.hashCode());
            notifyState();
            return;
        }

        stopProxy();
    }

    void test() {
        CacheLogger.logInfo("Manager", "test");
    }

    Manager(MainService service) {
        // regJNIEnv runs before the fields are set. The handler is bound to the main looper, so
        // every runnable posted by this class runs on the main thread.
        regJNIEnv();
        this.service = service;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Adds to dynamicIps, whose getIps result recreateVpn reads when it builds the tun.
     */
    public void addDynamicIP(String addr) {
        CacheLogger.logStub("Manager", "addDynamicIP ip=" + addr);
        dynamicIps.addIp(addr);
    }

    /**
     * Maps the four known level codes to single-letter levels. Any other code is logged as an
     * error and written with "?".
     */
    public void cLog(int level, String msg) {
        final String lvl;
        switch(level) {
            case 100:
                lvl = "D";
                break;
            case 101:
                lvl = "E";
                break;
            case 105:
                lvl = "I";
                break;
            case 119:
                lvl = "W";
                break;
            default:
                CacheLogger.logWarn("Manager", "level error, level=" + level);
                lvl = "?";
        }

        CacheLogger.writeLog(lvl, null, msg);
    }

    /**
     * Returns "" instead of failing when no service is attached.
     */
    public String getCacheDir() {
        if (service == null) {
            CacheLogger.logWarn("Manager", "mMainService == null");
            return "";
        }
        return service.getCacheDir().toString();
    }

    /**
     * Returns lowercase hex. Each byte is masked to 0..255 and values below 16 get a leading "0"
     * (0x0a becomes "0a"), so a 16-byte digest always gives 32 characters. Null or empty input
     * gives "".
     */
    public String getMd5(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            CacheLogger.logWarn("Manager", "no bytes");
            return "";
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            bytes = md5.digest(bytes);
            StringBuilder hexString = new StringBuilder();
            for (byte b : bytes) {
                int val = (b & 0xFF);
                if (Integer.toHexString(val).length() == 1) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(val));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            CacheLogger.logError("Manager", "getMd5 fail, err=" + e);
            return "";
        }
    }

    /**
     * Work is posted to the main looper, so state, generation and pending change on one thread,
     * whatever thread calls this.
     */
    public void proxyMessage(final long type, final long code, String json) {
        final String payload = "" + json;
        Message msg = Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
                if (type == TYPE_START) {
                    CacheLogger.logInfo("Manager", "proxyMessage start code=" + code);
                    // if (state == STATE_PROCESS) state = STATE_START
                    if (!state.compareAndSet(STATE_PROCESS, STATE_START)) {
                        CacheLogger.logWarn("Manager", "proxyMessage STATE_START fail, state not STATE_PROCESS, mState=" + state.get() + "," + state.hashCode());
                        // A START report outside PROCESS still forces START, but generation is
                        // left as it is.
                        state.set(STATE_START);
                    } else {
                        ++generation;
                    }

                    // The checks capture this value and stop once a later report changes
                    // generation.
                    final int gen = generation;
                    scheduleSleepCheck(gen);
                    if (freeTrial) {
                        scheduleFreeCheck(gen);
                    }

                    // Stored before notifyState below, so the STATE_START branch sends it right
                    // away.
                    pending = payload;
                } else if(type == TYPE_STOP) {
                    CacheLogger.logInfo("Manager", "proxyMessage stop code=" + code);
                    CacheLogger.touchFile(".kill", false);
                    state.set(STATE_STOP);
                    ++generation;  // 让freeChecker和sleepChecker退出

                    // Releases the wake lock and closes the tun only after the proxy reports that
                    // it has stopped.
                    closeTun();
                } else {
                    CacheLogger.logWarn("Manager", "unkonwn type=" + type);
                    return;
                }
                notifyState();
            }
        });
        handler.sendMessage(msg);
    }

    /**
     * Null or empty input is dropped. Otherwise the text is posted to the main looper as a
     * BROADCAST_JSON broadcast.
     */
    public void sendJson(String json) {
        if(json == null || json.length() == 0) {
            CacheLogger.logWarn("Manager", "no json");
            return;
        }

        final String text = "" + json;
        // Text containing "_disable" is sent but not written to the debug log.
        if (!text.contains("_disable")) {
            CacheLogger.logDebug("Manager", "sendJson=" + text);
        }

        Message msg = Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
                sendBroadcast("BROADCAST_JSON", text);
            }
        });
        handler.sendMessage(msg);
    }

    private final static int MODE_VPN = 65;
    final static int MODE_TCP = 66;
    /**
     * TYPE values are compared with proxyMessage's type; STATE values are the three values held in
     * state.
     */
    private final static int TYPE_START = 1;
    private final static int TYPE_STOP = 2;
    private final static int STATE_STOP = 0;
    private final static int STATE_PROCESS = 1;
    private final static int STATE_START = 2;

    public native void regJNIEnv();
    public native void startProxy(String account, String id, String loginCert, int vpnType, String servers, String natIpList, int mode);
    public native void stopProxy();


    static {
        try {
            // A load failure is only printed, so the class still loads. A later native call would
            // then throw UnsatisfiedLinkError.
            System.loadLibrary("proxy-lib");
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }
}
