/*
 * Sends two step logs and checks, against the local tracker server, that they leave together as
 * one POST exactly when the bulk interval ends, in the order added and with each field under the
 * right key.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;

import com.zaltatia.stubs.TrackerServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BulkLogMgrTest extends TrackerTestCase {
    @Test
    public void stepLogsWithinTheIntervalGoOutInOnePost() throws Exception {
        GSNTracker.addLogStepStart("42", "open", "zone1", "map7", "info", "21401", "pixel");
        GSNTracker.addLogStepPortalList("42", "fb9", "open", "zone2", "map8", "", "21401", "pixel");
        // One millisecond short of the interval nothing has gone out; the last millisecond fires
        // the single delayed send.
        idleFor(GSNTracker.TIME_INTERVAL_BULK_LOG - 1);
        assertEquals(0, server.requests.size());
        idleFor(1);

        assertEquals(1, server.requests.size());
        Request post = server.last();
        assertEquals("POST", post.method);
        assertEquals("log_directstep.php", post.path);
        // Result 1 means the server found the signature, computed over the bulk JSON among other
        // parameters, correct.
        assertEquals(1, post.result);
        JSONArray logs = new JSONArray(post.params.get("BulkJSON"));
        assertEquals(2, logs.length());
        JSONObject start = logs.getJSONObject(0);
        assertEquals("STEP_START", start.getString("ActionType"));
        // The step call takes the zone before the map, so its third argument lands in MapZone and
        // its fourth in MapID.
        assertEquals("map7", start.getString("MapID"));
        assertEquals("zone1", start.getString("MapZone"));
        assertEquals("pixel", start.getString("DeviceModel"));
        JSONObject portal = logs.getJSONObject(1);
        assertEquals("STEP_PORTALLISTGAME", portal.getString("ActionType"));
        assertEquals("fb9", portal.getString("SocialID"));
        assertEquals("map8", portal.getString("MapID"));
        assertEquals("zone2", portal.getString("MapZone"));
    }
}
