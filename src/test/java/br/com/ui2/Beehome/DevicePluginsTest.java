/*
 * Robolectric tests that call the VoipCall and MinimizeApp plugins through Capacitor's bridge, as
 * the web app would. Each test first sets up shadowed audio devices or sensors, then starts
 * MainActivity under the Host rule, posts calls, and checks both the JSON answers and the shadowed
 * system state. Answers are matched by callback id, so every call or listener in a test uses its
 * own id.
 */
package br.com.ui2.Beehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {
    /**
     * The tests expect the shadows they configure through this application context to be the ones
     * the plugins read once the activity runs.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final Host host = new Host();

    /**
     * Tests that need devices or sensors configure them before calling this.
     */
    private MainActivity start() {
        return Host.start(new Intent(context, MainActivity.class));
    }

    /**
     * Posts the call and waits for the first evaluated script that carries id; Host.await throws
     * an AssertionError after about 20 s. The assertion fails unless the answer contains
     * "success":true, and the raw script is returned so callers can check other keys.
     */
    private static String answer(MainActivity app, String id, String plugin, String method, String options) {
        Host.call(app, id, plugin, method, options);
        String answer = Host.await(app, id);
        assertTrue(answer, answer.contains("\"success\":true"));
        return answer;
    }

    @Test
    public void startCallResolves() {
        answer(start(), "1", "VoipCall", "startCall", "{\"callId\":\"c-1\",\"handle\":\"Ana\"}");
    }

    @Test
    public void selectAudioDeviceRoutesToTheNamedDevice() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        shadowOf(audio).setAvailableCommunicationDevices(List.of(earpiece, speaker));
        MainActivity app = start();

        // An unknown device name still resolves with success, but no communication device is
        // chosen.
        answer(app, "1", "VoipCall", "selectAudioDevice", "{\"device\":\"radio\"}");
        assertNull(audio.getCommunicationDevice());

        // "speaker" must pick the built-in speaker rather than the earpiece among the two offered
        // devices.
        answer(app, "2", "VoipCall", "selectAudioDevice", "{\"device\":\"speaker\"}");
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
    }

    @Test
    public void proximityMonitoringReportsNearAndFar() {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 5, the reading of 0 sent below must be reported as near.
        shadowOf(proximity).setMaximumRange(5f);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(proximity);
        MainActivity app = start();
        // The listener is registered before monitoring starts, so each proximityChanged script
        // arrives under callback "P".
        Host.listen(app, "P", "VoipCall", "proximityChanged");

        assertTrue(answer(app, "1", "VoipCall", "startProximityMonitoring", "{}").contains("\"enabled\":true"));
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
        assertTrue(Host.await(app, "P").contains("\"isNear\":true"));

        assertTrue(answer(app, "2", "VoipCall", "stopProximityMonitoring", "{}").contains("\"enabled\":false"));
        // The near event was taken by the first await, so this await only matches a new event,
        // which stopping monitoring must emit as far.
        assertTrue(Host.await(app, "P").contains("\"isNear\":false"));
    }

    @Test
    public void proximityMonitoringIsOffWithoutASensor() {
        // With no proximity sensor added, the call still succeeds but reports monitoring as off.
        assertTrue(answer(start(), "1", "VoipCall", "startProximityMonitoring", "{}").contains("\"enabled\":false"));
    }

    @Test
    public void minimizeMovesTheTaskToTheBack() {
        MainActivity app = start();
        answer(app, "1", "MinimizeApp", "minimize", "{}");
        // Robolectric's activity shadow records moveTaskToBack, which minimize is expected to
        // call.
        assertTrue(shadowOf(app).isTaskMovedToBack());
    }
}
