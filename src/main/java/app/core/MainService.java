/*
 * Creates the log and one Manager when the service is created, then routes each start intent by
 * its action to start, stop or a state report.
 */
package app.core;

import android.content.Intent;
import android.net.VpnService;

/**
 * The VPN service: one Manager runs the session, and each start intent's action says what to do.
 */
public class MainService extends VpnService {
    private Manager manager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the Manager exists, so anything logged from then on also reaches the log
        // file.
        CacheLogger.init(this);
        manager = new Manager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which falls through to the unknown-action log.
        String action = intent == null ? null : intent.getAction();
        if ("CMD_START".equals(action)) {
            manager.start(intent);
        } else if ("CMD_STOP".equals(action)) {
            manager.stop();
        } else if ("CMD_GET_STATE".equals(action)) {
            manager.notifyState();
        } else {
            CacheLogger.logWarn("MainService", "unknown action=" + action);
        }
        // START_NOT_STICKY keeps the system from recreating the service by itself after killing
        // it.
        return START_NOT_STICKY;
    }
}
