/*
 * Receives Firebase Cloud Messaging data messages and turns each into a CallData, filling absent
 * fields with defaults. An "incoming_call" type hands that data to IncomingCallNotification. A
 * "cancel_call" type removes the notification and sends a local CALL_CANCELED_ACTION broadcast,
 * which closes an open CallActivity. New registration tokens are passed to the VoipCallPlugin
 * instance after a delay.
 */
package br.com.ui2.Beehome;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.ui2.voipcallplugin.CallData;
import br.com.ui2.voipcallplugin.IncomingCallNotification;
import br.com.ui2.voipcallplugin.VoipCallPlugin;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages without a data map are ignored.
        if (!remoteMessage.getData().isEmpty()) {
            JSONObject dataMap = new JSONObject(remoteMessage.getData());
            String type = dataMap.optString("type", "");

            CallData data = new CallData();
            data.setCallId(dataMap.optString("callId", "defaultCallId"));
            // A non-numeric callerId or receiverId makes Long.valueOf throw NumberFormatException.
            data.setCallerId(Long.valueOf(dataMap.optString("callerId", "0")));
            data.setCallerName(dataMap.optString("callerName", "Unknown"));
            data.setCallerPhoto(dataMap.optString("callerPhoto", ""));
            data.setReceiverId(Long.valueOf(dataMap.optString("receiverId", "0")));
            data.setReceiverName(dataMap.optString("receiverName", "Unknown"));
            data.setReceiverPhoto(dataMap.optString("receiverPhoto", ""));
            data.setReceiverPreferredLocale(dataMap.optString("receiverPreferredLocale", "pt-br"));
            // Only a case-insensitive "true" yields a video call. A missing key gives null, which
            // parseBoolean reads as false.
            data.setVideoCall(Boolean.parseBoolean(dataMap.optString("isVideoCall", null)));
            
            // Any other type is parsed and then dropped.
            if ("incoming_call".equals(type)) {
                IncomingCallNotification.showIncomingCall(getApplicationContext(), data);
            } else if ("cancel_call".equals(type)) {
                cancelCallNotification(data);
            }
        }
    }

    private void cancelCallNotification(CallData callData) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyFirebaseMessagingService.this);
        // The id is callId.hashCode(), matching what CallActivity cancels, so both paths remove
        // the same notification.
        notificationManager.cancel(callData.getCallId().hashCode());

        Intent intent = new Intent("CALL_CANCELED_ACTION");
        intent.putExtra("callId", callData.getCallId());
        intent.putExtra("callerId", callData.getCallerId());
        intent.putExtra("receiverId", callData.getReceiverId());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onNewToken(String token) {
        // If no plugin instance exists yet, the token is not forwarded. When one does exist, the
        // call runs on the main thread 3500 ms later.
        VoipCallPlugin plugin = VoipCallPlugin.getInstance();
        if (plugin != null) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> plugin.notifyTokenCreation(token), 3500);
        }
    }
}
