/*
 * Drives GSNTracker's static API against the local tracker server and checks each request's path,
 * action type, parameters and signature result, plus the state that accepted replies change.
 * Requests are sent at once on the test thread, but their replies take effect only when the main
 * looper is idled, so tests call idleFor(0) wherever a reply must count before the next call.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltatia.stubs.TrackerServer.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class GSNTrackerTest extends TrackerTestCase {
    /**
     * Asserts that every recorded request went to path and was accepted with result 1, using its
     * action type as the failure message, and returns the action types in sending order.
     */
    private static List<String> actionTypes(String path) {
        List<String> types = new ArrayList<>();
        for (Request request : server.requests) {
            assertEquals(path, request.path);
            assertEquals(request.params.get("actiontype"), 1, request.result);
            types.add(request.params.get("actiontype"));
        }
        return types;
    }

    /**
     * Parses the JSON held in the sourceinfo parameter of the latest request.
     */
    private static JSONObject sourceInfo() throws Exception {
        return new JSONObject(server.last().params.get("sourceinfo"));
    }

    @Test
    public void sendTrackingSendsInstallUntilAcceptedThenActive() {
        GSNTracker.sendTracking();
        assertEquals("INSTALL", server.last().params.get("actiontype"));
        assertEquals(1, server.last().result);
        idleFor(0);

        GSNTracker.sendTracking();
        assertEquals(Arrays.asList("INSTALL", "ACTIVE"), actionTypes("log_directclient.php"));
    }

    @Test
    public void eachSourceIsSentUntilAcceptedAndHeardRaw() throws Exception {
        final List<String> heard = new ArrayList<>();
        GSNTracker.setListener(heard::add);
        GSNTracker.installSource("utm_source=ads|x");
        // The pipe is stripped from the sent source, while the listener hears the raw string.
        assertEquals("GG", sourceInfo().getString("Type"));
        assertEquals("utm_source=adsx", sourceInfo().getString("Source"));
        idleFor(0);
        Request accepted = server.last();

        // Once a source has been accepted, installSource sends nothing more but still calls the
        // listener.
        GSNTracker.installSource("again");
        assertSame(accepted, server.last());
        // The FB source is sent even though a source was already accepted.
        GSNTracker.installSourceFB("campaign");
        assertEquals("FB", sourceInfo().getString("Type"));
        assertEquals(Arrays.asList("utm_source=ads|x", "again", "campaign"), heard);
        assertEquals(Arrays.asList("SOURCE", "SOURCE"), actionTypes("log_directclient.php"));
    }

    @Test
    public void installSendsSourceInfoAsJson() throws Exception {
        GSNTracker.install("organic");
        assertEquals("organic", sourceInfo().getString("Source"));
        GSNTracker.install("ads", "click", "app", "instant");
        assertEquals("click", sourceInfo().getString("ReferrerClick"));
        assertEquals("instant", sourceInfo().getString("InstantLaunch"));

        // An empty or null source sends no request and never reaches the listener, which would
        // fail the test.
        GSNTracker.setListener(source -> fail(source));
        GSNTracker.install("");
        GSNTracker.installSource(null);
        assertEquals(2, server.requests.size());
    }

    @Test
    public void loginStartsAliveTicksUntilDisabled() throws Exception {
        // Set before login so the alive ticks use a 1000 ms period.
        GSNTracker.setTimeAliveInterval(1000);
        GSNTracker.login("42", "zing", null, "Ana Ruiz");
        JSONObject account = new JSONObject(server.last().params.get("accountinfo"));
        assertEquals("42", account.getString("AccountID"));
        // A null open account is sent as an empty string.
        assertEquals("", account.getString("OpenAccount"));
        // Handles the login reply before time advances; each following 1000 ms then brings one
        // ALIVE request that carries the fourth login argument as ZingName.
        idleFor(0);

        idleFor(1000);
        assertEquals("Ana Ruiz", server.last().params.get("ZingName"));
        idleFor(1000);
        assertEquals(Arrays.asList("LOGIN", "ALIVE", "ALIVE"), actionTypes("log_directclient.php"));

        // With alive disabled, 3000 ms more bring no new request.
        GSNTracker.setEnableAlive(false);
        idleFor(3000);
        assertEquals(3, server.requests.size());
    }

    @Test
    public void debugLogsAreSentOnlyWhenEnabled() {
        // Debug logs are off by default, so nothing is sent until setEnableLog(true).
        GSNTracker.logLoadStart();
        assertTrue(server.requests.isEmpty());

        GSNTracker.setEnableLog(true);
        GSNTracker.logLoadStart();
        GSNTracker.logLoadSuccess(true);
        GSNTracker.logUpdateError("disk full");
        GSNTracker.logJSError("game.js", "12", "undefined", "4");
        GSNTracker.logImageLoadFail("card.png");
        GSNTracker.logLoginFail("FB", "TIMEOUT", "ana", "no reply");
        assertEquals(Arrays.asList("LOAD_START", "LOAD_SUCCESS", "UPDATE_ERROR", "JS_ERROR", "IMAGE_LOADFAIL",
                "LOGIN_FAIL"), actionTypes("log_direct_debug.php"));
        // The fourth argument of logLoginFail is sent as ErrorMessage.
        assertEquals("no reply", server.last().params.get("ErrorMessage"));
    }

    @Test
    public void directLogsReportTheLastScreen() {
        GSNTracker.setEnableLog(true);
        // These direct logs are sent at once, unlike the step logs that wait out the bulk
        // interval.
        GSNTracker.logGameStep("DEAL", "START", "OK", "1500", "");
        GSNTracker.logCustom("BET", "10");
        GSNTracker.logScreenView("LOBBY", "");
        // LastScreen names the screen before this one: SCREEN_DEFAULT before any view, then LOBBY.
        assertEquals("SCREEN_DEFAULT", server.last().params.get("LastScreen"));
        GSNTracker.logScreenView("TABLE", "");
        assertEquals("LOBBY", server.last().params.get("LastScreen"));
        assertEquals(Arrays.asList("GAME_STEP", "CUSTOM_LOG", "SCREEN_VIEW", "SCREEN_VIEW"),
                actionTypes("log_directstep.php"));
    }

    @Test
    public void activeGameAndInstallGameSendTheirOwnApp() {
        // activeGame and installGame send the given app name, version and partner instead of those
        // set at launch.
        GSNTracker.activeGame("poker", "1.2");
        assertEquals("poker", server.last().params.get("appname"));
        assertEquals("1.2", server.last().params.get("appVersion"));
        GSNTracker.installGame("PARTNER", "tienlen", "3.0");
        assertEquals("PARTNER", server.last().params.get("partnerid"));
        assertEquals("tienlen", server.last().params.get("appname"));
        assertEquals(Arrays.asList("ACTIVE", "INSTALL"), actionTypes("log_directclient.php"));
    }

    @Test
    public void clearCacheWorksOnlyInTestMode() {
        GSNTracker.sendTracking();
        // The install is accepted first, so ACTIVE is what the next call sends as long as the
        // cache is kept.
        idleFor(0);
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_VIETNAM);
        // Outside test mode clearCache changes nothing, so ACTIVE is still sent.
        GSNTracker.clearCache();
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_TEST);
        GSNTracker.sendTracking();
        assertEquals("ACTIVE", server.last().params.get("actiontype"));

        // In test mode it resets the install state, so INSTALL is sent again.
        GSNTracker.clearCache();
        GSNTracker.sendTracking();
        assertEquals("INSTALL", server.last().params.get("actiontype"));
    }

    @Test
    public void changeLocalURLSendsToEachRegionAndKeepsUrlsOnUnknown() {
        // Brazil appears twice: 99 is not a known region, so the previous URL stays.
        String[] hosts = {"https://vn.", "https://sea.", "https://in.", "https://br.", "https://br."};
        int[] locals = {GSNTracker.LOCAL_VIETNAM, GSNTracker.LOCAL_SEA, GSNTracker.LOCAL_INDIA,
                GSNTracker.LOCAL_BRAZIL, 99};
        for (int i = 0; i < locals.length; i++) {
            GSNTracker.changeLocalURL(locals[i]);
            GSNTracker.sendTracking();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(GSNTracker.SDK_VERSION);
            assertTrue(logs.get(logs.size() - 1).msg.startsWith("TrackerService URL : " + hosts[i]));
        }
        // None of these requests reach the local server, since every region points at its own
        // host.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void filterAndFormatStripLineBreaksAndPipesThenEncode() {
        // Raw CR, LF and pipe and their encoded forms %5Cr, %5Cn and %7C are all removed.
        assertEquals("abc", GSNTracker.filterString("a\r\nb|c%5Cr%5Cn%7C"));
        // A %5C not followed by r or n stays.
        assertEquals("a%5Cx", GSNTracker.filterString("a%5C%7Cx"));
        assertNull(GSNTracker.filterString(null));
        assertEquals("", GSNTracker.formatString(null));
        // formatString strips the pipe, then URL-encodes in UTF-8: space becomes +, & becomes %26,
        // = becomes %3D and ñ becomes %C3%B1; null becomes "".
        assertEquals("a+bc%26d%3D%C3%B1", GSNTracker.formatString("a b|c&d=\u00f1"));
    }

    @Test
    public void onlyAResultOfOneChangesState() {
        GSNTracker tracker = new GSNTracker();
        tracker.initApp(activity);
        // Replies are fed by hand here: empty, non-JSON, Result-less, 999 and 0 replies all leave
        // both the first-open and the source-logged state unchanged.
        for (String reply : new String[]{"", "not json", "{}", "{\"Result\":999}", "{\"Result\":0}"}) {
            tracker.onResponseService("INSTALL", reply);
            tracker.onResponseService("SOURCE", reply);
        }
        assertTrue(tracker.checkFirstOpenApp());
        assertFalse(tracker.checkSoureLogged());

        tracker.onResponseService("INSTALL", "{\"Result\":1}");
        tracker.onResponseService("SOURCE", "{\"Result\":1}");
        assertFalse(tracker.checkFirstOpenApp());
        assertTrue(tracker.checkSoureLogged());
    }
}
