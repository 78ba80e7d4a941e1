package cn.evledex.mt.sensor;

import java.util.Date;
import java.util.Random;

import org.a.b.b.f.m;

/**
 * A sensor device to detect the device orientation.
 */
public class OrientationSensor extends org.a.b.a.e.a_2 {

    /**
     * The random number generator.
     */
    private static final Random random = new Random();

    /**
     * The pitch position.
     */
    private float pitch;

    /**
     * The azimuth position.
     */
    private float azimuth;

    /**
     * The measurement accuracy.
     */
    private float accuracy;

    /**
     * The measurement timestamp.
     */
    private Date timestamp;

    /**
     * Constructor
     */
    public OrientationSensor() {
        // With no readings given, pitch and azimuth are picked at random and accuracy is 1.
        this(null, null, 1);
    }

    /**
     * Constructor
     *
     * @param pitch    the pitch position
     * @param azimuth  the azimuth position
     * @param accuracy the measurement accuracy
     */
    public OrientationSensor(final Float pitch, final Float azimuth, final float accuracy) {
        // The pitch has a range of +/- 90 degrees
        if (pitch != null) {
            // Pitch is held shifted by +90, so -90..90 is stored as 0..180 and getPitch removes
            // the shift. Example: -30 is stored as 60.
            this.pitch = pitch + 90;
        } else {
            // A random pitch is a whole number 0..179 in the stored range, so it reads back as
            // -90..89.
            this.pitch = random.nextInt(180);
        }

        // The azimuth has a range of +/- 180 degrees
        if (azimuth != null) {
            // Azimuth is held shifted by +180, so -180..180 is stored as 0..360. A random one
            // reads back as -180..179.
            this.azimuth = azimuth + 180;
        } else {
            this.azimuth = random.nextInt(360);
        }

        this.accuracy = accuracy;
        this.timestamp = new Date();
    }

    /**
     * @return the pitch position
     */
    public float getPitch() {
        return this.pitch - 90;
    }

    /**
     * Resource ids 0, 1 and 5 are answered here with the unshifted values. Every other id goes to
     * the base class.
     */
    @Override
    public m a(final int resourceId) {

        switch (resourceId) {
            case 0:
                return m.a(resourceId, getPitch());

            case 1:
                return m.a(resourceId, getAzimuth());

            case 5:
                return m.a(resourceId, getTimestamp());

            default:
                return super.a(resourceId);
        }
    }

    /**
     * @return the azimuth position
     */
    public float getAzimuth() {
        return this.azimuth - 180;
    }

    /**
     * @return the measurement timestamp
     */
    public Date getTimestamp() {
        return this.timestamp;
    }
}
