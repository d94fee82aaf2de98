/*
 * Plain value holder that getStats fills with frame count, smoothed inference time, real-time
 * factor and VAD bypass figures.
 */
package com.bralavan.outeyeai.record.filter;

public class ProcessingStats {
    public int frameCount;
    public double avgTimeMs;
    /**
     * Smoothed inference milliseconds divided by the 10 ms hop.
     */
    public float rtf;
    public int vadBypassed;
    public float vadBypassRatio;

    public ProcessingStats(int frameCount, double avgTimeMs, float rtf, int vadBypassed, float vadBypassRatio) {
        this.frameCount = frameCount;
        this.avgTimeMs = avgTimeMs;
        this.rtf = rtf;
        this.vadBypassed = vadBypassed;
        this.vadBypassRatio = vadBypassRatio;
    }
}
