package com.valvalio.voicechanger.audioeffects.jd8.audio;

/**
 * Moves the pitch of a sound and keeps its length: the sound is resampled, which moves its pitch
 * and changes its length, then put back to its length by waveform-similarity overlap-add, which
 * keeps the pitch. Each Hann-windowed grain (64 ms) is taken near its ideal place, where it best
 * continues the grain before it.
 */
public class PitchShifter {

    /**
     * Returns numSamples samples with every frequency multiplied by 2^(-cents/1200): -1200 cents
     * sounds an octave higher, +1200 an octave lower, 0 leaves the sound as it is.
     */
    public double[] shiftPitch(int cents, int numSamples, float sampleRate, double[] samples) {
        double ratio = Math.pow(2, -cents / 1200.0);
        double[] resampled = new double[(int) ((numSamples - 1) / ratio) + 1];
        for (int i = 0; i < resampled.length; i++) {
            resampled[i] = sampleAt(samples, numSamples, i * ratio);
        }
        return stretch(resampled, numSamples, Math.max(1, Math.round(0.032f * sampleRate)));
    }

    /** Overlap-adds grains of 2 * hop samples of input into length samples. */
    private static double[] stretch(double[] input, int length, int hop) {
        int grain = 2 * hop;
        double[] window = new double[grain];
        for (int k = 0; k < grain; k++) {
            // Periodic Hann: windows half a grain apart add up to exactly 1.
            window[k] = 0.5 - 0.5 * Math.cos(2 * Math.PI * k / grain);
        }
        double speed = (double) input.length / length;
        double[] output = new double[length];
        int previous = -hop;
        for (int start = -hop; start < length; start += hop) {
            int ideal = (int) Math.round(start * speed);
            int chosen = ideal;
            if (start > -hop) {
                // The candidate most like the natural continuation of the previous grain, with
                // correlation over the candidate's own energy so that the continuation itself wins;
                // candidates go outward from the ideal place, which wins ties.
                int natural = previous + hop;
                double best = Double.NEGATIVE_INFINITY;
                for (int offset = 0; offset <= hop; offset++) {
                    int candidate = ideal + (offset % 2 == 0 ? offset / 2 : -(offset + 1) / 2);
                    double correlation = 0, energy = 1e-12;
                    for (int k = 0; k < grain; k++) {
                        double value = valueAt(input, candidate + k);
                        correlation += value * valueAt(input, natural + k);
                        energy += value * value;
                    }
                    double score = correlation / Math.sqrt(energy);
                    if (score > best) {
                        best = score;
                        chosen = candidate;
                    }
                }
            }
            for (int k = 0; k < grain; k++) {
                if (start + k >= 0 && start + k < length) output[start + k] += window[k] * valueAt(input, chosen + k);
            }
            previous = chosen;
        }
        return output;
    }

    private static double valueAt(double[] input, int index) {
        return index >= 0 && index < input.length ? input[index] : 0;
    }

    /** The input at a fractional position, linearly interpolated; silence outside it. */
    private static double sampleAt(double[] samples, int numSamples, double position) {
        int index = (int) Math.floor(position);
        if (index < 0 || index >= numSamples) return 0;
        double fraction = position - index;
        double next = index + 1 < numSamples ? samples[index + 1] : 0;
        return samples[index] * (1 - fraction) + next * fraction;
    }
}
