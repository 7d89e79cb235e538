/*
 * Robolectric tests of the fcmTokenCreated event and the token methods of VoipCall. A token given
 * to MyFirebaseMessagingService.onNewToken must reach the web app only after about 3.5 s, and a
 * blank token must not be sent. register and getPushToken must agree on the token that was issued.
 */
package br.com.ui2.Beehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    /**
     * Captures the first "token" string value in an answer.
     */
    private static final Pattern TOKEN = Pattern.compile("\"token\":\"([^\"]+)\"");
    private MainActivity app;

    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        app = Host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Registered in setUp, so every token event in these tests arrives under callback "T".
        Host.listen(app, "T", "VoipCall", "fcmTokenCreated");
    }

    private static String token(String answer) {
        Matcher matcher = TOKEN.matcher(answer);
        assertTrue(answer, matcher.find());
        return matcher.group(1);
    }

    @Test
    public void newTokenReachesTheWebAppAfterThreeAndAHalfSeconds() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A blank token must produce no event while Host.next waits about a second, advancing the
        // clock as it goes.
        service.onNewToken(" ");
        assertNull(Host.next(app, "T", 1000));

        service.onNewToken("token-1");
        // 3400 ms of looper time is just short of the delay, so the token must not appear yet; the
        // await then runs the clock on until it does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3400));
        String before = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(before == null || !before.contains("token-1"));
        assertEquals("token-1", token(Host.await(app, "T")));
    }

    @Test
    public void registerAndGetPushTokenGiveTheIssuedToken() {
        Host.call(app, "R", "VoipCall", "register", "{}");
        assertTrue(Host.await(app, "R").contains("\"success\":true"));
        // register is expected to have a token issued and sent as fcmTokenCreated, and
        // getPushToken must then return that same token.
        String issued = token(Host.await(app, "T"));

        Host.call(app, "G", "VoipCall", "getPushToken", "{}");
        assertEquals(issued, token(Host.await(app, "G")));
        assertNotNull(issued);
    }
}
