/*
 * Capacitor plugin that links native call features to the web app: it fetches the FCM push token
 * and emits it, routes call audio to a named output device, watches the proximity sensor and
 * forwards near/far changes, and offers public notify methods for answered and declined calls,
 * reachable through the static getInstance(). load() stores that instance and looks up the
 * proximity sensor. The sensor listener stays registered from startProximityMonitoring until stop
 * or destroy, and the listener and the stop path share isProximityMonitoring and isNear. Token,
 * proximity and answered events are retained for late listeners; declined events are not.
 */
package br.com.ui2.voipcallplugin;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

@CapacitorPlugin(name = "VoipCall")
public class VoipCallPlugin extends Plugin {

    /**
     * Assigned in load(), so getInstance() returns null before the plugin has loaded and callers
     * must allow for that.
     */
    private static VoipCallPlugin instance;
    
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private SensorEventListener proximityListener;
    private boolean isProximityMonitoring = false;
    /**
     * Last reported proximity state; an event goes out only when a reading flips it.
     */
    private boolean isNear = false; // Track if device is currently near

    @Override
    public void load() {
        super.load();
        instance = this;
        
        // Inicializar sensor de proximidade
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // getDefaultSensor yields null on devices without a proximity sensor, and
            // startProximityMonitoring then resolves with enabled=false instead of rejecting.
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
    }
    
    @Override
    protected void handleOnStart() {
        super.handleOnStart();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
    }

    @Override
    protected void handleOnDestroy() {
        // Runs before super so the sensor is released and a pending near state is reported as far
        // while the bridge still exists.
        stopProximityMonitoringInternal();
        super.handleOnDestroy();
    }
    public static VoipCallPlugin getInstance() {
        return instance;
    }
    
    @PluginMethod
    public void register(PluginCall call) {
        // The call resolves at once; the token arrives later as an fcmTokenCreated event, or not
        // at all if the fetch fails, since that is only logged.
        emitCurrentFcmToken();
        call.resolve();
    }

    @PluginMethod
    public void getPushToken(PluginCall call) {
        // The fetch is asynchronous, so the call stays pending until this listener resolves it
        // with the token or rejects it with the task's exception.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                call.reject("Failed to get FCM token", task.getException());
                return;
            }

