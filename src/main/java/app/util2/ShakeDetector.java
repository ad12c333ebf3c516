/*
 * Turns accelerometer readings into shake callbacks. Each sampled reading is compared with the
 * previous one, and a run of fast changes inside a one-second window fires the listener once.
 * start and stop register and unregister with the sensor service. setSensitivity trades the
 * required hit count against the speed threshold.
 */
package app.util2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galnono.android.FooApp;

public class ShakeDetector implements SensorEventListener {

    private Sensor sensor;
    private SensorManager sensorManager;

    public interface ShakeListener {
        void onShake();
    }

    private ShakeListener listener = null;

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    private int requireShakeCount = 4;
    private int shakeCount;

    private long lastTime;

    private float lastX, lastY, lastZ;

    private int threshold = 40;

    /**
     * A value of 2 needs two hits at 20, 0 needs six hits at 60, and any other value needs four
     * hits at 40.
     */
    public void setSensitivity(int sensitivity) {
        if (sensitivity == 2) { //more sensitive
            requireShakeCount = 2;
            threshold = 20;
        } else if (sensitivity == 0) { //less sensitive
            requireShakeCount = 6;
            threshold = 60;
        } else {
            requireShakeCount = 4;
            threshold = 40;
        }

    }

    public ShakeDetector() {
        sensorManager = (SensorManager) FooApp.context.getSystemService(Context.SENSOR_SERVICE);
    }

    private boolean started = false;

    /**
     * Repeat calls are ignored until stop. Without an accelerometer, started still becomes true
     * but no events arrive.
     */
    public void start() {
        if (started) {
            return;
        }
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }

        // Zeroed so the first event only seeds the last readings: its time gap is huge, so its
        // speed is near zero.
        lastTime = 0;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
        shakeCount = 0;
        started = true;
    }

    public void stop() {
        if (started) {
            try {
                if (sensorManager != null) sensorManager.unregisterListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        started = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long curTime = System.currentTimeMillis();
        long diffTime = curTime - lastTime;
        // Readings closer together than 50 ms are dropped without updating the baseline.
        if (diffTime < 50) return;
        lastTime = curTime;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;
        lastX = x;
        lastY = y;
        lastZ = z;


        // This is the change per millisecond times 100. A delta of length 25 over 50 ms gives 50,
        // which passes the default threshold of 40.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / diffTime * 100;

        if (speed >= threshold && listener != null) {
            shakeCount++;
            // Reaching the count fires the listener once and restarts the count. Otherwise the
            // reset is pushed back, so hits must come within one second of each other.
            if (shakeCount >= requireShakeCount) {
                listener.onShake();
                shakeCount = 0;
                FooApp.mainHandler.removeCallbacks(resetTask);
            } else {
                FooApp.mainHandler.removeCallbacks(resetTask);
                FooApp.mainHandler.postDelayed(resetTask, 1000);
            }
        }
    }

    private Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            shakeCount = 0;
        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
