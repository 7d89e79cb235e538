/*
 * Robolectric tests for the incoming-call path. A data message handed straight to
 * MyFirebaseMessagingService is expected to post a notification whose id is the call id's
 * hashCode. The notification's full-screen intent is then used to build CallActivity, whose texts
 * follow the receiver's locale. Answer leads to MainActivity with voipCall=true, while decline and
 * cancel_call remove the notification. Tests read the shadowed NotificationManager for every check
 * on what was posted or removed.
 */
package br.com.ui2.Beehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system NotificationManager; size() counts the notifications still posted.
     */
    private ShadowNotificationManager notifications;

    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Uses "call-42", the id that callNotification looks up.
     */
    private static void push(String type, String locale, boolean video) {
        push(type, "call-42", locale, video);
    }

    /**
     * FCM data values are all strings: callerId "7" and receiverId "9" are expected back as longs
     * 7 and 9 in intents and events, and isVideoCall is "true" or "false".
     */
    private static void push(String type, String callId, String locale, boolean video) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("callId", callId);
        data.put("callerId", "7");
        data.put("callerName", "Ana");
        data.put("receiverId", "9");
        data.put("receiverName", "Bia");
        data.put("receiverPreferredLocale", locale);
        data.put("isVideoCall", String.valueOf(video));
        deliver(data);
    }

    /**
     * Builds and creates a fresh service for each delivery and calls onMessageReceived directly;
     * "app@fcm" only fills the destination the builder requires.
     */
    private static void deliver(Map<String, String> data) {
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());
    }

    private Notification callNotification() {
        // Null when no notification with call-42's id is posted.
        return notifications.getNotification("call-42".hashCode());
    }

    private CallActivity openCallScreen() {
        // The system would launch the full-screen intent itself, so the test builds CallActivity
        // from the intent saved in that PendingIntent.
        Intent fullScreen = shadowOf(callNotification().fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(CallActivity.class, fullScreen).setup().get();
    }

    @Test
    public void incomingCallPostsTheCallNotification() {
        push("incoming_call", "en-US", true);

        Notification notification = callNotification();
        // An "en-US" locale with video=true gives the video wording in English.
        assertEquals("Video call from Ana", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tap to answer", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent fullScreen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(CallActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertEquals("Answer", notification.actions[0].title.toString());
        // Answer must target MainActivity with voipCall=true, the flag that makes
        // MainActivity.onNewIntent forward the call to the web app.
        Intent answer = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(answer.getBooleanExtra("voipCall", false));
        assertEquals("Decline", notification.actions[1].title.toString());
    }

    @Test
    public void callScreenShowsTheCallAndAnswerOpensTheApp() {
        // The "es" locale must switch the screen's texts to Spanish.
        push("incoming_call", "es", true);
        CallActivity screen = openCallScreen();

        assertEquals("Videollamada de Ana", ((TextView) screen.findViewById(R.id.tvCallerName)).getText().toString());
        assertEquals("Rechazar", ((Button) screen.findViewById(R.id.btnDecline)).getText().toString());
        Button answer = screen.findViewById(R.id.btnAnswer);
        assertEquals("Responder", answer.getText().toString());
        // After the click, the test expects MainActivity to be started with the call's extras, the
        // screen to finish, and the notification to be gone.
        answer.performClick();

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("voipCall", false));
        assertTrue(started.getBooleanExtra("isVideoCall", false));
        assertEquals("call-42", started.getStringExtra("callId"));
        assertEquals(7L, started.getLongExtra("callerId", -1));
        assertEquals(9L, started.getLongExtra("receiverId", -1));
        assertTrue(screen.isFinishing());
        assertEquals(0, notifications.size());
    }

    @Test
    public void declineOnTheCallScreenRemovesTheNotification() {
        // With "pt-br" and no video, the caller line uses the voice-call wording in Portuguese.
        push("incoming_call", "pt-br", false);
        CallActivity screen = openCallScreen();
        assertEquals("Chamada de Ana", ((TextView) screen.findViewById(R.id.tvCallerName)).getText().toString());

        screen.findViewById(R.id.btnDecline).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(0, notifications.size());
    }

    @Test
    public void cancelCallRemovesTheNotificationAndClosesTheCallScreen() {
        push("incoming_call", "en", false);
        CallActivity screen = openCallScreen();

        push("cancel_call", "en", false);
        // Running the main looper lets posted work finish, which the test needs before it can see
        // the screen finishing.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, notifications.size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void declineActionRemovesItsOwnCallsNotificationAndTellsTheWebApp() throws Exception {
        // The app runs and listens before any push arrives, so the callDeclined event has a
        // receiver.
        MainActivity app = Host.start(new Intent(context, MainActivity.class));
        Host.listen(app, "D", "VoipCall", "callDeclined");
        push("incoming_call", "en", false);
        Notification first = callNotification();
        // A second call, "call-43", gets its own notification beside call-42's.
        push("incoming_call", "call-43", "en", false);

        // Decline of the first notification must act on call-42 only: the event carries call-42's
        // ids, call-43's notification stays, and the first Answer intent still holds call-42 after
        // call-43 was posted.
        first.actions[1].actionIntent.send();

        String event = Host.await(app, "D");
        assertTrue(event, event.contains("\"data\":{\"callId\":\"call-42\",\"callerId\":7,\"receiverId\":9}"));
        assertEquals(1, notifications.size());
        assertNotNull(notifications.getNotification("call-43".hashCode()));
        assertEquals("call-42", shadowOf(first.actions[0].actionIntent).getSavedIntent().getStringExtra("callId"));
    }

    @Test
    public void emptyOrUnknownMessagesPostNothing() {
        // Both an empty data map and an unknown type ("ringing") must leave no notification.
        deliver(new HashMap<>());
        push("ringing", "en", false);

        assertEquals(0, notifications.size());
    }
}
