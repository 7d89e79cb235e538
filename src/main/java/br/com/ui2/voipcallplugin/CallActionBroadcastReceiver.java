package br.com.ui2.voipcallplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

/**
 * BroadcastReceiver que responde apenas às ações de RECUSAR (decline)
 * a partir da notificação.
 */
public class CallActionBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Monta um CallData somente com dados de decline (não será usado no Answer)
        CallData callData = new CallData();
        // This must be the same callId string used when posting, because the notification ID is
        // its hashCode.
        callData.setCallId(intent.getStringExtra("callId"));
        // Missing IDs default to -1.
        callData.setCallerId(intent.getLongExtra("callerId", -1));
        callData.setReceiverId(intent.getLongExtra("receiverId", -1));

        // Só tratamos ACTION_DECLINE
        if (IncomingCallNotification.ACTION_DECLINE.equals(action)) {
            // 1) Cancela a notificação imediatamente usando AndroidX Compat
            NotificationManagerCompat.from(context)
                    .cancel(callData.getCallId().hashCode());

            // 2) Avisa o plugin para chamar o listener no JavaScript
            VoipCallPlugin plugin = getPluginInstance();
            // The instance is null when the plugin is not loaded. In that case the notification is
            // still cancelled, but JavaScript is not told.
            if (plugin != null) {
                plugin.notifyCallDeclined(callData);
            }
        }
    }

    private VoipCallPlugin getPluginInstance() {
        return VoipCallPlugin.getInstance();
    }
}
