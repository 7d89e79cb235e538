/*
 * Robolectric tests of MainActivity: it must register its four plugins, and an answered-call
 * intent must reach the web app's callAnswered listener. This holds both when the intent reaches a
 * running activity through onNewIntent and when it is the intent that starts the activity.
 */
package br.com.ui2.Beehome;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final Host host = new Host();

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /**
     * Photos are empty strings and receiverPreferredLocale is left out, so onNewIntent reads it as
     * null.
     */
    private static Intent answered() {
        return launcher().putExtra("voipCall", true).putExtra("callId", "c-1").putExtra("callerId", 7L)
                .putExtra("callerName", "Ana").putExtra("callerPhoto", "").putExtra("receiverId", 9L)
                .putExtra("receiverName", "Bia").putExtra("receiverPhoto", "").putExtra("isVideoCall", true)
                .putExtra("fromLockScreen", true);
    }

    /**
     * Checks each key-value fragment separately instead of the whole event object.
     */
    private static void assertAnswered(String event) {
        for (String part : new String[] {"\"callId\":\"c-1\"", "\"callerId\":7", "\"callerName\":\"Ana\"",
                "\"receiverId\":9", "\"receiverName\":\"Bia\"", "\"isVideoCall\":true", "\"fromLockScreen\":true"}) {
            assertTrue(event, event.contains(part));
        }
    }

    @Test
    public void startsTheBridgeWithTheFourPlugins() {
        MainActivity activity = Host.start(launcher());
        for (String plugin : new String[] {"VoipCall", "MediaCompressor", "MinimizeApp", "ScormBridge"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
    }

    @Test
    public void answeredCallOnARunningAppReachesTheListener() {
        // The controller is kept so newIntent can deliver the answer to the same running activity.
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        Host.listen(running.get(), "L", "VoipCall", "callAnswered");
        running.newIntent(answered());
        assertAnswered(Host.await(running.get(), "L"));
    }

    @Test
    public void answeredCallThatStartsTheAppReachesALaterListener() {
        // The listener is added only after start, so the test expects the callAnswered event from
        // the launch intent to be kept until a listener registers.
        MainActivity activity = Host.start(answered());
        Host.listen(activity, "L", "VoipCall", "callAnswered");
        assertAnswered(Host.await(activity, "L"));
    }
}
