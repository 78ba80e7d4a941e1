/*
 * Simulates a temperature that drifts randomly every two seconds and keeps the lowest and highest
 * values seen. A scheduled task changes the value and passes the changed resource ids to a. a(int)
 * serves the current, minimum and maximum values rounded to two places, plus the unit, and a(int,
 * String) resets the extremes on id 5605. The synchronized methods share one lock, so the
 * scheduler thread and callers never see the fields part-way through an update.
 */
package cn.evledex.mt.sensor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.a.b.b.f.j;
import org.a.b.b.f.m;

/**
 * TemperatureSensor
 * 温度传感器
 */
public class TemperatureSensor extends org.a.b.a.e.a_2 {

    private final Random random = new Random();

    private double temperature = 20;
    private double minTemperature = temperature;
    private double maxTemperature = temperature;

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
            new org.a.b.e.d("Temperature Sensor"));

    public TemperatureSensor() {
        // The first run comes two seconds after construction, and then one every two seconds on
        // the single scheduler thread.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateTemperature();
            }
        }, 2, 2, TimeUnit.SECONDS);
    }

    private double round(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private synchronized void updateTemperature() {
        // nextInt(20) gives 0 to 19, so each step is between -1.0 and +0.9 in tenths; for example,
        // 13 adds 0.3. The step is a float whose double value is not exactly that decimal, so
        // readings go through round().
        temperature += (random.nextInt(20) - 10) / 10.0f;
        Integer extremes = checkExtremes(temperature);
        if (extremes != null) {
            a(new int[]{5700, extremes});
        } else {
            a(new int[]{5700});
        }
    }

    /**
     * Returns 5602, the id under which a(int) gives the maximum, for a new high, 5601 for a new
     * low, and null otherwise. Only one of these can apply per call because the minimum never
     * exceeds the maximum.
     */
    private Integer checkExtremes(double value) {
        Integer extreme = null;
        if (value > maxTemperature) {
            maxTemperature = value;
            extreme = 5602;
        } else if (value < minTemperature) {
            minTemperature = value;
            extreme = 5601;
        }

        return extreme;
    }

    private void resetExtremes() {
        minTemperature = temperature;
        maxTemperature = temperature;
    }

    @Override
    public synchronized j a(final int resourceId, final String args) {
        j status;

        switch (resourceId) {
            case 5605:
                resetExtremes();
                status = j.c();
                break;

            default:
                status = super.a(resourceId, args);
        }

        return status;
    }

    @Override
    public synchronized m a(int resourceId) {

        switch (resourceId) {

            case 5700: {
                return m.a(resourceId, round(temperature));
            }

            case 5601: {
                return m.a(resourceId, round(minTemperature));
            }

            case 5602: {
                return m.a(resourceId, round(maxTemperature));
            }

            case 5701: {
                return m.a(resourceId, "cel");
            }

            default:
                return super.a(resourceId);
        }
    }
}
