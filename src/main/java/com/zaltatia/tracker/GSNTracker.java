/*
 * Collects device, app and account details once at start-up and reports app events to tracking
 * endpoints as HTTP requests whose query strings carry those details plus an MD5 signature. One
 * shared instance, created by initTracker, backs the static entry points. The static methods copy
 * caller input into its fields, and the protected send methods build a URL from those fields and
 * hand it to an AsyncTask started on the main thread. actionTime, actionType and signature are
 * scratch fields that each URL builder rewrites, so a builder stamps the time and type before it
 * signs. Replies come back through onResponseService, which updates flags in the Activity's
 * private preferences so install and source reports stop once acknowledged, and which starts a
 * repeating alive report after a login reply.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all tracker state on one instance reached through the static _inst; the public static
 * methods are the API, and the protected methods build and send. Almost every static method
 * dereferences _inst, so initTracker must run first. The methods wrapped in try blocks then only
 * log an error, while clearCache, getActivity, activeGame, installGame, getReferrer and
 * getReferrerParam throw a NullPointerException.
 */
public class GSNTracker {
    /**
     * Action Step Bulk Log
     */
    public static final String ACTION_STEP_START = "STEP_START";
    /**
     * Action names that addLogStepStart and addLogStepPortalList pass to BulkLogMgr.addLog to tag
     * bulk entries.
     */
    public static final String ACTION_STEP_PORTAL = "STEP_PORTALLISTGAME";
    /**
     * Sent as actiontype by sendLogGameStep, sendLogScreenView and sendLogCustom, and mixed into
     * their signatures.
     */
    public static final String LOG_GAME_STEP = "GAME_STEP";
    public static final String LOG_SCREEN_VIEW = "SCREEN_VIEW";
    public static final String LOG_CUSTOM = "CUSTOM_LOG";

    /**
     * Delays in milliseconds between alive reports; clear() makes the 30-second short value the
     * default, and setTimeAliveInterval can replace it.
     */
    private static final int TIME_REPEAT_LOG_ALIVE_SHORT = 30000;
    private static final int TIME_REPEAT_LOG_ALIVE_LONG = 120000;

    /**
     * Action names sent as the actiontype parameter and included in the signature. TrackerServices
     * also passes them back to onResponseService, which compares them to decide what a server
     * reply confirms.
     */
    private static final String ACTION_INSTALL = "INSTALL";
    private static final String ACTION_ACTIVE_APP = "ACTIVE";
    private static final String ACTION_SOURCE = "SOURCE";
    private static final String ACTION_LOGIN = "LOGIN";
    private static final String ACTION_ALIVE = "ALIVE";

    /**
     * Action types for the debug reports sent to urlLog; each send method sets actionType to one
     * of these before signing.
     */
    public static final String LOG_LOAD_START = "LOAD_START";
    public static final String LOG_LOAD_SUCCESS = "LOAD_SUCCESS";
    public static final String LOG_UPDATE_ERROR = "UPDATE_ERROR";
    public static final String LOG_JS_ERROR = "JS_ERROR";
    public static final String LOG_IMAGE_LOADFAIL = "IMAGE_LOADFAIL";
    public static final String LOG_LOGIN_FAIL = "LOGIN_FAIL";

    /**
     * Logcat tag for the one-line summaries that qcLog and sendLogInstallGame write when install
     * or login reports are dispatched.
     */
    public static final String QC_GSN_TAG = "qcgsn";

    /**
     * SDK_VERSION doubles as the logcat tag for this class; SDK_VERSION_SHORT goes out as the
     * SDKVersion query parameter.
     */
    public static final String SDK_VERSION = "GSNTracker 3.9";
    public static final String SDK_VERSION_SHORT = "3.9";

    /**
     * Region codes accepted by changeLocalURL; any other value leaves the endpoint prefixes as
     * they were.
     */
    public static final int LOCAL_BRAZIL = 4;
    public static final int LOCAL_INDIA = 3;
    public static final int LOCAL_SEA = 2;
    public static final int LOCAL_VIETNAM = 1;
    public static final int LOCAL_TEST = 0;

    public static final int TIME_INTERVAL_BULK_LOG = 200;

    /**
     * POST targets for bulk logs, which changeLocalURL copies into urlBulkLog. Bulk requests carry
     * their parameters in the body, so these have no trailing question mark.
     */
    protected static final String URL_BULK_LOG_PRODUCT = "https://vn.tracker.example/ClientZP/log_bulk.php";
    protected static final String URL_BULK_LOG_SEA = "https://sea.tracker.example/ClientZP/log_bulk.php";
    protected static final String URL_BULK_LOG_INDIA = "https://in.tracker.example/ClientZP/log_bulk.php";
    protected static final String URL_BULK_LOG_BRAZIL = "https://br.tracker.example/ClientZP/log_bulk.php";
    /**
     * Host for LOCAL_TEST, read once when the class loads from the system property
     * gsn.tracker.test.host, with the built-in host used when the property is unset.
     */
    protected static final String TEST_HOST = System.getProperty("gsn.tracker.test.host", "https://203.0.113.28");
    protected static final String URL_BULK_LOG_TEST = TEST_HOST + "/TrackClickInstall/log_directstep.php?";

    /**
     * GET endpoints for the install, active, source, login and alive reports. Each ends in a
     * question mark, so a builder can append name=value pairs straight after it.
     */
    protected static final String URL_PRODUCT = "https://vn.tracker.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_SEA = "https://sea.tracker.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_INDIA = "https://in.tracker.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_BRAZIL = "https://br.tracker.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_TEST = TEST_HOST + "/TrackClickInstall/log_directclient.php?";

    /**
     * Endpoints for the debug reports gated by isEnableLog, copied into urlLog.
     */
    protected static final String URL_DEBUG_PRODUCT = "https://vn.tracker.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DEBUG_SEA = "https://sea.tracker.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DEBUG_INDIA = "https://in.tracker.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DEBUG_BRAZIL = "https://br.tracker.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DEBUG_TEST = TEST_HOST + "/TrackClickInstall/log_direct_debug.php?";

    /**
     * Endpoints for the game-step, screen-view and custom reports, copied into urlDirect.
     */
    protected static final String URL_DIRECT_PRODUCT = "https://vn.tracker.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DIRECT_SEA = "https://sea.tracker.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DIRECT_INDIA = "https://in.tracker.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DIRECT_BRAZIL = "https://br.tracker.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DIRECT_TEST = TEST_HOST + "/TrackClickInstall/log_directstep.php?";

    public static final String SOURCE_FACEBOOK = "FB";
    public static final String SOURCE_GOOGLE = "GG";

    protected static final String DEFAULT_PARTNER = "GSN";
    protected static final String APP_OS = "Android";

    /**
     * Keys in the Activity's private preferences. KEY_SOURCE and KEY_SOURCE_FB hold source info
     * that is waiting for acknowledgement, and the two _LOG keys mark acknowledged sources.
     * KEY_FIRST_OPEN stays true until an install reply with Result 1, and KEY_SAVE_AAID caches the
     * raw advertising ID.
     */
    protected static final String KEY_SOURCE = "gsn_tracker_source_download";
    protected static final String KEY_SOURCE_FB = "gsn_tracker_source_download_fb";
    protected static final String KEY_SOURCE_LOG = "gsn_tracker_source_send_log";
    protected static final String KEY_SOURCE_FB_LOG = "gsn_tracker_source_fb_send_log";
    protected static final String KEY_FIRST_OPEN = "gsn_tracker_first_time_open";
    protected static final String KEY_SAVE_AAID = "gsn_tracker_key_aaid";
    /**
     * Substrings that filterString strips, in this order. The last three are percent-escape
     * sequences, so they are removed even from text that was URL-encoded earlier.
     */
    protected static final String[] FILTER_STRING = {"\r", "\n", "|", "%5Cr", "%5Cn", "%7C"};
    protected static final String FILTER_REPLACE = "";
    /**
     * Number of trailing characters that generateActionTime and generateBulkLogSignature keep;
     * with 6, a 13-digit millisecond time keeps only its last six digits.
     */
    protected static final int LENGHT_SIGNATURE_SPLIT = 6;
    /**
     * Singleton created by initTracker; calling initTracker again replaces it, so the earlier
     * instance's listener and settings are no longer reachable through the static methods.
     */
    private static GSNTracker _inst;
    protected Activity _activity;
    protected Context _context;
    /**
     * Main-thread handler and self-reposting runnable that send alive reports; startLogAlive
     * creates both once.
     */
    protected Handler _handlerAlive;
    protected Runnable _runnableAlive;
    private IGSNListener listener;
    /**
     * _testSDK is set by changeLocalURL for LOCAL_TEST and is the only thing that lets clearCache
     * run. _isEnableAliveLog is checked on each alive tick, while _isStartAliveLog keeps
     * startLogAlive from creating a second loop.
     */
    protected boolean _testSDK;
    protected boolean _isEnableAliveLog;
    protected boolean _isStartAliveLog;
    /**
     * Endpoint prefixes. clear() sets urlRequest and urlLog to the product URLs, but urlDirect and
     * urlBulkLog are set only by changeLocalURL. Game-step, screen, custom and bulk reports
     * therefore need changeLocalURL first.
     */
    protected String urlRequest;
    protected String urlLog;
    protected String urlDirect;
    protected String urlBulkLog;
    private GSNInstallReferrer _installReferrer;
    protected String appName;
    protected String appVersion;
    protected String partnerId;
    protected String appOS;
    protected String uniqueId;
    /**
     * Scratch values shared by every builder. actionTime is the send time in milliseconds as a
     * string, and actionType names the report. The signature methods read both, so a builder sets
     * them before signing.
     */
    protected String actionTime;
    protected String actionType;
    /**
     * URL-encoded JSON built by install, installSource and installSourceFB; sourceInfo may also be
     * restored from the preferences cache by loadCache.
     */
    protected String sourceInfo;
    protected String sourceInfoFB;
    /**
     * deviceInfo through packageName are filled once by initApp through formatString, so they are
     * already URL-encoded and go into query strings unchanged.
     */
    protected String deviceInfo;
    protected String osVersion;
    protected String deviceModel;
    protected String deviceIP;
    protected String networkOperator;
    protected String networkName;
    protected String packageName;
    /**
     * Last signature computed by initSignature, initSignatureLog, initSignatureDirect or
     * generateAliveURL. It is a 32-character lowercase hex MD5 string, or md5_error_encrypt if the
     * digest failed.
     */
    protected String signature;
    /**
     * zName holds the URL-encoded name and zId the raw account ID passed to login; alive reports
     * send both.
     */
    protected String zName;
    protected String zId;
    /**
     * Set by initApp to the start time in milliseconds and sent with most reports, so all reports
     * from one launch share the same value.
     */
    protected String sessionStartTime;
    /**
     * URL-encoded account JSON from login, sent by generateLoginURL.
     */
    protected String accountInfo;
    /**
     * Formatted advertising ID, empty until setAAID runs with the cached or fetched value; reports
     * sent before then carry an empty AAIDorIDFV.
     */
    protected String AAIDorIDFV;
    /**
     * Caller-supplied version strings, appended to URLs without formatString.
     */
    protected String nativeVersion;
    protected String jsVersion;
    protected boolean isEnableLog;

