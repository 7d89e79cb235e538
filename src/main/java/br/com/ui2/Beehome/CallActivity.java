/*
 * Full-screen incoming-call screen that can appear over the lock screen. onCreate rebuilds a
 * CallData from the launch intent and records whether the keyguard was locked. It fills the caller
 * name, photo and button labels using getTranslatedText and the receiver's preferred locale.
 * Answer forwards the same call extras, plus fromLockScreen and voipCall, to MainActivity, while
 * Decline just closes; both dismiss the notification whose id is callId.hashCode(). A
 * CALL_CANCELED_ACTION local broadcast also closes the screen, through a receiver registered in
 * onCreate and unregistered in onDestroy.
 */
package br.com.ui2.Beehome;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.ui2.voipcallplugin.CallData;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

public class CallActivity extends AppCompatActivity {
    public static final String TAG = "CallActivity";
    /**
     * Any CALL_CANCELED_ACTION local broadcast closes this screen; its callId extra is not
     * compared with this call's id.
     */
    private BroadcastReceiver callCanceledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Show over the lock screen and wake the display
        if(Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
                    LayoutParams.FLAG_TURN_SCREEN_ON
            ); 
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        // The receiver is released in onDestroy. The action string must match the one
        // MyFirebaseMessagingService broadcasts for a cancel_call message.
        LocalBroadcastManager.getInstance(this).registerReceiver(callCanceledReceiver, new IntentFilter("CALL_CANCELED_ACTION"));
        // Rebuilt from the launch intent's extras. Missing ids become -1. isVideoCall is the
        // boolean extra that IncomingCallNotification puts.
        final CallData callData = new CallData();
        callData.setCallId(getIntent().getStringExtra("callId"));
        callData.setCallerId(getIntent().getLongExtra("callerId", -1));
        callData.setCallerName(getIntent().getStringExtra("callerName"));
        callData.setCallerPhoto(getIntent().getStringExtra("callerPhoto"));
        callData.setReceiverId(getIntent().getLongExtra("receiverId", -1));
        callData.setReceiverName(getIntent().getStringExtra("receiverName"));
        callData.setReceiverPhoto(getIntent().getStringExtra("receiverPhoto"));
        callData.setReceiverPreferredLocale(getIntent().getStringExtra("receiverPreferredLocale"));
        callData.setVideoCall(getIntent().getBooleanExtra("isVideoCall", false));

        // Lock state is sampled once, at creation, not when Answer is tapped. If no keyguard
        // service is returned it stays false.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLocked = false;
        if (keyguardManager != null) {
            isLocked = keyguardManager.isKeyguardLocked();
        }

        TextView tvCallerName = findViewById(R.id.tvCallerName);
        String callerDisplayText = getTranslatedText(callData, "notificationTitle");
        tvCallerName.setText(callerDisplayText);

        CircleImageView ivProfilePic = findViewById(R.id.ivProfilePic);
        // With a null or empty photo URL nothing is loaded and the layout's own image stays. Glide
        // ties the load to this activity's lifecycle.
        if (callData.getCallerPhoto() != null && !callData.getCallerPhoto().isEmpty()) {
            Glide.with(this).load(callData.getCallerPhoto()).into(ivProfilePic);
        }

        Button btnAnswer = findViewById(R.id.btnAnswer);
        String answerText = getTranslatedText(callData, "answerButton");
        btnAnswer.setText(answerText);
        // This effectively final copy of isLocked is what lets the anonymous listener below
        // capture it, since isLocked itself is reassigned above.
        boolean finalIsLocked = isLocked;
        btnAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(CallActivity.this);
                // This is the same id MyFirebaseMessagingService cancels, so the call notification
                // disappears once the call is handled here.
                notificationManager.cancel(callData.getCallId().hashCode());
                Intent startIntent = new Intent(CallActivity.this, MainActivity.class);
                // NEW_TASK with CLEAR_TOP brings MainActivity forward, removing any activities
                // stacked above an existing instance of it in its task.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startIntent.putExtra("callId", callData.getCallId());
                startIntent.putExtra("callerId", callData.getCallerId());
                startIntent.putExtra("callerName", callData.getCallerName());
                startIntent.putExtra("callerPhoto", callData.getCallerPhoto());
                startIntent.putExtra("receiverId", callData.getReceiverId());
                startIntent.putExtra("receiverName", callData.getReceiverName());
                startIntent.putExtra("receiverPhoto", callData.getReceiverPhoto());
                startIntent.putExtra("receiverPreferredLocale", callData.getReceiverPreferredLocale());
                startIntent.putExtra("isVideoCall", callData.isVideoCall());
                // Tells MainActivity whether the answer came from a locked device.
                startIntent.putExtra("fromLockScreen", finalIsLocked);
                startIntent.putExtra("voipCall", true);

                startActivity(startIntent);
                // Closing after the launch keeps this screen out of the back stack.
                finish();
            }
        });

        Button btnDecline = findViewById(R.id.btnDecline);
        String declineText = getTranslatedText(callData, "declineButton");
        btnDecline.setText(declineText);
        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(CallActivity.this);
                // Decline only dismisses the notification and closes this screen; nothing else is
                // sent from this listener.
                notificationManager.cancel(callData.getCallId().hashCode());
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callCanceledReceiver);
    }

    /**
     * Maps a label key and the receiver's locale to display text, comparing both in lowercase, so
     * "answerButton" with "EN-US" gives "Answer". Only en, en-us, es and es-es get English or
     * Spanish. Every other locale, including pt-br, falls to Portuguese, so "fr" gives "Recusar"
     * for declineButton. An unknown key returns an empty string.
     */
    private static String getTranslatedText (CallData callData, String text) {
        String locale = callData.getReceiverPreferredLocale().toLowerCase(Locale.ROOT);
        boolean isVideoCall = callData.isVideoCall();
        String callerName = callData.getCallerName();
        text = text.toLowerCase(Locale.ROOT);

        switch (text) {
            case "declinebutton":
                switch (locale) {
                    case "en":
                    case "en-us":
                        return "Decline";
                    case "es-es":
                    case "es":
                        return "Rechazar";
                    case "pt-br":
                    default:
                        return "Recusar";
                }
            case "answerbutton":
                switch (locale) {
                    case "en":
                    case "en-us":
                        return "Answer";
                    case "es-es":
                    case "es":
                        return "Responder";
                    case "pt-br":
                    default:
                        return "Atender";
                }
            case "notificationtitle":
                switch (locale) {
                    case "en":
                    case "en-us":
                        // The caller name is appended as is, so a video call in "en" reads "Video
                        // call from " plus the name. A null name would appear as the text "null"
                        // through string concatenation.
                        return (isVideoCall ? "Video call from " : "Call from ") + callerName;
                    case "es-es":
                    case "es":
                        return (isVideoCall ? "Videollamada de " : "Llamada de ") + callerName;
                    case "pt-br":
                    default:
                        return (isVideoCall ? "Chamada de vídeo de " : "Chamada de ") + callerName;
                }
            case "notificationtext":
                switch (locale) {
                    case "en":
                    case "en-us":
                        return "Tap to answer";
                    case "es-es":
                    case "es":
                        return "Toca para responder";
                    case "pt-br":
                    default:
                        return "Toque para atender";
                }
            default:
                return "";
        }
    }
}
