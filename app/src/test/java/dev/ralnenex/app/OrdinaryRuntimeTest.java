/*
 * Plain JUnit tests of OrdinaryRuntime.validateLocal with no Android runtime. state() builds a
 * core state JSON, with one device and an optional source, and ids() builds a uid and parent-pid
 * pair. refused() expects an IOException. The test starts from one accepted combination and
 * changes a single input per refusal. It then shows that an account-blocked core is accepted
 * without a source and is marked account_required.
 */
package dev.ralnenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;

/** OrdinaryRuntime.validateLocal: which started cores the app accepts as its own. */
public class OrdinaryRuntimeTest {
    /**
     * The app's uid and its pid, and the core's pid; the core must be a child of APP and the
     * helper a child of CORE, all under UID.
     */
    private static final int UID = 10123, APP = 400, CORE = 500;

    /**
     * source is raw JSON text placed into the state as is, and null leaves the key out entirely;
     * the one device's native profile claims only can_inject as given.
     */
    private static JSONObject state(String self, String device, boolean inject, String source) throws Exception {
        return new JSONObject("{\"process\":" + CORE + ",\"self\":\"" + self + "\",\"base\":\"ready\",\"paused\":false,"
                + (source == null ? "" : "\"source\":" + source + ",") + "\"devices\":[{\"profile\":{\"id\":\"" + device
                + "\",\"native\":{\"can_capture\":false,\"can_inject\":" + inject + ",\"can_wake\":false,\"can_show_pointer\":false}}}]}");
    }

    private static JSONObject ids(int uid, int parent) throws Exception { return new JSONObject().put("uid", uid).put("parent_pid", parent); }

    private static void refused(JSONObject state, String identity, JSONObject core, JSONObject nativeProcess) throws Exception {
        try {
            OrdinaryRuntime.validateLocal(state, identity, core, nativeProcess, UID, APP);
            fail("accepted " + state + " " + core + " " + nativeProcess);
        } catch (IOException refused) { }
    }

    @Test public void validateLocalAcceptsOnlyItsOwnUnprivilegedCore() throws Exception {
        JSONObject core = ids(UID, APP), helper = ids(UID, CORE), good = state("a", "a", false, "{\"active\":false}");
        // Identity "a" matches self, and the returned object gains account_required false.
        JSONObject accepted = OrdinaryRuntime.validateLocal(good, "a", core, helper, UID, APP);
        assertEquals("a", accepted.getString("self"));
        assertEquals(false, accepted.getBoolean("account_required"));
        refused(good, "b", core, helper);                                           // another identity
        refused(state("a", "b", false, "{\"active\":false}"), "", core, helper);   // self missing from devices
        refused(state("a", "a", true, "{\"active\":false}"), "", core, helper);    // a global capability claimed
        refused(good, "", ids(UID + 1, APP), helper);                               // core under another uid
        refused(good, "", ids(UID, APP + 1), helper);                               // core not the app's child
        refused(good, "", core, ids(UID + 1, CORE));                                // helper under another uid
        refused(good, "", core, ids(UID, APP));                                     // helper not the core's child
        refused(state("a", "a", false, "{\"active\":true}"), "", core, helper);    // source active
        refused(state("a", "a", false, null), "", core, helper);                   // source missing
        // An account-blocked core may lack its source; the app then skips the group.
        JSONObject blocked = state("a", "a", false, null).put("account_verified", false).put("base", "account-required").put("paused", true);
        assertTrue(OrdinaryRuntime.validateLocal(blocked, "", core, helper, UID, APP).getBoolean("account_required"));
    }
}
