/*
 * Wraps the device's default sensor of one type and registers a listener for it at game rate. stop
 * clears the active flag but pause keeps it, so resume re-registers only sensors that were started
 * and not stopped since.
 */
package jp.brivibex.msf_lib.device;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 特定種類のセンサーを表すクラス。
 * 
 * MotionSensorでセンサーはすべて走るので、外から動作を指定したい場合にこのクラスを使う。
 * こんな使い方：
 * mSensor = new ISensor((SensorManager)context.getSystemService(Context.SENSOR_SERVICE), Sensor.TYPE_MAGNETIC_FIELD, this);
 * サンプリングなどの都合で、MotionSensorのセンサーを無理やりpause/resumeしたいときに使う。
 */
public class ISensor
{
	private SensorManager       mManager;
	private Sensor              mSensor;
	private SensorEventListener mListener;
	private boolean             mActive;

	/**
	 * ISensor作成。
	 * 
	 * @param mg センサー監視を行う Manager
	 * @param type センサー種別
	 * @param listener センサー値を受け取るリスナー。 Activity を設定することが多い。
	 */
	public ISensor(SensorManager mg, int type, SensorEventListener listener)
	{
		mManager  = mg;
		mListener = listener;

		// Null when the device has no sensor of this type; start then does nothing and the sensor
		// never becomes active.
		mSensor   = mManager.getDefaultSensor(type);
	}

	/**
	 * センサー監視を開始する。resume/pauseとの違いは、resume/pauseはあくまでstart/stopの状態は維持したままで
	 * 一時的にセンサーを止める動作である。
	 */
	public void start()
	{
		if(mSensor != null)
		{
			mManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
			mActive = true;
		}
	}

	/**
	 * センサー監視を停止する。resume/pauseとの違いは、resume/pauseはあくまでstart/stopの状態は維持したままで
	 * 一時的にセンサーを止める動作である。
	 */
	public void stop()
	{
		mActive = false;
		try
		{
			// unregisterListener called with only a listener removes that listener from every
			// sensor it was registered for, not just mSensor.
			mManager.unregisterListener(mListener);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * センサー監視を再開する。このクラスのresume/pauseを使う場面では、Activityからの呼び出しを対にして使う。
	 */
	public void resume()
	{
		if (mActive) start();
	}

	/**
	 * センサー監視を一時停止する。このクラスのresume/pauseを使う場面では、Activityからの呼び出しを対にして使う。
	 */
	public void pause()
	{
		try
		{
			mManager.unregisterListener(mListener);
		}
		catch (Exception e)
		{
		}
	}
}
