/*
 * Collects the device's accelerometers as ISensor objects with itself as their listener, and
 * forwards readings to native code through the pointer given at construction. start, stop, pause
 * and resume fan out to every ISensor. A sensitivity value thins the stream by skipping events
 * between the forwarded ones.
 */
package jp.brivibex.msf_lib.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 加速度などを取得するセンサ。Javaから非同期に呼び出されると、native側にセンサ情報を伝える。
 *
 */
public class MotionSensor implements SensorEventListener
{
	private SensorManager mManager;
	private int m_nativePtr = 0;
	private List<ISensor> m_sensors = new ArrayList<ISensor>();
	private int m_sensitive = 0;
	private int m_skipCount = 0;

	/**
	 * 静的初期化子
	 */
	static
	{
		// Class loading fails with a RuntimeException if native initialization reports failure.
		if(!nativeClassInit())
		{
			throw new RuntimeException("MotionSensor#nativeClassInit failed");
		}
	}

	// [override]
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	// [override]
	public void onSensorChanged(SensorEvent event)
	{
		// センサ値が反映されるとよばれる
		// nativeの関数を呼び出して値をセット
		if(m_skipCount < m_sensitive)
		{
			m_skipCount = m_skipCount+1;
		}
		else
		{
			// Forwards one event in every sensitive+1: with sensitive 2 the counter runs 0, 1, 2
			// and then forwards and resets, so every third event passes; zero or less forwards all
			// events.
			m_skipCount = 0;

			synchronized(event.sensor)
			{
				switch(event.sensor.getType())
				{
				case Sensor.TYPE_ACCELEROMETER:
					updatesToAccelerometer(m_nativePtr, event.values[0], event.values[1], event.values[2]);
					break;
				case Sensor.TYPE_GYROSCOPE:
					// Gyroscope values are forwarded if they arrive, although the constructor
					// registers only accelerometers.
					updatesToGyro(m_nativePtr, event.values[0], event.values[1], event.values[2]);
					break;
				}
			}
		}
	}

	public MotionSensor(Context context, final int nativePtr,final int sensitive)
	{
		// 他の初期化を行う
		m_nativePtr = nativePtr;
		m_sensitive = sensitive;
		// Starting the counter at the limit makes the very first event get forwarded.
		m_skipCount = m_sensitive;

		try
		{
			// センサーのManagerを取得。
			mManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

			// 加速度センサーがあれば監視対象に加える
			m_sensors.clear();
			List<Sensor> sensors = mManager.getSensorList(Sensor.TYPE_ALL);
			for(Sensor s : sensors)
			{
				int tp = s.getType();
				switch (tp)
				{
				case Sensor.TYPE_ACCELEROMETER:
					// One ISensor for each listed accelerometer, each wrapping the default
					// accelerometer.
					m_sensors.add(new ISensor(mManager, Sensor.TYPE_ACCELEROMETER, this));
					break;
				}
			}
		}
		catch (Exception e)
		{
			// Any failure here, including a null sensor service, becomes an unchecked exception
			// that carries only the message text.
			throw new RuntimeException(e.toString() + "");
		}
	}

	public void start()
	{
		for (ISensor s : m_sensors)
		{
			s.start();
		}
	}

	public void stop()
	{
		for (ISensor s : m_sensors)
		{
			s.stop();
		}
	}

	public void resume()
	{
		for (ISensor s : m_sensors)
		{
			s.resume();
		}
	}

	public void pause()
	{
		for (ISensor s : m_sensors)
		{
			s.pause();
		}
	}

	// -------------------------------
	// native側でのクラス初期化
	// -------------------------------
	private static native boolean nativeClassInit();

	// -------------------------------
	// voidを返すnative宣言
	// -------------------------------
	private native void updatesToAccelerometer(int nativePtr, float x, float y, float z);

	private native void updatesToGyro(int nativePtr, float xx, float yy, float zz);

}
