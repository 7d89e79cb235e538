package br.com.ui2.Beehome;

import android.content.Intent;
import android.os.Bundle;

import br.com.ui2.Beehome.scorm.ScormBridgePlugin;
import br.com.ui2.mediaCompressorPlugin.MediaCompressorPlugin;
import br.com.ui2.voipcallplugin.CallData;
import br.com.ui2.voipcallplugin.VoipCallPlugin;

import com.getcapacitor.BridgeActivity;

/**
 * The app's launcher: Capacitor's bridge hosting the web app with this app's native plugins. An
 * answered call (voipCall=true, from the notification's Answer or from CallActivity) is handed
 * to the web app as VoipCall's callAnswered event.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(VoipCallPlugin.class);
        registerPlugin(MediaCompressorPlugin.class);
        registerPlugin(MinimizeAppPlugin.class);
        registerPlugin(ScormBridgePlugin.class);
        // BridgeActivity's load() passes the launch intent to onNewIntent once the bridge is up.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null || !intent.getBooleanExtra("voipCall", false)) {
            return;
        }
        CallData callData = new CallData();
        callData.setCallId(intent.getStringExtra("callId"));
        callData.setCallerId(intent.getLongExtra("callerId", -1));
        callData.setCallerName(intent.getStringExtra("callerName"));
        callData.setCallerPhoto(intent.getStringExtra("callerPhoto"));
        callData.setReceiverId(intent.getLongExtra("receiverId", -1));
        callData.setReceiverName(intent.getStringExtra("receiverName"));
        callData.setReceiverPhoto(intent.getStringExtra("receiverPhoto"));
        callData.setReceiverPreferredLocale(intent.getStringExtra("receiverPreferredLocale"));
        callData.setVideoCall(intent.getBooleanExtra("isVideoCall", false));
        VoipCallPlugin plugin = VoipCallPlugin.getInstance();
        if (plugin != null) {
            plugin.notifyCallAnswered(callData, intent.getBooleanExtra("fromLockScreen", false));
        }
    }
}
