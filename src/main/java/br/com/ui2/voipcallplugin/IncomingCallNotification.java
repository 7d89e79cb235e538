/*
 * Builds and posts the ringing notification for an incoming VoIP call. showIncomingCall makes sure
 * the high-importance channel exists, then creates three PendingIntents that carry the call's
 * data: a full-screen intent opening CallActivity, an Answer action opening MainActivity, and a
 * Decline action broadcast to CallActionBroadcastReceiver. The notification id and every request
 * code come from the callId hash, and the receiver cancels the notification by that same hash.
 * Texts come from getTranslatedText, based on the receiver's locale. Nothing is posted when
 * POST_NOTIFICATIONS is not granted.
 */
package br.com.ui2.voipcallplugin;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import br.com.ui2.Beehome.CallActivity;
import br.com.ui2.Beehome.MainActivity;

import java.util.Locale;

public class IncomingCallNotification {
    public static final String ACTION_ANSWER = "br.com.ui2.voipcallplugin.ACTION_ANSWER";
    /**
     * CallActionBroadcastReceiver acts only when the intent action equals this string, so the
     * decline intent must set it exactly.
     */
    public static final String ACTION_DECLINE = "br.com.ui2.voipcallplugin.ACTION_DECLINE";
    /**
     * On Android O+ a channel's sound and importance are fixed once it is created, so changing
     * them needs a new id.
     */
    public static final String CHANNEL_ID = "CALL_CHANNEL_ID";

