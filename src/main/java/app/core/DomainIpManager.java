/*
 * Keeps a list of one host's addresses without duplicates, oldest first and capped at maxIpCount,
 * mirrored as a JSON array plus a save time in SharedPreferences. initLoad fills it from the saved
 * copy or from the seeds, and it needs the package-visible fields set first; addIp,
 * addIpArrayString and the lookup thread then grow it through add. Every path to add holds the
 * instance lock, and getIps hands out a copy, so callers never see the list change under them.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A list of a host's addresses, oldest first, at most maxIpCount long, kept in the
 * SharedPreferences named prefsName. Seeds from the code start it; info replies and lookups of
 * host add to it. Used from several threads.
 */
class DomainIpManager {
    String tag;
    Context context;
    String host;
    int maxIpCount;
    String prefsName;

    private final ArrayList<String> ips = new ArrayList<>();

    /**
     * Keeps the saved list unless none is saved or it was saved before seedTime (epoch seconds).
     */
    synchronized void initLoad(List<String> seeds, long seedTime) {
        SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        ips.clear();
        try {
            // The saved time and seedTime are both epoch seconds; with nothing saved the time
            // reads 0 and the array "[]", so the seeds are used unless seedTime is 0 or less.
            if (pref.getLong("time", 0L) >= seedTime) {
                JSONArray saved = new JSONArray(pref.getString("ips", "[]"));
                for (int i = 0; i < saved.length(); i++) {
                    ips.add(saved.getString(i));
                }
            }
        } catch (JSONException e) {
            CacheLogger.logWarn(tag, "saved ips not json, e=" + e);
            // A parse error part way through would leave some entries behind, so the list is
            // emptied and the seeds take over.
            ips.clear();
        }
        // Seeds go in only when nothing saved survived; a kept saved list is not merged with them.
        if (ips.isEmpty()) {
            add(seeds);
        }
        CacheLogger.logDebug(tag, "initLoad size=" + ips.size());
    }

    synchronized void addIp(String ip) {
        add(Collections.singletonList(ip));
    }

    /**
     * Adds each address of a JSON array text such as ["1.2.3.4","5.6.7.8"].
     */
    synchronized void addIpArrayString(String arrayText) {
        try {
            JSONArray array = new JSONArray(arrayText);
            List<String> list = new ArrayList<>();
            // The list is built in full before add, so a bad element leaves the stored addresses
            // untouched.
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            add(list);
        } catch (JSONException e) {
            CacheLogger.logWarn(tag, "not json array, arrayText=" + arrayText);
        }
    }

    synchronized ArrayList<String> getIps() {
        return new ArrayList<>(ips);
    }

    /**
     * Looks host up every ten minutes on a daemon thread and adds what it finds.
     */
    void startUpdateThread() {
        Thread thread = new Thread(tag) {
            @Override
            public void run() {
                while (true) {
                    try {
                        List<String> found = new ArrayList<>();
                        for (InetAddress address : InetAddress.getAllByName(host)) {
                            found.add(address.getHostAddress());
                        }
                        synchronized (DomainIpManager.this) {
                            add(found);
                        }
                    } catch (Exception e) {
                        CacheLogger.logInfo(tag, "lookup fail, host=" + host + " e=" + e);
                    }
                    try {
                        // The first lookup runs at once and each next one after 600000 ms; an
                        // interrupt during the sleep ends the thread, while lookup errors are only
                        // logged.
                        Thread.sleep(10 * 60 * 1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    // appends the new addresses, drops the oldest beyond maxIpCount and saves
    private void add(List<String> newIps) {
        for (String ip : newIps) {
            if (!ips.contains(ip)) {
                ips.add(ip);
            }
        }
        // Trimming drops from the front: with maxIpCount 3, [a, b, c] plus [c, d] gives [a, b, c,
        // d], then [b, c, d].
        while (ips.size() > maxIpCount) {
            ips.remove(0);
        }
        // Saves on every call, even when nothing changed, so the stored time is refreshed and a
        // later initLoad keeps this list against any seedTime up to now.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putString("ips", new JSONArray(ips).toString())
                .putLong("time", System.currentTimeMillis() / 1000L)
                .apply();
    }
}
