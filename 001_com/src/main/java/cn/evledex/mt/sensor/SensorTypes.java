/*
 * Lazily builds and caches a static map from sensor type names to integer codes, nineteen entries
 * in all. getSensorTypes fills the map on the first call and returns the same instance on later
 * calls.
 */
package cn.evledex.mt.sensor;

import java.util.HashMap;
import java.util.Map;

/**
 * 传感器体系类型
 */
public class SensorTypes {

    private static Map<String, Integer> sensorTypes;

    /**
     * 获得传感器类型
     *
     * @return 传感器类型
     */
    public static Map<String, Integer> getSensorTypes() {
        // The cache is reused only while it is non-null and non-empty. The returned map is shared
        // and mutable, so if a caller clears it, the next call builds a new one with every entry.
        if (sensorTypes != null && sensorTypes.size() > 0) {
            return sensorTypes;
        } else {
            sensorTypes = new HashMap<String, Integer>();
            sensorTypes.put("ACCELEROMETER", 1);
            sensorTypes.put("ORIENTATION", 3);
            sensorTypes.put("GYROSCOPE", 4);
            sensorTypes.put("LIGHT", 5);
            sensorTypes.put("PRESSURE", 6);
            sensorTypes.put("TEMPERATURE", 7);
            sensorTypes.put("PROXIMITY", 8);
            sensorTypes.put("GRAVITY", 9);
            sensorTypes.put("LINEAR_ACCELERATION", 10);
            sensorTypes.put("ROTATION_VECTOR", 11);
            sensorTypes.put("RELATIVE_HUMIDITY", 12);
            sensorTypes.put("AMBIENT_TEMPERATURE", 13);
            sensorTypes.put("MAGNETIC_FIELD_UNCALIBRATED", 14);
            sensorTypes.put("GAME_ROTATION_VECTOR", 15);
            sensorTypes.put("GYROSCOPE_UNCALIBRATED", 16);

            sensorTypes.put("SIGNIFICANT_MOTION", 17);

            sensorTypes.put("STEP_DETECTOR", 18);
            sensorTypes.put("STEP_COUNTER", 19);
            sensorTypes.put("GEOMAGNETIC_ROTATION_VECTOR", 20);

            return sensorTypes;
        }
    }

}