    public static void showIncomingCall(Context context, CallData callData) {
        // This runs on every incoming call; recreating an existing channel keeps its original
        // sound and importance.
        createNotificationChannel(context);

        // Intent de tela cheia (abre CallActivity)
        Intent answerIntent = new Intent(context, CallActivity.class);
        // NEW_TASK lets the activity start from a notification outside any activity context;
        // CLEAR_TOP reuses an existing CallActivity in the task.
        answerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        answerIntent.putExtra("callId", callData.getCallId());
        answerIntent.putExtra("callerId", callData.getCallerId());
        answerIntent.putExtra("callerName", callData.getCallerName());
        answerIntent.putExtra("callerPhoto", callData.getCallerPhoto());
        answerIntent.putExtra("receiverId", callData.getReceiverId());
        answerIntent.putExtra("receiverName", callData.getReceiverName());
        answerIntent.putExtra("receiverPhoto", callData.getReceiverPhoto());
        // Only this full-screen intent carries receiverPreferredLocale; the Answer and Decline
        // intents do not.
        answerIntent.putExtra("receiverPreferredLocale", callData.getReceiverPreferredLocale());
        answerIntent.putExtra("isVideoCall", callData.isVideoCall());

        // Each call's PendingIntents take its notification id as request code, so with
        // FLAG_UPDATE_CURRENT a new call does not replace the extras of another call's intents.
        int requestCode = getNotificationId(callData.getCallId());
        PendingIntent answerPendingIntent = PendingIntent.getActivity(
                context,
                requestCode,
                answerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Intent para aceitar pelo botão (abre MainActivity)
        Intent answerIntentBridge = new Intent(context, MainActivity.class);
        answerIntentBridge.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        answerIntentBridge.putExtra("callId", callData.getCallId());
        answerIntentBridge.putExtra("callerId", callData.getCallerId());
        answerIntentBridge.putExtra("callerName", callData.getCallerName());
        answerIntentBridge.putExtra("callerPhoto", callData.getCallerPhoto());
        answerIntentBridge.putExtra("receiverId", callData.getReceiverId());
        answerIntentBridge.putExtra("receiverName", callData.getReceiverName());
        answerIntentBridge.putExtra("receiverPhoto", callData.getReceiverPhoto());
        answerIntentBridge.putExtra("isVideoCall", callData.isVideoCall());
        answerIntentBridge.putExtra("voipCall", true);

        // Sharing requestCode with answerPendingIntent does not merge them, because the target
        // component differs and Intent.filterEquals keeps them apart.
        PendingIntent answerPendingIntentBridge = PendingIntent.getActivity(
                context,
                requestCode,
                answerIntentBridge,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Intent para recusar (broadcast)
        Intent declineIntent = new Intent(context, CallActionBroadcastReceiver.class);
        // The receiver reads back only callId, callerId and receiverId; the other extras travel
        // but are not used there.
        declineIntent.putExtra("callId", callData.getCallId());
        declineIntent.putExtra("callerId", callData.getCallerId());
        declineIntent.putExtra("callerName", callData.getCallerName());
        declineIntent.putExtra("callerPhoto", callData.getCallerPhoto());
        declineIntent.putExtra("receiverId", callData.getReceiverId());
        declineIntent.putExtra("receiverName", callData.getReceiverName());
        declineIntent.putExtra("receiverPhoto", callData.getReceiverPhoto());
        declineIntent.putExtra("isVideoCall", callData.isVideoCall());
        declineIntent.putExtra("voipCall", true);
        declineIntent.setAction(ACTION_DECLINE);

        // A broadcast PendingIntent is a different kind from getActivity, so reusing requestCode
        // does not clash with the two activity intents.
        PendingIntent declinePendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Notificação de chamada recebida via AndroidX
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(getTranslatedText(callData, "notificationTitle"))
                .setContentText(getTranslatedText(callData, "notificationText"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(answerPendingIntent, true) // heads-up
                .setOngoing(true)                                   // <<<< IMPORTANTE: não deixar remover
                .addAction(
                        android.R.drawable.ic_menu_call,
                        getTranslatedText(callData, "answerButton"),
                        answerPendingIntentBridge
                )
                .addAction(
                        android.R.drawable.ic_menu_close_clear_cancel,
                        getTranslatedText(callData, "declineButton"),
                        declinePendingIntent
                )
                .setAutoCancel(false); // não auto-cancela ao tocar

        // The notification is built before the permission check, so that work is discarded when
        // the permission is missing.
        Notification notification = builder.build();

        // Permissão POST_NOTIFICATIONS (Android 13+)
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // The method returns without any signal, so callers cannot tell that no notification
            // was shown.
            return;
        }

        // The id must stay equal to callId.hashCode(), which is what CallActionBroadcastReceiver
        // passes to cancel when the call is declined.
        NotificationManagerCompat.from(context)
                .notify(getNotificationId(callData.getCallId()), notification);
    }

    private static String getTranslatedText(CallData callData, String key) {
        // The locale is lowercased before matching, so "EN-US" matches "en-us". Tags such as
        // "en-GB" or "pt-BR" fall through to the Portuguese default texts.
        String locale = callData.getReceiverPreferredLocale().toLowerCase(Locale.ROOT);
        boolean isVideoCall = callData.isVideoCall();
        String callerName = callData.getCallerName();

        // The key is lowercased as well, so the camel-case keys used by the caller, such as
        // "notificationTitle", hit these cases.
        switch (key.toLowerCase(Locale.ROOT)) {
            case "notificationtitle":
                switch (locale) {
                    case "en":
                    case "en-us":
                        // For example, locale "en", isVideoCall true and callerName "X" give
                        // "Video call from X".
                        return (isVideoCall ? "Video call from " : "Call from ") + callerName;

                    case "es":
                    case "es-es":
                        return (isVideoCall ? "Videollamada de " : "Llamada de ") + callerName;

                    default:
                        return (isVideoCall ? "Chamada de vídeo de " : "Chamada de ") + callerName;
                }

            case "notificationtext":
                switch (locale) {
                    case "en":
                    case "en-us":
                        return "Tap to answer";

                    case "es":
                    case "es-es":
                        return "Toca para responder";

                    default:
                        return "Toque para atender";
                }

            case "answerbutton":
                switch (locale) {
                    case "en":
                    case "en-us":
                        return "Answer";

                    case "es":
                    case "es-es":
                        return "Responder";

                    default:
                        return "Atender";
                }

            case "declinebutton":
                switch (locale) {
                    case "en":
                    case "en-us":
                        return "Decline";

                    case "es":
                    case "es-es":
                        return "Rechazar";

                    default:
                        return "Recusar";
                }

            // An unknown key yields an empty string rather than an error.
            default:
                return "";
        }
    }

    private static void createNotificationChannel(Context context) {
        // Channels exist only from API 26; older devices rely on the builder's PRIORITY_HIGH for
        // the heads-up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_HIGH => com som e heads-up no Oreo+
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Chamadas VoIP",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Notificações de chamadas de voz/vídeo");

            // The default ringtone with ringtone usage makes the notification ring like a phone
            // call instead of a short alert.
            channel.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
            );

            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Different callIds with equal hashes would share one notification and one set of
     * PendingIntents, and a later call would replace the earlier one's extras. Negative hashes are
     * valid notification ids.
     */
    private static int getNotificationId(String callId) {
        return callId.hashCode();
    }
}