    /**
     * Name and time of the last screen view, used by sendLogScreenView to report the previous
     * screen and how long it was shown.
     */
    protected String lastScreenView;
    protected long lastTimeScreenView;

    /**
     * True when loadCache found source info that was never acknowledged, which makes sendTracking
     * send it again.
     */
    protected boolean _isCacheSource;

    /**
     * Alive interval in milliseconds, read each time the alive runnable reposts itself.
     */
    protected int _timeAliveInterval;

    /**
     * clear() overwrites both assignments, setting SCREEN_DEFAULT and the construction time.
     */
    public GSNTracker() {
        lastScreenView = "";
        lastTimeScreenView = 0;
        this.clear();
    }

    /**
     * Must run before any other static call. _inst is assigned before initApp because getAAID,
     * called inside initApp, reaches the instance through _inst. Any exception is logged and
     * leaves _inst partly set up.
     */
    public static void initTracker(Activity act) {
        try {
            Log.i(SDK_VERSION, SDK_VERSION);
            _inst = new GSNTracker();
            _inst.initApp(act);
            _inst.initInstallReferrer();
            _inst.loadCache(); // load source if have not log
            BulkLogMgr.getInstance().init(act);

        } catch (Exception e) {
            Log.i(SDK_VERSION, "initTracker error " + e.getMessage());
        }
    }

