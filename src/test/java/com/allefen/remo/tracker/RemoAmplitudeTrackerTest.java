/*
 * Checks what RemoAmplitudeEvent.send delivers to the client object passed to RemoUIManager: the
 * event fields, the user id and the user properties taken from the scope. It also checks that an
 * event without an id never arrives. setUp registers the client and binds both user ids after a
 * reset, and awaitEvent polls the client's recorded events by message because they arrive
 * asynchronously.
 */
package com.allefen.remo.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.a.a.c_2;
import com.allefen.remo.RemoTestSupport;
import com.allefen.remo.config.RemoAppKeys;
import com.allefen.remo.config.RemoAppScope;
import com.allefen.remo.ui.RemoUIManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoAmplitudeTrackerTest {

    private c_2 client;

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        client = new c_2();
        // Only passing the client in matters here, since it is where the tests read events from;
        // the returned manager is not kept.
        RemoUIManager.getInstance(app, client);
        // These two ids come back as the client's user id and as user_id and calling_user_id in
        // its user properties.
        RemoAppScope.bind(RemoAppKeys.SELFIE_USER_ID, "selfie-7");
        RemoAppScope.bind(RemoAppKeys.CALLING_APP_USER_ID, "caller-3");
    }

    /** The event whose message is the given one (events of earlier tests' threads may arrive too). */
    private JSONObject awaitEvent(String message) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // All recorded events are scanned on each pass, so one that arrives mid-loop is seen
            // on the next 20 ms pass; after 10 seconds the method returns null.
            for (JSONObject event : client.getEvents()) {
                if (message.equals(event.optString("message"))) {
                    return event;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void clientReceivesUserPropertiesUserIdAndEventWithSource() throws Exception {
        new RemoAmplitudeEvent(883).setContextId(161).setName("Selfie").setAction("Save").setFilterId("Sepia")
                .setSource("ignored").setMessage("saved").send();
        JSONObject event = awaitEvent("saved");

        // Ids given as numbers are read back as strings: 883 becomes "883" and context 161 becomes
        // "161".
        assertEquals("883", event.getString("event_id"));
        assertTrue(client.getEventTypes().contains("883"));
        assertEquals("Save", event.getString("action"));
        assertEquals("Sepia", event.getString("filter_id"));
        assertEquals("161", event.getString("context_id"));
        // the source is set from the keyguard just before sending
        assertEquals("Homescreen", event.getString("source"));
        assertEquals("selfie-7", client.getUserId());
        JSONObject user = client.getUserProperties();
        assertEquals("selfie-7", user.getString("user_id"));
        assertEquals("caller-3", user.getString("calling_user_id"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), user.getString("package_name"));
    }

    @Test
    public void eventWithoutIdIsDropped() throws Exception {
        RemoAmplitudeEvent noId = new RemoAmplitudeEvent(1).setMessage("dropped");
        // Removing the id from the event map after construction leaves an event that has a message
        // but no id.
        noId.getEventMap().remove(RemoAmplitudeParams.EVENT_ID);
        noId.send();
        new RemoAmplitudeEvent(886).setMessage("kept").send();
        // The kept event never called setSource, yet it still has a source.
        assertTrue(awaitEvent("kept").has("source"));
        // The kept event arriving first does not rule out the dropped one arriving later, so a
        // short extra wait comes before the final check.
        Thread.sleep(200);
        for (JSONObject event : client.getEvents()) {
            assertFalse(event.toString(), "dropped".equals(event.optString("message")));
        }
    }
}
