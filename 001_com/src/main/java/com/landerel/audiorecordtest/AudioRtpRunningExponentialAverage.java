/*
 * Keeps an exponentially weighted running average, with NaN meaning no sample yet.
 */
package com.landerel.audiorecordtest;

public class AudioRtpRunningExponentialAverage {
    public double value;

    public AudioRtpRunningExponentialAverage() {
        this.value = Double.NaN;
    }

    public AudioRtpRunningExponentialAverage(double initialValue) {
        this.value = initialValue;
    }

    /**
     * The first sample is taken as is, and later samples blend in by weight. For example, a value
     * of 10 followed by add(20, 0.25) gives 20*0.25 + 10*0.75 = 12.5.
     */
    public void add(double value, double weight) {
        if (Double.isNaN(this.value)) {
            this.value = value;
        } else {
            this.value = value * weight + this.value * (1.0 - weight);
        }
    }

    public boolean isEmpty() {
        return Double.isNaN(this.value);
    }

    public double get() {
        return this.value;
    }

    public void reset() {
        this.value = Double.NaN;
    }
}