    /**
     * Points the instance at one region's endpoints. For a known code all four prefixes are
     * replaced together; an unknown code changes none of them but still clears _testSDK. Call it
     * after initTracker, since it writes to _inst, and before any report that reads urlDirect or
     * urlBulkLog.
     */
    public static void changeLocalURL(int local) {
        try {
            _inst._testSDK = (local == LOCAL_TEST);
            switch (local) {
                case LOCAL_TEST:
                    GSNTracker._inst.urlRequest = URL_TEST;
                    GSNTracker._inst.urlLog = URL_DEBUG_TEST;
                    GSNTracker._inst.urlDirect = URL_DIRECT_TEST;
                    _inst.urlBulkLog = URL_DIRECT_TEST;
                    break;
                case LOCAL_VIETNAM:
                    GSNTracker._inst.urlRequest = URL_PRODUCT;
                    GSNTracker._inst.urlLog = URL_DEBUG_PRODUCT;
                    GSNTracker._inst.urlDirect = URL_DIRECT_PRODUCT;
                    _inst.urlBulkLog = URL_BULK_LOG_PRODUCT;
                    break;
                case LOCAL_SEA:
                    GSNTracker._inst.urlRequest = URL_SEA;
                    GSNTracker._inst.urlLog = URL_DEBUG_SEA;
                    GSNTracker._inst.urlDirect = URL_DIRECT_SEA;
                    _inst.urlBulkLog = URL_BULK_LOG_SEA;
                    break;
                case LOCAL_INDIA:
                    GSNTracker._inst.urlRequest = URL_INDIA;
                    GSNTracker._inst.urlLog = URL_DEBUG_INDIA;
                    GSNTracker._inst.urlDirect = URL_DIRECT_INDIA;
                    _inst.urlBulkLog = URL_BULK_LOG_INDIA;
                    break;
                case LOCAL_BRAZIL:
                    GSNTracker._inst.urlRequest = URL_BRAZIL;
                    GSNTracker._inst.urlLog = URL_DEBUG_BRAZIL;
                    GSNTracker._inst.urlDirect = URL_DIRECT_BRAZIL;
                    _inst.urlBulkLog = URL_BULK_LOG_BRAZIL;
                    break;
            }
            Log.i(SDK_VERSION, "changeLocalURL " + local + " : " + GSNTracker._inst.urlRequest);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "changeLocalURL Error");
        }
    }

    /**
     * Takes effect at the next repost of the alive runnable, which reads the field each time.
     * Handler.postDelayed treats a negative delay as zero, so zero or negative values run the next
     * tick right away.
     */
    public static void setTimeAliveInterval(int timeInMillis){
        try{
            _inst._timeAliveInterval = timeInMillis;
            Log.i(SDK_VERSION, "setTimeAliveInterval " + _inst._timeAliveInterval);
        }catch (Exception e){
            Log.i(SDK_VERSION, "setTimeAliveInterval Error");
        }
    }

    public static void setTestSDK(boolean test) {
    }

    /**
     * Gates every debug, game-step, screen and custom report. clear() leaves it false, so those
     * reports are dropped until this is called with true.
     */
    public static void setEnableLog(boolean enable) {
        try {
            _inst.isEnableLog = enable;
            Log.i(SDK_VERSION, "setEnableLog " + _inst.isEnableLog);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setEnableLog Error");
        }
    }

    /**
     * The listener receives each non-empty source given to install, installSource or
     * installSourceFB, even when that source was already acknowledged.
     */
    public static void setListener(IGSNListener listener) {
        try {
            _inst.listener = listener;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setListener Error");
        }
    }

    /**
     * Replaces the default partner ID. It feeds both the partnerid parameter and most signatures,
     * so set it before sendTracking.
     */
    public static void setPartnerID(String partnerId) {
        try {
            _inst.partnerId = partnerId;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setPartnerId Error");
        }
    }

    /**
     * Also sets appOS, which clear() leaves empty, so reports sent before this call carry an empty
     * appOS.
     */
    public static void setAppInfo(String nameApp, String version) {
        try {
            _inst.appName = nameApp;
            _inst.appVersion = version;
            _inst.appOS = APP_OS;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setAppInfo Error");
        }
    }

    public static void setNativeVersion(String nativeVersion) {
        try {
            _inst.nativeVersion = nativeVersion;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setNativeVersion error ");
        }
    }

    public static void setJSVersion(String jsVersion) {
        try {
            _inst.jsVersion = jsVersion;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setJSVersion error ");
        }
    }

    /**
     * Checked by sendLogAlive on each tick; disabling it skips the reports, but the handler loop
     * keeps reposting.
     */
    public static void setEnableAlive(boolean enable) {
        try {
            _inst._isEnableAliveLog = enable;
            Log.i(SDK_VERSION, "setEnableAlive " + _inst._isEnableAliveLog);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setEnableAlive Error");
        }
    }

    /**
     * Test-only reset that returns at once unless _testSDK is true. It removes the cached source,
     * the first-open flag and the source-acknowledged flag, so the next sendTracking behaves as on
     * a fresh install; the FB source keys and the cached advertising ID stay.
     */
    public static void clearCache(){
        if(!_inst._testSDK){
            return;
        }
        SharedPreferences pre = _inst._activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(KEY_SOURCE);
        editor.remove(KEY_FIRST_OPEN);
        editor.remove(KEY_SOURCE_LOG);
        editor.commit();
    }

    /**
     * Sends the install or active report first. Then, if loadCache found unacknowledged source
     * info, it sends that again; sendLogSource returns early if the source was acknowledged
     * meanwhile.
     */
    public static void sendTracking() {
        try {
            _inst.sendLogOpenApp();
            if(_inst._isCacheSource){
                _inst.sendLogSource();
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendTracking Error " + e.getMessage());
        }
    }

    /**
     * Returns the Activity passed to initTracker.
     */
    public static Activity getActivity() {
        return _inst.getCurrentActivity();
    }

    /**
     * Records the account for later reports and sends a login report. Null arguments become empty
     * strings. The name is also URL-encoded on its own into zName, and the four values are joined
     * into JSON text.
     */
    public static void login(String accountId,
                             String accountType,
                             String openAccount,
                             String zingName) {
        if (accountId == null) {
            accountId = "";
        }

        if (accountType == null) {
            accountType = "";
        }

        if (openAccount == null) {
            openAccount = "";
        }

        try {
            if (zingName == null) {
                zingName = "";
            }

            // Alive reports send zName as a parameter of its own, so it is encoded here, while zId
            // keeps the raw account ID.
            _inst.zName = URLEncoder.encode(zingName, "utf-8");
            _inst.zId = accountId;

            String info = "{";
            info += "\"AccountID\":\"" + accountId + "\",";
            info += "\"AccountType\":\"" + accountType + "\",";
            info += "\"OpenAccount\":\"" + openAccount + "\",";
            info += "\"ZingName\":\"" + zingName + "\"";
            info += "}";

            // Line breaks and pipes are stripped, then the whole JSON is URL-encoded so it fits in
            // one query parameter. For example, {"AccountID":"7"} becomes
            // %7B%22AccountID%22%3A%227%22%7D.
            info = filterString(info);

            try {
                info = URLEncoder.encode(info, "utf-8");
            } catch (UnsupportedEncodingException ex) {
                info = "";
            }
            _inst.accountInfo = info;
            // accountInfo is already set when this runs, because the login URL is built later
            // inside a main-thread runnable; a parsed reply to it starts the alive loop.
            _inst.sendLogLogin();

        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send Login Error " + e.getMessage());
        }
    }

    /**
     * Reports the install source. A null or empty source is ignored and the listener is not
     * called. The other three values may be null, and they then appear as the text null in the
     * JSON.
     */
    public static void install(String source,
                               String referrerClick,
                               String appInstall,
                               String instantLaunch) {

        try {
            if (source == null || source.equals("")) {
                return;
            }
            _inst.callListener(source);

            String info = "{";
            info += "\"Source\":\"" + source + "\",";
            info += "\"ReferrerClick\":\"" + referrerClick + "\",";
            info += "\"AppInstall\":\"" + appInstall + "\",";
            info += "\"InstantLaunch\":\"" + instantLaunch + "\"";
            info += "}";

            info = filterString(info);
            try {
                info = URLEncoder.encode(info, "utf-8");
            } catch (UnsupportedEncodingException ex) {
                info = "";
            }
            _inst.sourceInfo = info;
            // After the server has acknowledged a source, sendLogSource does nothing, so later
            // calls only change sourceInfo in memory.
            _inst.sendLogSource();

        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    /**
     * Same flow as the four-argument install, but the JSON holds only Source.
     */
    public static void install(String source) {

        try {
            if (source == null || source.equals("")) {
                return;
            }
            _inst.callListener(source);

            String info = "{";
            info += "\"Source\":\"" + source + "\"";
            info += "}";

            info = filterString(info);
            try {
                info = URLEncoder.encode(info, "utf-8");
            } catch (UnsupportedEncodingException ex) {
                info = "";
            }
            _inst.sourceInfo = info;
            _inst.sendLogSource();

        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    /**
     * Like install(String), but the JSON also carries Type set to SOURCE_GOOGLE.
     */
    public static void installSource(String source) {

        try {
            if (source == null || source.equals("")) {
                return;
            }
            _inst.callListener(source);

            String info = "{";
            info += "\"Type\":\"" + SOURCE_GOOGLE + "\","; // add type install
            info += "\"Source\":\"" + source + "\"";
            info += "}";

            info = filterString(info);
            try {
                info = URLEncoder.encode(info, "utf-8");
            } catch (UnsupportedEncodingException ex) {
                info = "";
            }
            _inst.sourceInfo = info;
            _inst.sendLogSource();

        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    /**
     * SOURCE_FACEBOOK-tagged variant with its own field, preference keys and acknowledgement flag,
     * so it is sent and acknowledged independently of the other source report.
     */
    public static void installSourceFB(String source) {

        try {
            if (source == null || source.equals("")) {
                return;
            }
            _inst.callListener(source);

            String info = "{";
            info += "\"Type\":\"" + SOURCE_FACEBOOK + "\","; // add type install
            info += "\"Source\":\"" + source + "\"";
            info += "}";

            info = filterString(info);
            try {
                info = URLEncoder.encode(info, "utf-8");
            } catch (UnsupportedEncodingException ex) {
                info = "";
            }
            _inst.sourceInfoFB = info;
            // loadCache restores only KEY_SOURCE, so an unacknowledged FB source is sent again
            // only when installSourceFB is called again.
            _inst.sendLogSourceFB();

        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    /**
     * Sets the app name and version, then sends an active report straight away.
     */
    public static void activeGame(String nameApp, String version) {
        setAppInfo(nameApp, version);
        _inst.sendLogActiveApp();
    }

    /**
     * Sends an install report for another partner, app and version, leaving this instance's
     * partnerId and appName untouched. It neither checks nor sets the first-open flag.
     */
    public static void installGame(String partnerId, String nameApp, String version) {
        _inst.sendLogInstallGame(partnerId, nameApp, version);
    }

    /**
     * Each log wrapper below forwards to the matching send method, which drops the report unless
     * setEnableLog(true) was called.
     */
    public static void logLoadStart() {
        try {
            _inst.sendLoadStart();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadStartError");
        }
    }

    public static void logLoadSuccess(boolean isSkipUpdate) {
        try {
            _inst.sendLoadSuccess(isSkipUpdate);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    public static void logUpdateError(String msgError) {
        try {
            _inst.sendUpdateError(msgError);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    public static void logJSError(String fileName, String lineNumber, String message, String versionCode) {
        try {
            _inst.sendLogJSError(fileName, lineNumber, message, versionCode);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    public static void logImageLoadFail(String msgError) {
        try {
            _inst.sendLogImageLoadFail(msgError);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    public static void logLoginFail(String loginSocial, String error, String zingId, String message) {
        try {
            _inst.sendLogLoginFail(loginSocial, error, zingId, message);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    /**
     * Game-step, screen and custom reports go to urlDirect, which only changeLocalURL sets.
     */
    public static void logGameStep(String stepName, String startOrEnd, String failOrSuccess, String duration, String extraData){
        try{
            _inst.sendLogGameStep(stepName, startOrEnd, failOrSuccess, duration, extraData);
        }catch (Exception e){
            Log.e(SDK_VERSION, "logGameStep " + e.getMessage());
        }
    }

    public static void logScreenView(String nameScreen, String extraData){
        try{
            _inst.sendLogScreenView(nameScreen, extraData);
        }catch (Exception e){
            Log.e(SDK_VERSION, "logScreenView " + e.getMessage());
        }
    }

    public static void logCustom(String logName, String extraData){
        try{
            _inst.sendLogCustom(logName, extraData);
        }catch (Exception e){
            Log.e(SDK_VERSION, "logCustom " + e.getMessage());
        }
    }

    /**
     * Both referrer getters return an empty string until GSNInstallReferrer reports a successful
     * read.
     */
    public static String getReferrer() {
        return _inst.getReferrerURL();
    }

    public static String getReferrerParam(String key) {
        return _inst.getReferrerURLParam(key);
    }

    /**
     * Bulk Log
     */

    public static void addLogStepStart(String accountId, String openAcc,
                                  String mapZone, String mapId,
                                       String additionInfo, String networkOperator,
                                  String deviceModel) {
        // Passes a step-start entry to BulkLogMgr.addLog with an empty string in the socialId
        // position.
        try {
            BulkLogMgr.getInstance().addLog(ACTION_STEP_START, accountId, "", openAcc, mapId, mapZone, additionInfo, networkOperator, deviceModel);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "addBulkLog error " + e.getMessage());
        }
    }

    public static void addLogStepPortalList(String accountId, String socialId, String openAcc,
                                 String mapZone, String mapId, String additionInfo, String networkOperator,
                                 String deviceModel) {
        try {
            BulkLogMgr.getInstance().addLog(ACTION_STEP_PORTAL, accountId, socialId, openAcc, mapId, mapZone, additionInfo, networkOperator, deviceModel);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "addBulkLog error " + e.getMessage());
        }
    }

    /**
     * Sends an already assembled bulk JSON string; unlike the debug reports, it has no isEnableLog
     * check.
     */
    public static void processBulkLog(String log) {
        try {
            _inst.sendBulkLog(log);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logBulk " + e.getMessage());
        }
    }

    public Activity getCurrentActivity() {
        return _activity;
    }

    /**
     * Sets start values for most fields. urlDirect, urlBulkLog, sourceInfoFB, AAIDorIDFV,
     * sessionStartTime and the device fields are left untouched, so they stay null until initApp
     * and changeLocalURL set them.
     */
    protected void clear() {
        _activity = null;
        _context = null;
        _testSDK = false;
        isEnableLog = false;
        // Alive reports are enabled by default but stay idle until a login reply starts the loop.
        _isEnableAliveLog = true;
        _isStartAliveLog = false;
        urlRequest = URL_PRODUCT;
        urlLog = URL_DEBUG_PRODUCT;
        partnerId = DEFAULT_PARTNER;
        appName = "";
        appOS = "";
        appVersion = "";
        uniqueId = "";
        zName = "";
        zId = "";
        // actionTime starts empty, so generateActionTime returns it unchanged until a builder
        // stamps the time.
        actionTime = "";
        actionType = "";
        deviceInfo = "";
        sourceInfo = "";
        accountInfo = "";
        signature = "";
        nativeVersion = "";
        jsVersion = "";
        _timeAliveInterval = TIME_REPEAT_LOG_ALIVE_SHORT;

        // Screen-view timing starts at construction, so the first screen report measures the time
        // since the tracker was created.
        lastScreenView = "SCREEN_DEFAULT";
        lastTimeScreenView = System.currentTimeMillis();
    }

    /**
     * Restores source info that saveSource wrote and removeSource never cleared, meaning its
     * acknowledgement never arrived. Whether the KEY_SOURCE entry exists, not what it contains,
     * sets _isCacheSource.
     */
    protected void loadCache(){
        SharedPreferences pre = _activity.getPreferences(Context.MODE_PRIVATE);

        _isCacheSource = pre.contains(KEY_SOURCE);
        if(_isCacheSource){
            this.sourceInfo = pre.getString(KEY_SOURCE, "");
        }
    }

    /**
     * Captures device details once per initTracker. Each guarded lookup has its own fallback text
     * (uniqueId_error, model_error, ip_error), so one failure does not block the rest. The
     * telephony lookups are unguarded; an exception there reaches initTracker's catch and leaves
     * the formatted fields unset.
     */
    protected void initApp(Activity activity) {
        _activity = activity;
        _context = _activity.getApplicationContext();
        // Stamped before any report is built, so every URL from this session carries the same
        // SessionStartTime.
        this.sessionStartTime = String.valueOf(System.currentTimeMillis());
        AAIDorIDFV = "";
        // Starts the advertising-ID lookup early; it needs _activity for preferences, which is set
        // two lines above.
        getAAID();
        // UNIQUE ID
        String uniqueId = "uniqueId_error";
        try {
            // ANDROID_ID from Settings.Secure; if the lookup throws, uniqueId_error is kept and
            // sent instead.
            uniqueId = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {

        }
        // DEVICE_MODEL
        String deviceModel = "model_error";
        try {
            // Manufacturer and model are joined by an underscore; for example, manufacturer A and
            // model B give A_B.
            deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;
        } catch (Exception ex) {

        }
        // IP Address
        String ipAddressStr = "ip_error";
        try {
            WifiManager wifiMgr = (WifiManager)_context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();
            // Each of the four bytes is masked to 0–255 and joined with dots, lowest byte first, as
            // getIpAddress holds the first octet in its low byte. If this fails, the value stays
            // "ip_error".
            ipAddressStr = (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16 ) & 0xFF) + "." + ((ip >> 24 ) & 0xFF);
        } catch (Exception ex) {
            Log.e("GSNTracker", "Network Error " +  ex.getMessage());
        }
        // phone info
        String osVersion = Build.VERSION.RELEASE;
        // Operator code and operator name come from TelephonyManager and are passed through
        // formatString below like the other values.
        TelephonyManager telManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telManager.getNetworkOperator();
        String networkName = telManager.getNetworkOperatorName();

        // Json DeviceInfo
        String deviceInfo = "{";
        // Built as raw JSON text and URL-encoded as a whole by formatString, so it travels as the
        // single deviceinfo parameter. The MAC entry is an empty string.
        deviceInfo += "\"IP\":\"" + ipAddressStr + "\",";
        deviceInfo += "\"DeviceModel\":\"" + deviceModel + "\",";
        deviceInfo += "\"DeviceID\":\"" + uniqueId + "\",";
        deviceInfo += "\"MAC\":\"" + "" + "\",";
        deviceInfo += "\"OSVersion\":\"" + osVersion + "\"";
        deviceInfo += "}";

        // formatString turns null into an empty string, strips filtered characters and URL-encodes
        // the result, so each stored value is query-safe. Spaces become plus signs, so a model
        // named Model X1 is stored as Model+X1.
        this.networkOperator = formatString(networkOperator);
        this.networkName = formatString(networkName);
        this.osVersion = formatString(osVersion);
        this.deviceModel = formatString(deviceModel);
        this.uniqueId = formatString(uniqueId);
        this.packageName = formatString(_context.getPackageName());
        this.deviceIP = formatString(ipAddressStr);
        this.deviceInfo = formatString(deviceInfo);
    }

    /**
     * Created after initApp so that _context is available; getReferrerURL and getReferrerURLParam
     * read from it.
     */
    protected void initInstallReferrer() {
        this._installReferrer = new GSNInstallReferrer(this._context);
    }

    /**
     * Signs the main reports with an MD5 over partnerId, appName, uniqueId, the last six
     * characters of actionTime and actionType, stored as 32 lowercase hex digits. Callers set
     * actionTime and actionType first. With partnerId P, appName A, uniqueId U, an actionTime
     * ending in 890123 and actionType LOGIN, the digest input is PAU890123LOGIN.
     */
    protected void initSignature() {
        String actionTime = generateActionTime();
        String baseString = this.partnerId + this.appName + this.uniqueId + actionTime + this.actionType;
        try {
            MessageDigest md5_digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which on Android is UTF-8.
            md5_digest.update(baseString.getBytes());
            byte[] digestResult = md5_digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < digestResult.length; i++) {
                // Masking with 0xFF turns a signed byte into 0 to 255, and the loop pads to two
                // digits, so byte -1 gives ff and byte 10 gives 0a.
                String h = Integer.toHexString(0xFF &  digestResult[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            this.signature = hexString.toString();
        }catch (Exception e) {
            this.signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    /**
     * Null is ignored. The field gets the formatted value for URLs, while preferences keep the raw
     * value, so getAAID can pass the cached raw value back through here on the next launch.
     */
    protected void setAAID(String AAIDOrIDFV){
        if(AAIDOrIDFV != null){
            try{
                this.AAIDorIDFV = formatString(AAIDOrIDFV);
                // cache
                SharedPreferences pre = _activity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pre.edit();
                editor.putString(KEY_SAVE_AAID, AAIDOrIDFV);
                // commit writes synchronously, so the value is stored before the method returns.
                editor.commit();
            }catch (Exception ex){
                Log.i(SDK_VERSION, "setAAID Error");
            }
        }
    }

    /**
     * Starts the repeating alive report at most once per instance. It is reached through
     * runOnUiThread from onResponseService, so new Handler() binds to the main looper. The first
     * report goes out one interval after the start, not immediately.
     */
    protected void startLogAlive(){
        try{
            if(!_isStartAliveLog){
                _runnableAlive = new Runnable() {
                    @Override
                    public void run() {
                        sendLogAlive();
                        // The runnable reposts itself after each send and reads _timeAliveInterval
                        // each time; nothing in this class removes these callbacks.
                        _handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
                    }
                };
                _handlerAlive = new Handler();
                _isStartAliveLog = true;
                _handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
            }
        }catch (Exception e){
            Log.i(SDK_VERSION, "start log alive error " + e.getMessage());
        }
    }

    /**
     * Same digest as initSignature, but with caller-given partner and app names. It returns the
     * result instead of writing this.signature, so installGame leaves the stored signature alone;
     * it still reads actionTime and actionType from the fields.
     */
    protected String generateSignature(String partnerId, String appName) {
        String actionTime = generateActionTime();
        String baseString = partnerId + appName + this.uniqueId + actionTime + this.actionType;

        String signature;
        try {
            MessageDigest md5_digest = MessageDigest.getInstance("MD5");
            md5_digest.update(baseString.getBytes());
            byte[] digestResult = md5_digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < digestResult.length; i++) {
                String h = Integer.toHexString(0xFF & digestResult[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            signature = hexString.toString();
        }catch (Exception e) {
            signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }

        return signature;
    }

    /**
     * Signs a bulk body with an MD5 over partnerId, appName, uniqueId, the last six characters of
     * AAIDorIDFV and the raw JSON; no time value enters it. AAIDorIDFV is the formatted form, so
     * an ID abcdef-123456 contributes 123456, while a shorter or empty ID is used whole.
     */
    protected String generateBulkLogSignature(String bulkJSON) {
        String authenId = "";
        if(AAIDorIDFV.length() > LENGHT_SIGNATURE_SPLIT){
            authenId = AAIDorIDFV.substring(AAIDorIDFV.length() - LENGHT_SIGNATURE_SPLIT, AAIDorIDFV.length());
        }else {
            authenId = AAIDorIDFV;
        }
        // The raw JSON is hashed here; generateBulkLog URL-encodes it only after this returns.
        String baseString = this.partnerId + this.appName + this.uniqueId + authenId + bulkJSON;

        String signature;
        try {
            MessageDigest md5_digest = MessageDigest.getInstance("MD5");
            md5_digest.update(baseString.getBytes());
            byte[] digestResult = md5_digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < digestResult.length; i++) {
                String h = Integer.toHexString(0xFF & digestResult[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            signature = hexString.toString();
        }catch (Exception e) {
            signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }

        return signature;
    }

    /**
     * Signature for the urlLog debug reports; the steps match initSignature, but partnerId is left
     * out of the digest input.
     */
    protected void initSignatureLog() {
        String actionTime = generateActionTime();
        String baseString = this.appName + this.uniqueId + actionTime + this.actionType;
        try {
            MessageDigest md5_digest = MessageDigest.getInstance("MD5");
            md5_digest.update(baseString.getBytes());
            byte[] digestResult = md5_digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < digestResult.length; i++) {
                String h = Integer.toHexString(0xFF & digestResult[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            this.signature = hexString.toString();
        }catch (Exception e) {
            this.signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    /**
     * Signature for the urlDirect reports; its digest input matches initSignature's, partnerId
     * included.
     */
    protected void initSignatureDirect() {
        String actionTime = generateActionTime();
        String baseString = this.partnerId + this.appName + this.uniqueId + actionTime + this.actionType;
        try {
            MessageDigest md5_digest = MessageDigest.getInstance("MD5");
            md5_digest.update(baseString.getBytes());
            byte[] digestResult = md5_digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < digestResult.length; i++) {
                String h = Integer.toHexString(0xFF & digestResult[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            this.signature = hexString.toString();
        }catch (Exception e) {
            this.signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    /**
     * Calls the listener synchronously on the caller's thread; with no listener set, nothing
     * happens.
     */
    protected void callListener(String source) {
        if (listener != null) {
            listener.onInstallReferrer(source);
        }
    }

    /**
     * A first launch sends an install report and later launches send an active report. The choice
     * rests on KEY_FIRST_OPEN, which only an install reply with Result 1 clears.
     */
    protected void sendLogOpenApp() {
        if (this.checkFirstOpenApp()) {
            this.sendLogInstall();
        }else{
            this.sendLogActiveApp();
        }
    }

    /**
     * Checks the first-open flag again, then builds and sends inside a main-thread runnable, where
     * the platform expects AsyncTask to be created and executed. The URL is built when the
     * runnable runs, so it uses the field values of that moment. The install report goes out on
     * every launch until a reply with Result 1 arrives.
     */
    protected void sendLogInstall() {
        try {
            if (!this.checkFirstOpenApp()) {
                return;
            }

            // With no Activity nothing is sent, and the install stays pending for the next launch.
            if (this._activity != null) {
                this._activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            TrackerServices ws = new TrackerServices();
                            // ACTION_INSTALL comes back through onResponseService, so a successful
                            // reply can clear the first-open flag.
                            ws.execute(generateInstallURL(), ACTION_INSTALL);

                            qcLog(ACTION_INSTALL);
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogInstall Exception " + e.getMessage());
        }
    }

    /**
     * Once the source is acknowledged (KEY_SOURCE_LOG true), nothing is sent. Otherwise the source
     * is saved before sending, so if the request or its reply fails, loadCache and sendTracking
     * send it again on the next launch.
     */
    protected void sendLogSource() {
        try {
            if (checkSoureLogged()) {
                return;
            }

            saveSource();

            if (this._activity != null) {
                this._activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            TrackerServices ws = new TrackerServices();
                            ws.execute(generateSourceURL(), ACTION_SOURCE);
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogSource Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogSource Exception " + e.getMessage());
        }
    }

    protected void sendLogSourceFB() {
        try {
            if (checkSoureLoggedFB()) {
                return;
            }

            saveSourceFB();

            if (this._activity != null) {
                this._activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            TrackerServices ws = new TrackerServices();
                            // The third argument FB makes the reply key SOURCEFB, which
                            // onResponseService maps to removeSourceFB instead of removeSource.
                            ws.execute(generateSourceFbURL(), ACTION_SOURCE, "FB");
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogSourceFB Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogSource Exception " + e.getMessage());
        }
    }

    /**
     * A login report goes out on every login call; no preference flag limits it.
     */
    protected void sendLogLogin() {
        try {
            if (this._activity != null) {
                this._activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            TrackerServices ws = new TrackerServices();
                            ws.execute(generateLoginURL(), ACTION_LOGIN);
                            qcLog(ACTION_LOGIN);
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogLogin Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogLogin Exception " + e.getMessage());
        }
    }

    /**
     * Active report with no saved state; onResponseService does not act on its reply.
     */
    protected void sendLogActiveApp() {
        try {
            if (this._activity != null) {
                this._activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            TrackerServices ws = new TrackerServices();
                            ws.execute(generateActiveAppURL(), ACTION_ACTIVE_APP);
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "sendLogActiveApp Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogActiveApp Exception " + e.getMessage());
        }
    }

    /**
     * Called by the alive runnable on the main thread. It returns early when alive reports are
     * disabled, while the loop keeps rescheduling itself.
     */
    protected void sendLogAlive(){
        if(!_isEnableAliveLog){
            return;
        }

        try {
            if (this._activity != null) {
                this._activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            TrackerServices ws = new TrackerServices();
                            ws.execute(generateAliveURL(), ACTION_ALIVE);
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "sendLogAlive Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogAlive Exception " + e.getMessage());
        }
    }

    /**
     * The parameters are final so the runnable can read them. The URL is signed by
     * generateSignature over these values rather than with this.signature.
     */
    protected void sendLogInstallGame(final String partnerId, final String appName, final String appVersion) {
        try {
            if (this._activity != null) {
                this._activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            TrackerServices ws = new TrackerServices();
                            ws.execute(generateInstallGameURL(partnerId, appName, appVersion), ACTION_INSTALL);
                            Log.i(QC_GSN_TAG, "Action = " + ACTION_INSTALL + ", AppName = " + appName + ", PartnerID = " + partnerId + ", Version = "+ appVersion);
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogInstall Exception " + e.getMessage());
        }
    }

    /**
     * The debug reports share one pattern: stamp actionTime and actionType, sign with
     * initSignatureLog, append the shared device fields and any extra fields, then hand the
     * finished URL to sendLogDebug. The URL is complete before it is posted, so later field
     * changes do not alter it.
     */
    protected void sendLoadStart() {
        if(!isEnableLog){
            return;
        }
        try {
            // actionTime must be set before initSignatureLog, which reads its last six digits.
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOAD_START;
            initSignatureLog();

            // urlLog ends in a question mark, so the first pair has no leading ampersand.
            String Url = urlLog;
            // Application --------------------------------------------------------
            Url += "partnerid=" + this.partnerId;
            Url += "&appname=" + this.appName;
            Url += "&appOS=" + this.appOS;
            Url += "&appVersion=" + this.appVersion;
            Url += "&uniqueid=" + this.uniqueId;

            Url += "&actiontype=" + this.actionType;
            Url += "&actiontime=" + this.actionTime;

            Url += "&OSVersion=" + this.osVersion;
            Url += "&DeviceModel=" + this.deviceModel;
            Url += "&NetworkOperator=" + this.networkOperator;
            Url += "&NetworkName=" + this.networkName;

            Url += "&AAIDorIDFV=" + this.AAIDorIDFV;
            Url += "&SDKVersion=" + SDK_VERSION_SHORT;
            Url += "&IP=" + this.deviceIP;
            Url += "&PackageName=" + this.packageName;

            Url += "&SessionStartTime=" + this.sessionStartTime;

            Url += "&sig=" + this.signature;
            //----------------------------------------------------------------

            this.sendLogDebug(this.actionType, Url);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLoadStart Exception " + e.getMessage());
        }
    }

    protected void sendLoadSuccess(boolean isSkipUpdate) {
        if(!isEnableLog){
            return;
        }
        try {

            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOAD_SUCCESS;
            initSignatureLog();

            String Url = urlLog;
            // Application --------------------------------------------------------
            Url += "partnerid=" + this.partnerId;
            Url += "&appname=" + this.appName;
            Url += "&appOS=" + this.appOS;
            Url += "&appVersion=" + this.appVersion;
            Url += "&uniqueid=" + this.uniqueId;

            Url += "&actiontype=" + this.actionType;
            Url += "&actiontime=" + this.actionTime;

            Url += "&OSVersion=" + this.osVersion;
            Url += "&DeviceModel=" + this.deviceModel;
            Url += "&NetworkOperator=" + this.networkOperator;
            Url += "&NetworkName=" + this.networkName;
            Url += "&SDKVersion=" + SDK_VERSION_SHORT;


            Url += "&IP=" + this.deviceIP;
            Url += "&AAIDorIDFV=" + this.AAIDorIDFV;
            Url += "&PackageName=" + this.packageName;

            Url += "&SessionStartTime=" + this.sessionStartTime;

            // Message is SKIP_UPDATE when the update was skipped and empty otherwise.
            String msg = isSkipUpdate ? "SKIP_UPDATE" : "";
            msg = formatString(msg);
            Url += "&Message=" + msg;

            Url += "&sig=" + this.signature;
            //----------------------------------------------------------------
            this.sendLogDebug(this.actionType, Url);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLoadSuccess Exception " + e.getMessage());
        }
    }

    /**
     * msgError goes through formatString, so null is sent as an empty ErrorMessage.
     */
    protected void sendUpdateError(String msgError) {
        if(!isEnableLog){
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_UPDATE_ERROR;
            initSignatureLog();

            String Url = urlLog;
            // Application --------------------------------------------------------
            Url += "partnerid=" + this.partnerId;
            Url += "&appname=" + this.appName;
            Url += "&appOS=" + this.appOS;
            Url += "&appVersion=" + this.appVersion;
            Url += "&uniqueid=" + this.uniqueId;

            Url += "&actiontype=" + this.actionType;
            Url += "&actiontime=" + this.actionTime;

            Url += "&OSVersion=" + this.osVersion;
            Url += "&DeviceModel=" + this.deviceModel;
            Url += "&NetworkOperator=" + this.networkOperator;
            Url += "&NetworkName=" + this.networkName;
            Url += "&SDKVersion=" + SDK_VERSION_SHORT;


            Url += "&IP=" + this.deviceIP;
            Url += "&AAIDorIDFV=" + this.AAIDorIDFV;
            Url += "&PackageName=" + this.packageName;

            Url += "&SessionStartTime=" + this.sessionStartTime;

            msgError = formatString(msgError);
            Url += "&ErrorMessage=" + msgError;

            Url += "&sig=" + this.signature;
            //----------------------------------------------------------------
            this.sendLogDebug(this.actionType, Url);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendUpdateError Exception " + e.getMessage());
        }
    }

    /**
     * All four caller strings go through formatString, so null becomes empty, and line breaks and
     * pipes are removed before encoding.
     */
    protected void sendLogJSError(String fileName, String lineNumber, String message, String versionCode) {
        if(!isEnableLog){
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_JS_ERROR;
            initSignatureLog();

            String Url = urlLog;
            // Application --------------------------------------------------------
            Url += "partnerid=" + this.partnerId;
            Url += "&appname=" + this.appName;
            Url += "&appOS=" + this.appOS;
            Url += "&appVersion=" + this.appVersion;
            Url += "&uniqueid=" + this.uniqueId;

            Url += "&actiontype=" + this.actionType;
            Url += "&actiontime=" + this.actionTime;

            Url += "&OSVersion=" + this.osVersion;
            Url += "&DeviceModel=" + this.deviceModel;
            Url += "&NetworkOperator=" + this.networkOperator;
            Url += "&NetworkName=" + this.networkName;

            Url += "&AAIDorIDFV=" + this.AAIDorIDFV;
            Url += "&SDKVersion=" + SDK_VERSION_SHORT;
            Url += "&IP=" + this.deviceIP;
            Url += "&PackageName=" + this.packageName;

            Url += "&SessionStartTime=" + this.sessionStartTime;

            String param = formatString(fileName);
            Url += "&FileName=" + param;

            param = formatString(lineNumber);
            Url += "&LineNo=" + param;

            param = formatString(versionCode);
            Url += "&versionCode=" + param;

            param = formatString(message);
            Url += "&ErrorMessage=" + param;

            Url += "&sig=" + this.signature;
            //----------------------------------------------------------------
            this.sendLogDebug(this.actionType, Url);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogJSError Exception " + e.getMessage());
        }
    }

    /**
     * Same shape as sendUpdateError but with the IMAGE_LOADFAIL action type.
     */
    protected void sendLogImageLoadFail(String msgError) {
        if(!isEnableLog){
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_IMAGE_LOADFAIL;
            initSignatureLog();

            String Url = urlLog;
            // Application --------------------------------------------------------
            Url += "partnerid=" + this.partnerId;
            Url += "&appname=" + this.appName;
            Url += "&appOS=" + this.appOS;
            Url += "&appVersion=" + this.appVersion;
            Url += "&uniqueid=" + this.uniqueId;

            Url += "&actiontype=" + this.actionType;
            Url += "&actiontime=" + this.actionTime;

            Url += "&OSVersion=" + this.osVersion;
            Url += "&DeviceModel=" + this.deviceModel;
            Url += "&NetworkOperator=" + this.networkOperator;
            Url += "&NetworkName=" + this.networkName;

            Url += "&AAIDorIDFV=" + this.AAIDorIDFV;
            Url += "&SDKVersion=" + SDK_VERSION_SHORT;
            Url += "&IP=" + this.deviceIP;
            Url += "&PackageName=" + this.packageName;

            Url += "&SessionStartTime=" + this.sessionStartTime;


            msgError = formatString(msgError);
            Url += "&ErrorMessage=" + msgError;

            Url += "&sig=" + this.signature;
            //----------------------------------------------------------------
            this.sendLogDebug(this.actionType, Url);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogLoadFail Exception " + e.getMessage());
        }
    }

    /**
     * zingId is sent under the AccountName parameter, and each of the four caller strings is
     * formatted first.
     */
    protected void sendLogLoginFail(String socialType, String errorType, String zingId, String msgError) {
        if(!isEnableLog){
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOGIN_FAIL;
            initSignatureLog();

            String Url = urlLog;
            // Application --------------------------------------------------------
            Url += "partnerid=" + this.partnerId;
            Url += "&appname=" + this.appName;
            Url += "&appOS=" + this.appOS;
            Url += "&appVersion=" + this.appVersion;
            Url += "&uniqueid=" + this.uniqueId;

            Url += "&actiontype=" + this.actionType;
            Url += "&actiontime=" + this.actionTime;

            Url += "&OSVersion=" + this.osVersion;
            Url += "&DeviceModel=" + this.deviceModel;
            Url += "&NetworkOperator=" + this.networkOperator;
            Url += "&NetworkName=" + this.networkName;

            Url += "&AAIDorIDFV=" + this.AAIDorIDFV;
            Url += "&SDKVersion=" + SDK_VERSION_SHORT;
            Url += "&IP=" + this.deviceIP;
            Url += "&PackageName=" + this.packageName;

            Url += "&SessionStartTime=" + this.sessionStartTime;

            socialType = formatString(socialType);
            Url += "&LoginType=" + socialType;

            errorType = formatString(errorType);
            Url += "&ErrorType=" + errorType;

            zingId = formatString(zingId);
            Url += "&AccountName=" + zingId;

            msgError = formatString(msgError);
            Url += "&ErrorMessage=" + msgError;

            Url += "&sig=" + this.signature;
            //----------------------------------------------------------------
            this.sendLogDebug(this.actionType, Url);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogLoginFail Exception " + e.getMessage());
        }
    }

    /**
     * Like the debug reports, but signed with initSignatureDirect and sent to urlDirect; the
     * caller's five strings are formatted and appended after the shared fields.
     */
    protected void sendLogGameStep(String stepName, String startOrEnd, String failOrSuccess, String duration, String extraData){
        if(!isEnableLog){
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_GAME_STEP;
            initSignatureDirect();

            String Url = urlDirect;
            Url += "partnerid=" + this.partnerId;
            Url += "&appname=" + this.appName;
            Url += "&appOS=" + this.appOS;
            Url += "&appVersion=" + this.appVersion;
            Url += "&uniqueid=" + this.uniqueId;

            Url += "&actiontype=" + this.actionType;
            Url += "&actiontime=" + this.actionTime;

            Url += "&SDKVersion=" + SDK_VERSION_SHORT;
            Url += "&IP=" + this.deviceIP;

            Url += "&OSVersion=" + this.osVersion;
            Url += "&DeviceModel=" + this.deviceModel;
            Url += "&NetworkOperator=" + this.networkOperator;
            Url += "&NetworkName=" + this.networkName;

            Url += "&AAIDorIDFV=" + this.AAIDorIDFV;
            Url += "&SessionStartTime=" + this.sessionStartTime;
            Url += "&PackageName=" + this.packageName;
            //----------------------------------------------------------------
            Url += "&StepName=" + formatString(stepName);
            Url += "&StartOrEnd=" + formatString(startOrEnd);
            Url += "&StepStatus=" + formatString(failOrSuccess);
            Url += "&Duration=" + formatString(duration);
            Url += "&ExtraData=" + formatString(extraData);

            //----------------------------------------------------------------
            Url += "&sig=" + this.signature;

            this.sendLogDebug(this.actionType, Url);
        }catch (Exception e){
            Log.e(SDK_VERSION, "sendLogStepGame Exception " + e.getMessage());
        }
    }

    protected void sendLogScreenView(String nameScreen, String extraData){
        if(!isEnableLog){
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_SCREEN_VIEW;
            initSignatureDirect();

            // One timestamp serves both TimeLastScreen and the new lastTimeScreenView, so
            // consecutive intervals add up without gaps.
            long timeNow = System.currentTimeMillis();

            String Url = urlDirect;
            Url += "partnerid=" + this.partnerId;
            Url += "&appname=" + this.appName;
            Url += "&appOS=" + this.appOS;
            Url += "&appVersion=" + this.appVersion;
            Url += "&uniqueid=" + this.uniqueId;

            Url += "&actiontype=" + this.actionType;
            Url += "&actiontime=" + this.actionTime;

            Url += "&SDKVersion=" + SDK_VERSION_SHORT;
            Url += "&IP=" + this.deviceIP;

            Url += "&OSVersion=" + this.osVersion;
            Url += "&DeviceModel=" + this.deviceModel;
            Url += "&NetworkOperator=" + this.networkOperator;
            Url += "&NetworkName=" + this.networkName;

            Url += "&AAIDorIDFV=" + this.AAIDorIDFV;
            Url += "&PackageName=" + this.packageName;

            Url += "&SessionStartTime=" + this.sessionStartTime;
            //----------------------------------------------------------------
            Url += "&ScreenName=" + formatString(nameScreen);
            Url += "&LastScreen=" + formatString(this.lastScreenView);
            // Milliseconds since the previous screen view, or since construction for the first
            // one; a previous view at 10000 and a current time of 12500 give 2500.
            Url += "&TimeLastScreen=" + (timeNow - lastTimeScreenView);
            Url += "&ExtraData=" + formatString(extraData);

            //----------------------------------------------------------------
            Url += "&sig=" + this.signature;

            // Updated only after the URL is built and only while logging is enabled, since the
            // method returns early otherwise, so time spent while disabled is counted in the next
            // reported interval.
            this.lastScreenView = nameScreen;
            this.lastTimeScreenView = timeNow;

            this.sendLogDebug(this.actionType, Url);
        }catch (Exception e){
            Log.e(SDK_VERSION, "sendLogScreenView Exception " + e.getMessage());
        }
    }

    /**
     * Free-form report that carries a caller-chosen LogName and ExtraData.
     */
    protected void sendLogCustom(String logName, String extraData){
        if(!isEnableLog){
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_CUSTOM;
            initSignatureDirect();

            String Url = urlDirect;
            Url += "partnerid=" + this.partnerId;
            Url += "&appname=" + this.appName;
            Url += "&appOS=" + this.appOS;
            Url += "&appVersion=" + this.appVersion;
            Url += "&uniqueid=" + this.uniqueId;

            Url += "&actiontype=" + this.actionType;
            Url += "&actiontime=" + this.actionTime;

            Url += "&SDKVersion=" + SDK_VERSION_SHORT;
            Url += "&IP=" + this.deviceIP;

            Url += "&OSVersion=" + this.osVersion;
            Url += "&DeviceModel=" + this.deviceModel;
            Url += "&NetworkOperator=" + this.networkOperator;
            Url += "&NetworkName=" + this.networkName;

            Url += "&AAIDorIDFV=" + this.AAIDorIDFV;
            Url += "&PackageName=" + this.packageName;

            Url += "&SessionStartTime=" + this.sessionStartTime;
            //----------------------------------------------------------------
            Url += "&LogName=" + formatString(logName);
            Url += "&ExtraData=" + formatString(extraData);
            //----------------------------------------------------------------
            Url += "&sig=" + this.signature;

            this.sendLogDebug(this.actionType, Url);
        }catch (Exception e){
            Log.e(SDK_VERSION, "sendLogScreenView Exception " + e.getMessage());
        }
    }

    /**
     * Shared sender for debug, step, screen and custom URLs. It checks isEnableLog again and needs
     * the Activity to reach the main thread.
     */
    protected void sendLogDebug(final String actionType, final String url) {
        if(!isEnableLog){
            return;
        }
        try {
            if (this._activity != null) {
                this._activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            TrackerServices ws = new TrackerServices();
                            ws.execute(url, actionType);
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "sendLogDebug Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogDebug Exception " + e.getMessage());
        }
    }

    /**
     * Posts bulk data without an isEnableLog check. The form body is built inside the runnable, so
     * generateBulkLog runs on the main thread.
     */
    protected void sendBulkLog(final String bulkJSON){
        try {
            if (this._activity != null) {
                this._activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            TrackerPostServices post = new TrackerPostServices();
                            // The endpoint and the form body are passed separately;
                            // TrackerPostServices writes the body as the POST payload.
                            post.execute(urlBulkLog, generateBulkLog(bulkJSON));
                        }catch (Exception ex){
                            Log.i(SDK_VERSION, "sendLogBulk Thread Exception " + ex.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogBulk Exception " + e.getMessage());
        }
    }

    /**
     * Stamps ACTION_SOURCE and the time, signs with initSignature, and appends sourceInfo, which
     * is already URL-encoded JSON. The query is assembled first, and urlRequest is prefixed last.
     */
    protected String generateSourceURL(){
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_SOURCE;
        initSignature();

        String Url = "partnerid=" + this.partnerId;
        Url += "&appname=" + this.appName;
        Url += "&appOS=" + this.appOS;
        Url += "&appVersion=" + this.appVersion;
        Url += "&uniqueid=" + this.uniqueId;

        Url += "&NetworkOperator=" + this.networkOperator;
        Url += "&NetworkName=" + this.networkName;
        Url += "&AAIDorIDFV=" + this.AAIDorIDFV;
        Url += "&PackageName=" + this.packageName;
        Url += "&SDKVersion=" + SDK_VERSION_SHORT;
        Url += "&IP=" + this.deviceIP;
        Url += "&SessionStartTime=" + this.sessionStartTime;

        Url += "&actiontype=" + this.actionType;
        Url += "&actiontime=" + this.actionTime;
        Url += "&sourceinfo=" + this.sourceInfo;

        Url += "&sig=" + this.signature;
        Url = urlRequest + Url;

        return Url;
    }

    /**
     * Same as generateSourceURL, except that it sends sourceInfoFB.
     */
    protected String generateSourceFbURL(){
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_SOURCE;
        initSignature();

        String Url = "partnerid=" + this.partnerId;
        Url += "&appname=" + this.appName;
        Url += "&appOS=" + this.appOS;
        Url += "&appVersion=" + this.appVersion;
        Url += "&uniqueid=" + this.uniqueId;

        Url += "&NetworkOperator=" + this.networkOperator;
        Url += "&NetworkName=" + this.networkName;
        Url += "&AAIDorIDFV=" + this.AAIDorIDFV;
        Url += "&PackageName=" + this.packageName;
        Url += "&SDKVersion=" + SDK_VERSION_SHORT;
        Url += "&IP=" + this.deviceIP;
        Url += "&SessionStartTime=" + this.sessionStartTime;

        Url += "&actiontype=" + this.actionType;
        Url += "&actiontime=" + this.actionTime;
        Url += "&sourceinfo=" + this.sourceInfoFB;

        Url += "&sig=" + this.signature;
        Url = urlRequest + Url;

        return Url;
    }

    /**
     * Install report URL; deviceinfo carries the URL-encoded JSON from initApp, and NativeVersion
     * the raw caller value.
     */
    protected String generateInstallURL() {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_INSTALL;
        initSignature();

        String Url = "partnerid=" + this.partnerId;
        Url += "&appname=" + this.appName;
        Url += "&appOS=" + this.appOS;
        Url += "&appVersion=" + this.appVersion;
        Url += "&uniqueid=" + this.uniqueId;

        Url += "&actiontype=" + this.actionType;
        Url += "&actiontime=" + this.actionTime;
        Url += "&deviceinfo=" + this.deviceInfo;

        Url += "&NetworkOperator=" + this.networkOperator;
        Url += "&NetworkName=" + this.networkName;

        Url += "&AAIDorIDFV=" + this.AAIDorIDFV;
        Url += "&PackageName=" + this.packageName;

        Url += "&SDKVersion=" + SDK_VERSION_SHORT;
        Url += "&NativeVersion=" + this.nativeVersion;

        Url += "&IP=" + this.deviceIP;
        Url += "&SessionStartTime=" + this.sessionStartTime;
        Url += "&sig=" + this.signature;
        Url = urlRequest + Url;

        return Url;
    }

    /**
     * Builds the POST body for a bulk log. The signature comes from the raw JSON before
     * URL-encoding; if encoding fails, BulkJSON is sent empty while sig still covers the original
     * text. The actionTime stamped here does not enter the bulk signature.
     */
    protected String generateBulkLog(String bulkJSON) {
        actionTime = String.valueOf(System.currentTimeMillis());
        String signature = generateBulkLogSignature(bulkJSON);
        try {
            bulkJSON = URLEncoder.encode(bulkJSON, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            bulkJSON = "";
        }

        String Url = "partnerid=" + this.partnerId;
        Url += "&appname=" + this.appName;
        Url += "&appOS=" + this.appOS;
        Url += "&appVersion=" + this.appVersion;
        Url += "&uniqueid=" + this.uniqueId;

        Url += "&OSVersion=" + this.osVersion;
        Url += "&DeviceModel=" + this.deviceModel;
        Url += "&NetworkOperator=" + this.networkOperator;
        Url += "&NetworkName=" + this.networkName;

        Url += "&AAIDorIDFV=" + this.AAIDorIDFV;
        Url += "&SDKVersion=" + SDK_VERSION_SHORT;
        Url += "&PackageName=" + this.packageName;
        Url += "&NativeVersion=" + this.nativeVersion;

        Url += "&JSVersion=" + this.jsVersion;
        Url += "&BulkJSON=" + bulkJSON;
        Url += "&sig=" + signature;

        return Url;
    }

    /**
     * Writes a one-line summary of the action, app, partner and version under the qcgsn tag.
     */
    protected void qcLog(String type) {
        String log = "Action = " + type + ", AppName = " + this.appName + ", PartnerID = " + this.partnerId
                + ", Version = " + this.appVersion;

        Log.i(QC_GSN_TAG, log);
    }

    /**
     * Uses the caller's values for partnerid, appname and appVersion but this instance's device
     * fields. It sets actionType to INSTALL but leaves this.signature as it was.
     */
    protected String generateInstallGameURL(String partnerId, String nameApp, String version) {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_INSTALL;

        String Url = "partnerid=" + partnerId;
        Url += "&appname=" + nameApp;
        Url += "&appOS=" + this.appOS;
        Url += "&appVersion=" + version;
        Url += "&uniqueid=" + this.uniqueId;

        Url += "&actiontype=" + this.actionType;
        Url += "&actiontime=" + this.actionTime;
        Url += "&deviceinfo=" + this.deviceInfo;

        Url += "&NetworkOperator=" + this.networkOperator;
        Url += "&NetworkName=" + this.networkName;

        Url += "&AAIDorIDFV=" + this.AAIDorIDFV;
        Url += "&PackageName=" + this.packageName;

        Url += "&SDKVersion=" + SDK_VERSION_SHORT;
        Url += "&NativeVersion=" + this.nativeVersion;
        Url += "&IP=" + this.deviceIP;
        Url += "&SessionStartTime=" + this.sessionStartTime;
        Url += "&sig=" + generateSignature(partnerId, nameApp);
        Url = urlRequest + Url;

        return Url;
    }

    /**
     * Active report URL; same as the install URL but also carries JSVersion.
     */
    protected String generateActiveAppURL() {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_ACTIVE_APP;
        initSignature();

        String Url = "partnerid=" + this.partnerId;
        Url += "&appname=" + this.appName;
        Url += "&appOS=" + this.appOS;
        Url += "&appVersion=" + this.appVersion;
        Url += "&uniqueid=" + this.uniqueId;

        Url += "&actiontype=" + this.actionType;
        Url += "&actiontime=" + this.actionTime;
        Url += "&deviceinfo=" + this.deviceInfo;

        Url += "&NetworkOperator=" + this.networkOperator;
        Url += "&NetworkName=" + this.networkName;

        Url += "&AAIDorIDFV=" + this.AAIDorIDFV;
        Url += "&PackageName=" + this.packageName;

        Url += "&SDKVersion=" + SDK_VERSION_SHORT;
        Url += "&NativeVersion=" + this.nativeVersion;
        Url += "&JSVersion=" + this.jsVersion;

        Url += "&IP=" + this.deviceIP;
        Url += "&SessionStartTime=" + this.sessionStartTime;
        Url += "&sig=" + this.signature;
        Url = urlRequest + Url;

        return Url;

    }

    /**
     * Alive URL with its own inline digest: an MD5 over partnerId, appName, the last six
     * characters of actionTime and ALIVE, without the uniqueId that initSignature includes. The
     * local actionTime shadows the field, so the signature sees six digits while the actiontime
     * parameter carries the full value.
     */
    protected String generateAliveURL(){
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_ALIVE;

        String actionTime = generateActionTime();
        String baseString = this.partnerId + this.appName + actionTime + this.actionType;
        try {
            MessageDigest md5_digest = MessageDigest.getInstance("MD5");
            md5_digest.update(baseString.getBytes());
            byte[] digestResult = md5_digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < digestResult.length; i++) {
                String h = Integer.toHexString(0xFF & digestResult[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            this.signature = hexString.toString();
        }catch (Exception e) {
            this.signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }

        String Url = "partnerid=" + this.partnerId;
        Url += "&appname=" + this.appName;
        Url += "&appOS=" + this.appOS;
        Url += "&appVersion=" + this.appVersion;
        Url += "&uniqueid=" + this.uniqueId;

        Url += "&NetworkOperator=" + this.networkOperator;
        Url += "&NetworkName=" + this.networkName;
        Url += "&AAIDorIDFV=" + this.AAIDorIDFV;
        Url += "&PackageName=" + this.packageName;
        Url += "&SDKVersion=" + SDK_VERSION_SHORT;

        Url += "&IP=" + this.deviceIP;
        Url += "&SessionStartTime=" + this.sessionStartTime;

        Url += "&actiontype=" + this.actionType;
        Url += "&actiontime=" + this.actionTime;
        // ZingName and ZingID come from the last login call and are empty before one.
        Url += "&ZingName=" + this.zName;
        Url += "&ZingID=" + this.zId;
        // fps is the fixed value 60 in every alive report.
        Url += "&fps=60";
        Url += "&sig=" + this.signature;

        Url = urlRequest + Url;

        return Url;
    }

    /**
     * Login URL; accountinfo is the encoded JSON that login set just before calling sendLogLogin.
     */
    protected String generateLoginURL() {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_LOGIN;
        initSignature();

        String Url = "partnerid=" + this.partnerId;
        Url += "&appname=" + this.appName;
        Url += "&appOS=" + this.appOS;
        Url += "&appVersion=" + this.appVersion;
        Url += "&uniqueid=" + this.uniqueId;

        Url += "&actiontype=" + this.actionType;
        Url += "&actiontime=" + this.actionTime;
        Url += "&deviceinfo=" + this.deviceInfo;
        Url += "&accountinfo=" + this.accountInfo;

        Url += "&NetworkOperator=" + this.networkOperator;
        Url += "&NetworkName=" + this.networkName;

        Url += "&AAIDorIDFV=" + this.AAIDorIDFV;
        Url += "&PackageName=" + this.packageName;

        Url += "&SDKVersion=" + SDK_VERSION_SHORT;
        Url += "&NativeVersion=" + this.nativeVersion;
        Url += "&JSVersion=" + this.jsVersion;

        Url += "&IP=" + this.deviceIP;
        Url += "&SessionStartTime=" + this.sessionStartTime;
        Url += "&sig=" + this.signature;
        Url = urlRequest + Url;

        return Url;
    }

    /**
     * Returns the last six characters of actionTime, or all of it when it has six or fewer;
     * 1234567890123 gives 890123.
     */
    protected String generateActionTime() {
        String actionTime = "";
        if (this.actionTime.length() > LENGHT_SIGNATURE_SPLIT) {
            actionTime = this.actionTime.substring(this.actionTime.length() - LENGHT_SIGNATURE_SPLIT, this.actionTime.length());
        } else {
            actionTime = this.actionTime;
        }

        return actionTime;
    }

    /**
     * Removes each FILTER_STRING entry in array order and returns null for null. The inner loop
     * repeats while the text still contains the entry, so a removal that forms a new match is
     * caught: %7%7CC loses %7C, which leaves %7C, and the next pass removes that. On an exception
     * the input is returned unchanged.
     */
    protected static String filterString(String str) {

        String tmpStr;
        String result = str;
        if (null == str) {
            return str;
        }
        try {
            for (int i = 0; i < FILTER_STRING.length; i++) {
                tmpStr = FILTER_STRING[i];
                while (result.indexOf(tmpStr) > -1) {
                    result = result.replace(tmpStr, FILTER_REPLACE);
                }
            }

        } catch (Exception ex) {
            result = str;
            Log.i(SDK_VERSION, "FilterString error !");
        }

        return result;
    }

    /**
     * Null becomes an empty string, then the text is filtered and URL-encoded as UTF-8, so a b|c
     * becomes a+bc. If either step throws, a filter_ or exception_ prefix marks the value, and the
     * report is still sent.
     */
    protected static String formatString(String str){
        String result = "";
        if(str == null){
            result = "";
        }else{
            result = str;
        }
        try{
            result = filterString(result);
        }catch (Exception ex){
            result = "filter_" + result;
        }

        try{
            result = URLEncoder.encode(result, "utf-8");
        }catch (Exception ex){
            result = "exception_" + result;
        }

        return result;
    }

    /**
     * Writes the current sourceInfo under KEY_SOURCE with a synchronous commit before the request
     * goes out.
     */
    protected void saveSource() {
        SharedPreferences pre = _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(KEY_SOURCE, this.sourceInfo);
        editor.commit();
    }

    /**
     * Called on a Result 1 reply. It drops the cached source and sets KEY_SOURCE_LOG in one
     * commit, so later launches find nothing to resend and sendLogSource stops.
     */
    protected void removeSource() {
        SharedPreferences pre = _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(KEY_SOURCE);
        editor.putBoolean(KEY_SOURCE_LOG, true);
        editor.commit();
    }

    /**
     * False until a source report has been acknowledged.
     */
    protected boolean checkSoureLogged() {
        SharedPreferences pre = _activity.getPreferences(Context.MODE_PRIVATE);

        return pre.getBoolean(KEY_SOURCE_LOG, false);
    }

    /**
     * FB counterpart of saveSource, stored under KEY_SOURCE_FB.
     */
    protected void saveSourceFB() {
        SharedPreferences pre = _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(KEY_SOURCE_FB, this.sourceInfoFB);
        editor.commit();
    }

    /**
     * FB counterpart of removeSource, which sets KEY_SOURCE_FB_LOG.
     */
    protected void removeSourceFB() {
        SharedPreferences pre = _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(KEY_SOURCE_FB);
        editor.putBoolean(KEY_SOURCE_FB_LOG, true);
        editor.commit();
    }

    protected boolean checkSoureLoggedFB() {
        SharedPreferences pre = _activity.getPreferences(Context.MODE_PRIVATE);

        return pre.getBoolean(KEY_SOURCE_FB_LOG, false);
    }

    /**
     * Defaults to true, so a device with no stored flag counts as a first open.
     */
    protected boolean checkFirstOpenApp() {
        SharedPreferences pre = _activity.getPreferences(Context.MODE_PRIVATE);

        return pre.getBoolean(KEY_FIRST_OPEN, true);
    }

    /**
     * Clears the first-open flag after a successful install reply, so later launches send active
     * reports.
     */
    protected void firstOpenSuccess() {
        SharedPreferences pre = _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putBoolean(KEY_FIRST_OPEN, false);
        editor.commit();
    }

    protected String getReferrerURL() {
        if (_installReferrer != null && _installReferrer.isGetReffererSuccess()) {
            return _installReferrer.getReferrer();
        }

        return "";
    }

    /**
     * Delegates the key lookup to GSNInstallReferrer once it reports a successful read.
     */
    protected String getReferrerURLParam(String key) {
        if (_installReferrer != null && _installReferrer.isGetReffererSuccess()) {
            return _installReferrer.getKeyReferrerParam(key);
        }

        return "";
    }

    //==============================================================================================

    protected void onResponseService(String action, String response) {
        // Handles GET replies on the main thread. An empty reply from a failed request, a non-JSON
        // reply or one without Result leaves code at 999 and changes nothing, so each flag-driven
        // report is tried again on a later launch.
        Log.i(SDK_VERSION, "onResponseService with action " + action + " : " + response);
        JSONObject res = null;
        int code = 999;

        // parse json
        try {
            res = new JSONObject(response);
            // Android's getString also returns a numeric Result as text, so {"Result":1} and
            // {"Result":"1"} both give 1.
            code = Integer.valueOf(res.getString("Result"));
        } catch (JSONException ex) {
            res = null;
        }

        if (res == null || code == 999) {
            return;
        }


        // The action string is the action name plus any suffix from TrackerServices, so an FB
        // source reply arrives as SOURCEFB.
        if (action.equalsIgnoreCase(ACTION_INSTALL)) {
            if(code == 1){
                this.firstOpenSuccess();
            }

        } else if (action.equalsIgnoreCase(ACTION_LOGIN)) {
            // Any parsed login reply starts the alive loop, whatever its code; startLogAlive
            // itself prevents a second loop.
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startLogAlive();
                }
            });
        }else if (action.equalsIgnoreCase(ACTION_SOURCE + "FB")) {
            if (code == 1) {
                removeSourceFB();
            }
        } else if (action.equalsIgnoreCase(ACTION_SOURCE)) {
            if (code == 1) {
                removeSource();
            }
        }
    }

    /**
     * Bulk replies are only logged; no retry or flag depends on them.
     */
    protected void onResponsePostService(String response) {
        Log.i(SDK_VERSION, "onResponse Bulk Log : " + response);
    }

    /**
     * Returns the Result code, or 0 when the reply has no Result or is not JSON.
     */
    protected int resultCodeResponse(String response) {
        int code = 0;
        JSONObject res = null;
        try {
            res = new JSONObject(response);
            if (res.has("Result")) {
                code = Integer.valueOf(res.getString("Result"));
            }
        } catch (JSONException ex) {
            res = null;
        }

        return code;
    }

    //----------------------------------------------------------------------------------------------

    private void getAAID(){
        // Uses the cached raw ID first. An empty cache, including one saved empty after a failed
        // lookup, starts a fresh background lookup.
        SharedPreferences pre = _activity.getPreferences(Context.MODE_PRIVATE);
        String cache = pre.getString(KEY_SAVE_AAID, "");
        if(cache != null && !cache.equals("")){
           // _inst is already set at this point, because initTracker assigns it before calling
           // initApp.
           _inst.setAAID(cache);
            return;
        }

        // get AAID or IDFV
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String AAIDOrIDFV = "";
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main
                    // thread, so it runs in doInBackground; any failure leaves the ID empty.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (adInfo != null) {
                    try {
                        AAIDOrIDFV = adInfo.getId();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                return AAIDOrIDFV;

            }

            @Override
            protected void onPostExecute(String AAIDOrIDFV) {
                Log.i(SDK_VERSION, "AAID : " + AAIDOrIDFV);
                // onPostExecute runs on the main thread and stores the result, empty on failure,
                // in both the field and the cache.
                _inst.setAAID(AAIDOrIDFV);
            }
        }.execute();
    }

    //----------------------------------------------------------------------------------------------

    private class TrackerServices extends AsyncTask<String, Void, String> {
        /**
         * actionType and uniqueAction are the second and third execute arguments; their
         * concatenation keys the reply in onResponseService.
         */
        private String actionType = "";
        private String uniqueAction = "";

        @Override
        protected String doInBackground(String... params) {
            String response = "";
            String urlString = "";

            try {
                // Missing arguments fall back to empty strings; an empty URL makes new URL throw,
                // which the catch below turns into an empty reply.
                urlString = params[0];
            } catch (Exception e) {

            }

            try {
                this.actionType = params[1];
            } catch (Exception e) {
                this.actionType = "";
            }

            try {
                this.uniqueAction = params[2];
            } catch (Exception e) {
                this.uniqueAction = "";
            }

            Log.i(SDK_VERSION, "TrackerService URL : " + urlString);

            try {
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();

                InputStream in = conn.getInputStream();
                InputStreamReader reader = new InputStreamReader(in);
                BufferedReader bufferReader = new BufferedReader(reader);
                StringBuilder stringBuilder = new StringBuilder();

                // The reply body is read line by line and joined without separators, so a JSON
                // reply split over several lines still parses.
                while ((response = bufferReader.readLine()) != null) {
                    stringBuilder.append(response);
                }

                bufferReader.close();
                reader.close();
                response = stringBuilder.toString();

            } catch (Exception e) {
                e.printStackTrace();
                // Any network error or HTTP error status makes getInputStream or the read throw,
                // giving an empty reply that onResponseService ignores.
                response = "";
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Runs on the main thread, so the preference updates and startLogAlive in
            // onResponseService happen there.
            _inst.onResponseService(this.actionType + this.uniqueAction, response);
        }
    }

    /**
     * POST variant used for bulk logs: the first argument is the endpoint and the second is the
     * form body, written as UTF-8 bytes.
     */
    private class TrackerPostServices extends AsyncTask<String, Void, String> {
        private String actionType = "";

        @Override
        protected String doInBackground(String... params) {
            String response = "";
            String urlString = "";

            try {
                urlString = params[0];
            } catch (Exception e) {

            }

            // If the body argument is missing, an empty payload is posted.
            byte[] postData = new byte[0];
            String body = "";
            try {
                body = params[1];
                postData = body.getBytes(Charset.forName("UTF-8"));
            } catch (Exception e) {
                postData = new byte[0];
            }
            Log.i(SDK_VERSION, "TrackerPostService URL : " + urlString + "?" + body);

            try {
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // HttpURLConnection needs setDoOutput(true) before a request body can be written.
                conn.setDoOutput(true);
                conn.connect();

                // Write data to the output stream of the connection
                OutputStream os = conn.getOutputStream();
                // getInputStream then completes the request and reads the reply.
                os.write(postData);

                InputStream in = conn.getInputStream();
                InputStreamReader reader = new InputStreamReader(in);
                BufferedReader bufferReader = new BufferedReader(reader);
                StringBuilder stringBuilder = new StringBuilder();

                while ((response = bufferReader.readLine()) != null) {
                    stringBuilder.append(response);
                }

                bufferReader.close();
                reader.close();
                response = stringBuilder.toString();

            } catch (Exception e) {
                e.printStackTrace();
                response = "";
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The reply is only logged, by onResponsePostService.
            _inst.onResponsePostService(response);
        }
    }
    //----------------------------------------------------------------------------------------------
}
