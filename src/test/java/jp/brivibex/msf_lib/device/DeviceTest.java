/*
 * Tests how AppActivity and the device classes hand input to the engine: keys, multi-touch through
 * TouchListenerN, the accelerometer through MotionSensor and vibration through VibratorAndroid.
 * Each test starts the activity and clears the log, then compares the lines logged under tag rpg
 * with the exact calls expected, in order. Robolectric's sensor manager and vibrator shadows play
 * the hardware.
 */
package jp.brivibex.msf_lib.device;

import static jp.brivibex.rpg.Engine.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jp.brivibex.msf_lib.frame.ActivityInterface;
import jp.brivibex.rpg.AppActivity;
import jp.brivibex.rpg.Engine;

/** Keys, touch, motion sensor and vibration, as the engine receives them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private AppActivity m_activity;

    @Before
    public void startApp() throws Exception {
        m_activity = Engine.start().get();
        Engine.clearLog();
    }

    @Test
    public void menuAndBackReachTheEngineSearchIsSwallowedOthersGoOn() {
        // MENU and BACK are consumed and logged for both down and up, SEARCH is consumed without a
        // log line, and other keys return false.
        assertTrue(m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertTrue(m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertTrue(m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
        assertFalse(m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

        // Trace: the middle number is 1 for MENU and 2 for BACK, the last is 1 for down and 2 for
        // up.
        assertEquals(Arrays.asList("dispatchKeyEventActivity(0, 1, 1)", "dispatchKeyEventActivity(0, 1, 2)",
                "dispatchKeyEventActivity(0, 2, 1)", "dispatchKeyEventActivity(0, 2, 2)"), log());
        // BACK goes to the engine and does not finish the activity.
        assertFalse(m_activity.isFinishing());
    }

    /** A touch event with the given pointers (id, x, y each); the action carries the index. */
    private static MotionEvent touch(int action, int index, int... pointers) {
        // pointers holds triples of id, x and y; a length not divisible by 3 loses its trailing
        // values.
        int count = pointers.length / 3;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = pointers[i * 3];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i * 3 + 1];
            coords[i].y = pointers[i * 3 + 2];
        }
        // The pointer index is shifted into the action bits as Android does for POINTER_DOWN and
        // POINTER_UP; the remaining arguments are meta state, button state, x and y precision,
        // device, edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachEachEngineListenerWithTheirOwnIds() throws Exception {
        // The constructor is not public; the listener's id 9 is logged in every line it sends.
        Constructor<TouchListenerN> engineListener = TouchListenerN.class.getDeclaredConstructor(int.class);
        engineListener.setAccessible(true);
        ActivityInterface activityInterface = Engine.field(m_activity, AppActivity.class, "m_activityInterface");
        activityInterface.getTouchController().addListener(engineListener.newInstance(9));

        m_activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0, 10, 10));
        m_activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, 0, 10, 10, 1, 20, 20));
        m_activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 2, 0, 10, 10, 1, 20, 20, 2, 30, 30));
        m_activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 0, 10, 10, 1, 20, 20, 2, 30, 30));
        m_activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 1, 1, 21, 21, 2, 31, 31));
        m_activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, 1, 22, 22, 3, 40, 40));
        m_activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 1, 23, 23, 3, 41, 41));
        m_activity.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 1, 23, 23, 3, 41, 41));
        m_activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 1, 5, 5));
        m_activity.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 1, 6, 6));

        // Lines read (listener, pointer id, kind, x, y), with kind 0 down, 1 move, 2 up, 3 cancel.
        // POINTER events report just the pointer at the index, so the fifth event, lifting index
        // 1, which holds id 2, logs id 2; MOVE and CANCEL report every pointer.
        assertEquals(Arrays.asList("onConstruct(9)",
                "onTouchEvent(9, 0, 0, 10, 10)", "onTouchEvent(9, 1, 0, 20, 20)", "onTouchEvent(9, 2, 0, 30, 30)",
                "onTouchEvent(9, 0, 2, 10, 10)", "onTouchEvent(9, 2, 2, 31, 31)", "onTouchEvent(9, 3, 0, 40, 40)",
                "onTouchEvent(9, 1, 1, 23, 23)", "onTouchEvent(9, 3, 1, 41, 41)",
                "onTouchEvent(9, 1, 3, 23, 23)", "onTouchEvent(9, 3, 3, 41, 41)",
                "onTouchEvent(9, 1, 0, 5, 5)", "onTouchEvent(9, 1, 2, 6, 6)"), log());
    }

    @Test
    public void motionSensorForwardsOneAccelerometerEventInEverySensitivePlusOne() {
        SensorManager manager = (SensorManager) m_activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager device = shadowOf(manager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        device.addSensor(accelerometer);
        // With 2 as the last argument, the four events below yield only the first and fourth: one
        // forwarded in every three.
        MotionSensor sensor = new MotionSensor(m_activity, 5, 2);

        sensor.start();
        for (int i = 1; i <= 4; i++) {
            device.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {i, 0.5f, -9.5f}).setTimestamp(i).build());
        }

        // The 5 passed to the constructor leads each line, followed by the event's x, y and z
        // values.
        assertEquals(Arrays.asList("updatesToAccelerometer(5, 1, 0.5, -9.5)", "updatesToAccelerometer(5, 4, 0.5, -9.5)"), log());
    }

    @Test
    public void motionSensorPausesStopsAndResumesOnlyAfterStart() {
        SensorManager manager = (SensorManager) m_activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MotionSensor sensor = new MotionSensor(m_activity, 6, 0);

        // resume before start registers nothing, and after stop it registers nothing again.
        sensor.resume();
        assertFalse(shadowOf(manager).hasListener(sensor));
        sensor.start();
        assertTrue(shadowOf(manager).hasListener(sensor));
        sensor.pause();
        assertFalse(shadowOf(manager).hasListener(sensor));
        sensor.resume();
        assertTrue(shadowOf(manager).hasListener(sensor));
        sensor.stop();
        sensor.resume();
        assertFalse(shadowOf(manager).hasListener(sensor));
    }

    @Test
    public void vibratorVibratesForTheTimeAndStops() {
        VibratorAndroid vibrator = new VibratorAndroid(m_activity);
        android.os.Vibrator device = (android.os.Vibrator) m_activity.getSystemService(Context.VIBRATOR_SERVICE);

        // The vibrator must report itself enabled on the emulated device before start is checked.
        assertTrue(vibrator.enabled());
        vibrator.start(300);
        assertTrue(shadowOf(device).isVibrating());
        // The duration passed to start reaches the device unchanged, in milliseconds.
        assertEquals(300, shadowOf(device).getMilliseconds());
        vibrator.stop();
        assertFalse(shadowOf(device).isVibrating());
    }
}
