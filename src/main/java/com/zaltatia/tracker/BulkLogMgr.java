/*
 * Buffers step logs from any thread into one pending JSON array and posts a single delayed send on
 * the main looper for the first log of each batch. init must run before addLog, because addLog
 * uses the handler and array that init creates. The send swaps the array out under the lock and
 * passes its text to GSNTracker.processBulkLog.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gathers the step logs that come within TIME_INTERVAL_BULK_LOG ms of each other and hands them to
 * GSNTracker.processBulkLog as one JSON array, so they go out in one POST. A game calls addLog
 * from its own thread, so the pending array is guarded by this instance.
 */
public class BulkLogMgr {
    /**
     * Created lazily under the class lock by getInstance and shared by every caller.
     */
    private static BulkLogMgr _inst;
    protected Handler _handler;
    protected JSONArray _pendingLogs;
    protected boolean _isSendScheduled;

    public static synchronized BulkLogMgr getInstance() {
        if (_inst == null) {
            _inst = new BulkLogMgr();
        }
        return _inst;
    }

    public synchronized void init(Activity activity) {
        // Bound to the main looper, so sendPendingLogs runs on the main thread whatever thread
        // called addLog.
        _handler = new Handler(activity.getMainLooper());
        _pendingLogs = new JSONArray();
        _isSendScheduled = false;
    }

    public synchronized void addLog(String actionType, String accountId, String socialId, String openAcc,
                                    String mapId, String mapZone, String additionInfo,
                                    String networkOperator, String deviceModel) throws JSONException {
        // A null argument leaves its key out, since JSONObject.put removes a key given a null
        // value.
        JSONObject log = new JSONObject();
        log.put("ActionType", actionType);
        log.put("AccountID", accountId);
        log.put("SocialID", socialId);
        log.put("OpenAccount", openAcc);
        log.put("MapID", mapId);
        log.put("MapZone", mapZone);
        log.put("AdditionInfo", additionInfo);
        log.put("NetworkOperator", networkOperator);
        log.put("DeviceModel", deviceModel);
        _pendingLogs.put(log);

        // Only the first log of a batch schedules a send, so the window runs from that log, not
        // the latest: with interval I, logs at 0 and I-1 both go out at I, and a log at I+1 starts
        // a new batch.
        if (!_isSendScheduled) {
            _isSendScheduled = true;
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendPendingLogs();
                }
            }, GSNTracker.TIME_INTERVAL_BULK_LOG);
        }
    }

    protected void sendPendingLogs() {
        String bulkJSON;
        // The array is swapped and the flag cleared together under the lock, so a log added during
        // the send starts a new batch; processBulkLog is called outside the lock so addLog isn't
        // held up by it.
        synchronized (this) {
            bulkJSON = _pendingLogs.toString();
            _pendingLogs = new JSONArray();
            _isSendScheduled = false;
        }
        GSNTracker.processBulkLog(bulkJSON);
    }
}
