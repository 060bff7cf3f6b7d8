package app.prayer;

import android.media.audiofx.Visualizer;

/**
 * Turns the radio's FFT frames into the five bar levels that EqualizerView draws. Each band is
 * measured against its own slowly falling peak, so quiet and loud stations both fill the bars.
 */
public final class FftBandListener implements Visualizer.OnDataCaptureListener {

    @Override
    public final void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
        // Only FFT frames are requested.
    }

    @Override
    public final void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        // Each row is an inclusive {first, last} bin range.
        int[][] bands = RadioPlayer.bandRanges;
        for (int b = 0; b < bands.length; b++) {
            // Bin k is the (real, imaginary) byte pair at 2k and 2k + 1; bins past the frame are
            // skipped.
            float sum = 0f;
            int count = 0;
            for (int k = bands[b][0]; k <= bands[b][1] && 2 * k + 1 < fft.length; k++) {
                // FFT bytes are signed, so each part lies in −128..127. hypot gives the bin's
                // magnitude.
                sum += (float) Math.hypot(fft[2 * k], fft[2 * k + 1]);
                count++;
            }
            // A band with no bin inside the frame gets magnitude 0.
            float magnitude = count > 0 ? sum / count : 0f;
            // The peak falls by 1 % per frame and never below 8, so silence stays low instead of
            // being stretched to full height.
            RadioPlayer.peaks[b] = Math.max(magnitude, Math.max(RadioPlayer.peaks[b] * 0.99f, 8f));
            // The peak is never below the magnitude, so level stays within 0..1. For example,
            // magnitude 4 against the floor of 8 gives 0.5.
            float level = magnitude / RadioPlayer.peaks[b];
            // Bars rise at once and fall back by at most 0.06 per frame.
            RadioPlayer.decays[b] = Math.max(level, RadioPlayer.decays[b] - 0.06f);
            RadioPlayer.levels[b] = RadioPlayer.decays[b];
        }
    }
}