            String token = task.getResult();
            JSObject response = new JSObject();
            response.put("token", token);
            call.resolve(response);
        });
    }
    
    @PluginMethod
    public void startCall(PluginCall call) {
        // Nothing native happens here; the call just resolves.
        call.resolve();
    }
    
    @PluginMethod
    public void selectAudioDevice(PluginCall call) {
      // Unknown names are not rejected: on Android 12+ no device matches and only a warning is
      // logged, and on older versions anything but "speaker" turns the speakerphone off, so
      // "bluetooth" gives setSpeakerphoneOn(false).
      String device = call.getString("device", "earpiece");
      AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

      // Android 12+ path: the first available communication device whose type matches the
      // requested name wins, and the call resolves even when none is found.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();

          AudioDeviceInfo target = null;
          // Each name maps to exactly one device type, so "wired" selects only
          // TYPE_WIRED_HEADPHONES and "bluetooth" only TYPE_BLUETOOTH_SCO; other wired or
          // Bluetooth types are skipped.
          for (AudioDeviceInfo deviceInfo : devices) {
              int type = deviceInfo.getType();
              if ("earpiece".equals(device) && (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)) {
                  target = deviceInfo;
                  break;
              } else if ("speaker".equals(device) && (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)) {
                  target = deviceInfo;
                  break;
              } else if ("wired".equals(device) && (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES)) {
                  target = deviceInfo;
                  break;
              } else if ("bluetooth".equals(device) && (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
                  target = deviceInfo;
                  break;
              }
          }

          if (target != null) {
              // The success flag is only logged; the JavaScript side is not told whether routing
              // worked.
              boolean success = audioManager.setCommunicationDevice(target);
              Log.i("VoipCallPlugin", "setCommunicationDevice => " + device + ", success=" + success);
          } else {
              Log.w("VoipCallPlugin", "Não encontrou o device: " + device + " na lista");
          }

          call.resolve();
      } else {
          // Older versions can only toggle between speaker and the default route, unlike the newer
          // branch, which neither sets the mode nor requests focus.
          boolean speaker = "speaker".equals(device);

          // MODE_IN_COMMUNICATION é o modo correto para calls VoIP
          audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
          // Request audio focus
          requestAudioFocus(audioManager);

          audioManager.setSpeakerphoneOn(speaker);

          Log.i("VoipCallPlugin", "Fallback setSpeakerphoneOn => " + speaker + " (device=" + device + ")");
          call.resolve();
      }
    }
    
    /**
     * Requests transient focus tagged as voice communication; the result of the request is
     * ignored.
     */
    private void requestAudioFocus(AudioManager audioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(audioAttributes)
                    .build();

            audioManager.requestAudioFocus(focusRequest);
        } else {
            // Pre-Oreo
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }
    
    // ===== PROXIMITY SENSOR METHODS =====
    
    @PluginMethod
    public void startProximityMonitoring(PluginCall call) {
        if (sensorManager == null || proximitySensor == null) {
            JSObject result = new JSObject();
            result.put("enabled", false);
            call.resolve(result);
            return;
        }
        
        // Calling start again while monitoring is active registers nothing new and just reports
        // the current state.
        if (!isProximityMonitoring) {
            // The listener is created once and reused across every start/stop cycle.
            if (proximityListener == null) {
                proximityListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        if (event.values == null || event.values.length == 0) {
                            return;
                        }
                        
                        float distance = event.values[0];
                        // Near means below the sensor's maximum range: with a maximum of 5.0, a
                        // reading of 0.0 counts as near and 5.0 as far.
                        boolean currentlyNear = distance < proximitySensor.getMaximumRange();
                        
                        // Only notify if state changed
                        if (currentlyNear != isNear) {
                            isNear = currentlyNear;
                            notifyProximityChanged(isNear);
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                        // Not needed for proximity sensor
                    }
                };
            }
            
            // registerListener returns false when registration fails, which is then reported as
            // enabled=false.
            isProximityMonitoring = sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        
        JSObject result = new JSObject();
        result.put("enabled", isProximityMonitoring);
        call.resolve(result);
    }
    
    @PluginMethod
    public void stopProximityMonitoring(PluginCall call) {
        stopProximityMonitoringInternal();
        JSObject result = new JSObject();
        result.put("enabled", false);
        call.resolve(result);
    }
    
    private void stopProximityMonitoringInternal() {
        // Unregisters only when registered, but the flags below are reset in every case.
        if (sensorManager != null && proximityListener != null && isProximityMonitoring) {
            sensorManager.unregisterListener(proximityListener);
        }
        isProximityMonitoring = false;
        // Sends a final far event so the web side is not left in a near state after monitoring
        // stops.
        if (isNear) {
            isNear = false;
            notifyProximityChanged(false);
        }
    }
    
    private void notifyProximityChanged(boolean isNear) {
        JSObject result = new JSObject();
        result.put("isNear", isNear);
        // The last argument retains the event until a listener consumes it, so a listener added
        // later still receives it.
        notifyListeners("proximityChanged", result, true);
    }
    
    /**
     * Notifica quando a chamada é atendida
     * @param payload CallData da chamada
     * @param fromLockScreen Indica se foi atendida da tela de bloqueio
     */
    public void notifyCallAnswered(CallData payload, boolean fromLockScreen) {
        // payload must not be null; each field comes from its getter.
        JSObject data = new JSObject();
        
        // Postar dados completos no evento
        data.put("callId", payload.getCallId());
        data.put("callerId", payload.getCallerId());
        data.put("callerName", payload.getCallerName());
        data.put("callerPhoto", payload.getCallerPhoto());
        data.put("receiverId", payload.getReceiverId());
        data.put("receiverName", payload.getReceiverName());
        data.put("receiverPhoto", payload.getReceiverPhoto());
        data.put("isVideoCall", payload.isVideoCall());
        data.put("fromLockScreen", fromLockScreen);
        
        // Retained like the proximity and token events, so a listener that the web app adds
        // after a cold start still gets it.
        notifyListeners("callAnswered", data, true);
    }

    /**
     * Notifica quando a chamada é rejeitada
     * @param payload CallData da chamada
     */
    public void notifyCallDeclined(CallData payload) {
        JSObject data = new JSObject();
        data.put("callId", payload.getCallId());
        data.put("callerId", payload.getCallerId());
        data.put("receiverId", payload.getReceiverId());
        // Not retained, so the event is lost if no listener is attached when it fires.
        notifyListeners("callDeclined", data);
    }

    public void notifyTokenCreation(String token) {
        // Null or whitespace-only tokens are dropped silently, so no event is sent for them.
        if (token == null || token.trim().isEmpty()) {
            return;
        }

        JSObject data = new JSObject();
        data.put("token", token);
        notifyListeners("fcmTokenCreated", data, true);
    }

    private void emitCurrentFcmToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w("VoipCallPlugin", "Failed to fetch current FCM token", task.getException());
                return;
            }

            String token = task.getResult();
            // Goes through notifyTokenCreation so fetched tokens get the same blank-token
            // filtering.
            notifyTokenCreation(token);
        });
    }
}
