/*
 * Applies one speed change, pitch change or named effect to a WAV recording. It writes the result
 * as a mono 16-bit WAV to a fixed folder on external storage. The constructor does all the work:
 * it reads the input through WAVUtils, normalizes the samples and chooses a branch from the Type
 * and the run-time class of the value. It then runs one of the private sample transforms, scales
 * the result and passes it to saveOutputFile. Ambience effects mix the voice with a looped clip
 * read from the app assets through the stored Context. The output path is set before any
 * processing, so getOutputFile returns it even when nothing was written.
 */
package com.valvalio.voicechanger.audioeffects.jd8.audio;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Constructing an instance performs the whole transformation and writes the file; afterwards the
 * object only reports the path it wrote to and keeps no sample data.
 */
public class VoiceEffect {

    /**
     * Each display name is also the exact value the EFFECT branch compares with equals, so
     * renaming one changes the string callers must pass. A name that no branch matches leaves the
     * effect array null; the scaling loop then throws a NullPointerException, the outer handler
     * catches it, and no file is written.
     */
    public static final String EFFECT_YOU				= "You";
    public static final String EFFECT_ECHO				= "Echo";
    public static final String EFFECT_REVERSE			= "Reverse";
    public static final String EFFECT_FLANGER			= "Flanger";
    public static final String EFFECT_WAHWAH			= "Wah-wah";
    public static final String EFFECT_TREMOLO			= "Tremolo";
    public static final String EFFECT_ALIEN			= "Alien";
    public static final String EFFECT_HELIUM			= "Helium";
    public static final String EFFECT_CHIPMUNK			= "Chipmunk";
    public static final String EFFECT_FOREST			= "Forest";
    public static final String EFFECT_WATER			= "Water";
    public static final String EFFECT_RAIN				= "Rain";
    public static final String EFFECT_TRAIN			= "Train";
    public static final String EFFECT_WHITE_NOISE		= "White noise";
    public static final String EFFECT_WATER_FOOTSTEPS	= "Footsteps in water";

    /**
     * Lists all fifteen names declared above, and each of them has a matching branch in the
     * constructor.
     */
    public static final String[] effects = { EFFECT_YOU, EFFECT_ECHO, EFFECT_REVERSE, EFFECT_FLANGER, EFFECT_WAHWAH, EFFECT_TREMOLO, EFFECT_ALIEN, EFFECT_HELIUM, EFFECT_CHIPMUNK,
                                                EFFECT_FOREST,  EFFECT_WATER, EFFECT_RAIN, EFFECT_TRAIN, EFFECT_WHITE_NOISE, EFFECT_WATER_FOOTSTEPS};

    /**
     * Type decides how the constructor casts its value: SPEED and PITCH cast it to Integer, EFFECT
     * to String. A value of another class throws ClassCastException, which the outer handler
     * catches.
     */
    public enum Type { SPEED, PITCH, EFFECT }

    /**
     * Absolute path of output.wav, assigned as the first step of the constructor and never changed
     * afterwards.
     */
    private String outputFile;

    /**
     * Read only by readAudioFileBytesFromAssets, so it must be non-null before any ambience effect
     * runs.
     */
    private Context context;

    /**
     * Any path that returns early or fails leaves outputFile set but no new file written. No
     * branch reads the input's own sample rate: PITCH and EFFECT always process and write at 8000
     * Hz, while SPEED writes at whatever rate the caller supplies.
     */
    public VoiceEffect(String filename, Type type, Object value, Context context) {
        // Resolved before any check, which also creates the folder, so getOutputFile has a value
        // on every path, including early returns.
        outputFile = getOutputFilePath();

        this.context = context;

        File file = new File(filename);
        // A missing input file skips all processing silently; nothing is thrown to the caller.
        if(file.exists()) {
            try {
                WAVUtils wavUtils = new WAVUtils(file);

                // Every branch below works on these normalized doubles, never on the raw PCM
                // values.
                double[] amplitudes = WAVUtils.normalizePCM(wavUtils.getAmplitudes());

                if(type == Type.SPEED) {
                    // The cast happens before the null check, so a value that is not an Integer
                    // fails here and ends in the outer handler.
                    Integer sampleRate = (Integer) value;
                    // A null rate returns at once and, like a missing input file, leaves no output
                    // written.
                    if(sampleRate != null) {
                        try {
                            // The samples are written unchanged at the given sample rate. Only the
                            // rate stored with the file differs from the input.
                            saveOutputFile(outputFile, amplitudes, sampleRate, 16, 1);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        return;
                    }
                }
                else if(type == Type.PITCH) {
                    // Here the value is read as a shift amount passed directly to PitchShifter,
                    // not as a sample rate.
                    Integer cents = (Integer) value;
                    if(cents != null) {
                        try {
                            PitchShifter engine = new PitchShifter();
                            // The whole recording is passed as a single buffer of
                            // amplitudes.length samples, with 8000 given as its sample rate.
                            double[] shifted = engine.shiftPitch(cents, amplitudes.length, 8000, amplitudes);

                            for(int i=0; i<shifted.length; i++) {
                                try {
                                    // Lowers the shifted signal to 80 percent, so a sample of 0.5
                                    // becomes 0.4.
                                    shifted[i] = 0.8*shifted[i];
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The shifted samples are always written at 8000 Hz, whatever the rate
                            // of the input file.
                            saveOutputFile(outputFile, shifted, 8000, 16, 1);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        return;
                    }
                }
                else if(type == Type.EFFECT) {
                    // The name is checked against the constants one by one with equals, so only an
                    // exact, case-sensitive match selects an effect.
                    String effectName = (String) value;
                    if(effectName != null) {
                        double[] effect = null;
                        if(effectName.equals(EFFECT_YOU)) {
                            // Passes the same array rather than a copy, so the 0.85 scaling below
                            // changes amplitudes in place; the output is the input at 85 percent
                            // level.
                            effect = amplitudes;
                        }
                        else if(effectName.equals(EFFECT_ECHO)) {
                            try {
                                // Three echoes at 400 ms. With 8000 Hz this gives 8 * 400 =
                                // 3200-sample frames, and the result is three times the input
                                // length.
                                effect = echoEffectFraming(amplitudes, 3, 8000, 400);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if(effectName.equals(EFFECT_REVERSE)) {
                            try {
                                // Reverse and the other transforms below receive the same
                                // normalized array and return a new array of equal length.
                                effect = reverseEffect(amplitudes);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if(effectName.equals(EFFECT_FLANGER)) {
                            try {
                                effect = flangerEffect(amplitudes, 8000);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if(effectName.equals(EFFECT_WAHWAH)) {
                            try {
                                effect = wahWahEffect(amplitudes, 8000);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if(effectName.equals(EFFECT_TREMOLO)) {
                            try {
                                effect = tremoloEffect(amplitudes, 8000);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if(effectName.equals(EFFECT_ALIEN)) {
                            try {
                                effect = alienEffect(amplitudes, 8000);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if(effectName.equals(EFFECT_HELIUM)) {
                            try {
                                // Helium and Chipmunk both use the fixed 8000 Hz rate, the same
                                // rate used to write the output.
                                effect = heliumEffect(amplitudes, 8000);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if(effectName.equals(EFFECT_CHIPMUNK)) {
                            try {
                                effect = chipmunkEffect(amplitudes, 8000);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if(effectName.equals(EFFECT_FOREST)) {
                            try {
                                // Ambience effects read their clip from the assets at call time,
                                // so each run loads and normalizes the clip again.
                                effect = forestModulationEffect(amplitudes, 8000);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if(effectName.equals(EFFECT_WATER)) {
                            try {
                                effect = waterModulationEffect(amplitudes, 8000);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if(effectName.equals(EFFECT_TRAIN)) {
                            try {
                                effect = trainModulationEffect(amplitudes, 8000);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if(effectName.equals(EFFECT_WHITE_NOISE)) {
                            try {
                                effect = whiteNoiseModulationEffect(amplitudes, 8000);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if(effectName.equals(EFFECT_WATER_FOOTSTEPS)) {
                            try {
                                effect = waterstepsModulationEffect(amplitudes, 8000);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if(effectName.equals(EFFECT_RAIN)) {
                            try {
                                effect = rainModulationEffect(amplitudes, 8000);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Reduce each sample a bit to reduce the volume
                        for(int s=0; s<effect.length; s++) {
                            try {
                                // This gain stacks on any gain applied inside the transform. For
                                // Rain, voice 0.5 and rain 0.2 give (0.5 + 0.06) * 0.8 = 0.448,
                                // then 0.448 * 0.85 = 0.3808.
                                effect[s] = 0.85*effect[s];
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // For Echo the array is three times the input length, so the saved file
                        // plays about three times as long as the input.
                        saveOutputFile(outputFile, effect, 8000, 16, 1);
                    }
                    else {
                        return;
                    }
                }
            } catch (Exception e) {
                // Catches anything thrown above, including failed casts and a null effect array.
                // Construction still completes with only a printed stack trace, and the caller
                // cannot tell from the object whether a file was written.
                e.printStackTrace();
            }
        }
    }

    /* AUDIO EFFECTS */
    private double[] heliumEffect(double[] samples, float sampleRate) {
        // -2*300 evaluates to -600 and is passed at the caller's rate, which is always 8000 from
        // the constructor.
        PitchShifter engine = new PitchShifter();
        return engine.shiftPitch(-2*300, samples.length, sampleRate, samples);
    }

    private double[] chipmunkEffect(double[] samples, float sampleRate) {
        // Uses -1200, twice the Helium amount, with otherwise the same call.
        PitchShifter engine = new PitchShifter();
        return engine.shiftPitch(-4*300, samples.length, sampleRate, samples);
    }

    /* AUDIO MODULATION EFFECTS */
    private double[] rainModulationEffect(double[] samples, int sampleRate) {
        // Starts empty and is replaced either by the looped copy or by the clip itself before the
        // mixing loop reads it.
        double[] rain_samples = {};

        byte[] audioBytes = readAudioFileBytesFromAssets("rain.wav");

        WAVUtils wavUtils_ = new WAVUtils(audioBytes);

        // Normalize ambience
        double[] rain = WAVUtils.normalizePCM(wavUtils_.getAmplitudes());

        if(samples.length > rain.length) {
            try {
                // Repeat the ambience until it covers the whole input
                int count = samples.length/rain.length+1;
                // count = length/clip + 1 always gives a buffer longer than the voice. For 20000
                // voice samples and a 6000-sample clip, count is 4 and the buffer holds 24000
                // samples, of which the first 20000 are used.
                int duration = rain.length;
                rain_samples = new double[duration*count];
                int copied = 0;
                for(int c=0; c<count; c++) {
                    try {
                        System.arraycopy(rain, 0, rain_samples, copied, duration);
                        copied += duration;
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // A clip at least as long as the voice is used as it is; only its first samples.length
            // values are read.
            rain_samples = rain;
        }

        double[] modulated = new double[samples.length];
        for(int i=0; i<samples.length; i++) {
            try {
                // Adds the ambience at 30 percent and then lowers the sum to 80 percent. Voice 0.5
                // with rain 0.2 gives 0.56, then 0.448.
                modulated[i] = samples[i] + 0.3*rain_samples[i];
                modulated[i] = 0.8*modulated[i];
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return modulated;
    }

    private double[] whiteNoiseModulationEffect(double[] samples, int sampleRate) {
        double[] whiteNoise_samples = {};

        byte[] audioWN = readAudioFileBytesFromAssets("white_noise.wav");
        WAVUtils wavUtils_ = new WAVUtils(audioWN);

        // Normalize white noise
        double[] wn = WAVUtils.normalizePCM(wavUtils_.getAmplitudes());

        if(samples.length > wn.length) {
            try {
                // Repeat the noise until it covers the whole input
                int count = samples.length/wn.length+1;
                int duration = wn.length;
                whiteNoise_samples = new double[duration*count];
                int copied = 0;
                for(int c=0; c<count; c++) {
                    try {
                        System.arraycopy(wn, 0, whiteNoise_samples, copied, duration);
                        copied += duration;
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            whiteNoise_samples = wn;
        }

        double[] modulated = new double[samples.length];
        for(int i=0; i<samples.length; i++) {
            try {
                // Noise is mixed at only 10 percent, but the sum is lowered to 60 percent, the
                // lowest gain of the ambience effects. Voice 0.5 with noise 0.4 gives 0.54, then
                // 0.324.
                modulated[i] = samples[i] + 0.1*whiteNoise_samples[i];
                modulated[i] = 0.6*modulated[i];
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return modulated;
    }

    private double[] forestModulationEffect(double[] samples, int sampleRate) {
        double[] walkWoods_samples = {};

        byte[] audioWW = readAudioFileBytesFromAssets("walkinwoods.wav");
        WAVUtils wavUtils_ = new WAVUtils(audioWW);

        // Normalize walkinwoods
        double[] ww = WAVUtils.normalizePCM(wavUtils_.getAmplitudes());

        if(samples.length > ww.length) {
            try {
                // Repeat the ambience until it covers the whole input
                int count = samples.length/ww.length+1;
                int duration = ww.length;
                walkWoods_samples = new double[duration*count];
                int copied = 0;
                for(int c=0; c<count; c++) {
                    try {
                        System.arraycopy(ww, 0, walkWoods_samples, copied, duration);
                        copied += duration;
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            walkWoods_samples = ww;
        }

        double[] modulated = new double[samples.length];
        for(int i=0; i<samples.length; i++) {
            try {
                // Same looping and mixing as Rain: 30 percent ambience, then an 80 percent level.
                modulated[i] = samples[i] + 0.3*walkWoods_samples[i];
                modulated[i] = 0.8*modulated[i];
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return modulated;
    }

    private double[] trainModulationEffect(double[] samples, int sampleRate) {
        double[] train_samples = {};

        byte[] audioTr = readAudioFileBytesFromAssets("train.wav");
        WAVUtils wavUtils_ = new WAVUtils(audioTr);

        // Normalize train
        double[] tr = WAVUtils.normalizePCM(wavUtils_.getAmplitudes());

        if(samples.length > tr.length) {
            try {
                // Repeat the ambience until it covers the whole input
                int count = samples.length/tr.length+1;
                int duration = tr.length;
                train_samples = new double[duration*count];
                int copied = 0;
                for(int c=0; c<count; c++) {
                    try {
                        System.arraycopy(tr, 0, train_samples, copied, duration);
                        copied += duration;
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            train_samples = tr;
        }

        double[] modulated = new double[samples.length];
        for(int i=0; i<samples.length; i++) {
            try {
                // The train clip is mixed at 5 percent, the lightest ambience level, before the
                // same 80 percent scaling.
                modulated[i] = samples[i] + 0.05*train_samples[i];
                modulated[i] = 0.8*modulated[i];
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return modulated;
    }

    private double[] waterModulationEffect(double[] samples, int sampleRate) {
        double[] water_samples = {};

        byte[] audioWater = readAudioFileBytesFromAssets("water.wav");
        WAVUtils wavUtils_ = new WAVUtils(audioWater);

        // Normalize water
        double[] water = WAVUtils.normalizePCM(wavUtils_.getAmplitudes());

        if(samples.length > water.length) {
            try {
                // Repeat the ambience until it covers the whole input
                int count = samples.length/water.length+1;
                int duration = water.length;
                water_samples = new double[duration*count];
                int copied = 0;
                for(int c=0; c<count; c++) {
                    try {
                        System.arraycopy(water, 0, water_samples, copied, duration);
                        copied += duration;
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            water_samples = water;
        }

        double[] modulated = new double[samples.length];
        for(int i=0; i<samples.length; i++) {
            try {
                // Water and Footsteps in water both mix their clip at 20 percent before the 80
                // percent scaling.
                modulated[i] = samples[i] + 0.2*water_samples[i];
                modulated[i] = 0.8*modulated[i];
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return modulated;
    }

    private double[] waterstepsModulationEffect(double[] samples, int sampleRate) {
        double[] waterSteps_samples = {};

        byte[] audioWs = readAudioFileBytesFromAssets("footsteps_in_water.wav");
        WAVUtils wavUtils_ = new WAVUtils(audioWs);

        // Normalize footsteps_in_water
        double[] ws = WAVUtils.normalizePCM(wavUtils_.getAmplitudes());

        if(samples.length > ws.length) {
            try {
                // Repeat the ambience until it covers the whole input
                int count = samples.length/ws.length+1;
                int duration = ws.length;
                waterSteps_samples = new double[duration*count];
                int copied = 0;
                for(int c=0; c<count; c++) {
                    try {
                        System.arraycopy(ws, 0, waterSteps_samples, copied, duration);
                        copied += duration;
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            waterSteps_samples = ws;
        }

        double[] modulated = new double[samples.length];
        for(int i=0; i<samples.length; i++) {
            try {
                // Voice 0.5 with footsteps 0.5 gives 0.6, then 0.48.
                modulated[i] = samples[i] + 0.2*waterSteps_samples[i];
                modulated[i] = 0.8*modulated[i];
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return modulated;
    }

    /* AUDIO VARIATION EFFECTS */
    private double[] tremoloEffect(double[] samples, int sampleRate) {
        // Multiplies the voice by a repeating triangle wave that runs between negative and
        // positive values, so the level rises and falls periodically.
        double[] changed = new double[samples.length];

        // Build the modulating signal (triangular wave)
        double[] modulator = new double[4000];

        // Sets the ramp range from -0.5 to just under +0.5.
        double m_volume = 0.5;
        int m_ramp_length = 2000;     // length of each ramp in samples

        // Build modulator wave
        double[] modulator_incr = new double[m_ramp_length];
        modulator_incr[0] = -m_volume;
        for(int i=1; i<modulator_incr.length; i++) {
            try {
                // Each step adds 2 * 0.5 / 2000 = 0.0005, so the ramp goes from -0.5 at index 0 to
                // -0.5 + 1999 * 0.0005 = 0.4995 at index 1999.
                modulator_incr[i] = modulator_incr[i-1] + 2*m_volume/m_ramp_length;
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        // Build decrementing amp (ineffecient)
        double[] modulator_decr = new double[m_ramp_length];

        for(int i=0; i<modulator_decr.length; i++) {
            try {
                // Mirrors the rising ramp, so the falling half starts at 0.4995 and ends at -0.5,
                // giving a continuous triangle.
                modulator_decr[i] = modulator_incr[modulator_decr.length-i-1];
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        // Combine the two waves
        System.arraycopy(modulator_incr, 0, modulator, 0, modulator_incr.length);
        // The modulator holds 4000 samples and is filled exactly by two 2000-sample ramps. Its
        // length must stay at twice m_ramp_length.
        System.arraycopy(modulator_decr, 0, modulator, modulator_incr.length, modulator.length - modulator_incr.length);

        // Span these pattern across the song frequency
        int count = samples.length/modulator.length+1;
        // Tiles the 4000-sample triangle with the same count = length/period + 1 rule as the
        // ambience loops, so the span always covers every input sample.
        int duration = modulator.length;
        double[] modulator_span = new double[duration*count];
        int copied = 0;
        for(int c=0; c<count; c++) {
            try {
                System.arraycopy(modulator, 0, modulator_span, copied, duration);
                copied += duration;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        for(int i=0; i<samples.length; i++) {
            // Modulate
            try {
                // The modulator crosses zero near indexes 1000 and 3000 of each cycle, so the
                // voice dips to silence every 2000 samples, which is 0.25 s at 8000 Hz. The 1.9
                // gain makes the peak 0.5 * 1.9 = 0.95, and the sign flips during the negative
                // half.
                changed[i] = samples[i]*modulator_span[i]*1.9;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return changed;
    }

    private double[] alienEffect(double[] samples, int sampleRate) {
        // The phase is taken in whole samples times 2*PI and later scaled by f/sampleRate, which
        // gives a sine at f Hz.
        double base_multiplier = 2*Math.PI;
        double f1 = 440;
        double f2 = 200;

        double[] changed = new double[samples.length];
        for(int i=0; i<samples.length; i++) {
            double phase = i*base_multiplier;
            try {
                // samples * sin(2*PI*f1*i/sampleRate) * sin(2*PI*f2*i/sampleRate)
                changed[i] = samples[i]*Math.sin(f1/sampleRate*phase)*Math.sin(phase*(f2/sampleRate));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return changed;
    }

    /**
     * Multiplies the voice by a single 440 Hz sine; at 8000 Hz one carrier cycle lasts about 18.2
     * samples.
     */
    private double[] ringmodEffect(double[] samples, int sampleRate) {
        double base_multiplier = 2*Math.PI;
        double f1 = 440;

        double[] changed = new double[samples.length];
        for(int i=0; i<samples.length; i++) {
            try {
                changed[i] = samples[i]*Math.sin(i*base_multiplier*(f1/sampleRate));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return changed;
    }

    private double[] wahWahEffect(double[] samples, int sampleRate) {
        double[] changed = new double[samples.length];

        // The sweep starts at 500 Hz and rises from there.
        int m_min_freq = 500;

        // Damping term of the filter: it is multiplied by the previous band value and subtracted,
        // and smaller values give a narrower, more resonant peak.
        double m_beta = 0.1;

        // Frequency step per sample and number of samples in each half of the sweep
        double freq_step = 1500.0/sampleRate;
        // At 8000 Hz, freq_step is 1500/8000 = 0.1875 and half_length is (int)(2500/0.1875) =
        // 13333, so one up-and-down sweep lasts 26666 samples, about 3.3 s.
        int half_length = (int) (2500.0/freq_step);

        double[] modulator = new double[half_length*2];

        // Build modulator wave
        double[] modulator_incr = new double[half_length];
        modulator_incr[0] = m_min_freq;
        for(int i=1; i<modulator_incr.length; i++) {
            try {
                // With 13333 steps of 0.1875 the rising half goes from 500 Hz to 500 + 13332 *
                // 0.1875 = 2999.75 Hz.
                modulator_incr[i] = modulator_incr[i-1] + freq_step;
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        // Build decrementing amp (ineffecient)
        double[] modulator_decr = new double[modulator_incr.length];

        for(int i=0; i<modulator_decr.length; i++) {
            try {
                modulator_decr[i] = modulator_incr[modulator_decr.length-i-1];
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        // Combine the two waves
        System.arraycopy(modulator_incr, 0, modulator, 0, modulator_incr.length);
        // Joins the mirrored falling half, so the centre frequency moves back down to 500 Hz
        // before the pattern repeats.
        System.arraycopy(modulator_decr, 0, modulator, modulator_incr.length, modulator.length - modulator_incr.length);

        // Span these pattern across the song frequency
        int count = samples.length/modulator.length+1;
        int duration = modulator.length;
        double[] modulator_span = new double[duration*count];
        int copied = 0;
        for(int c=0; c<count; c++) {
            try {
                System.arraycopy(modulator, 0, modulator_span, copied, duration);
                copied += duration;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        /* Process all samples with a state variable filter tuned by the sweep */
        double[] higherOrder = new double[samples.length];
        double[] lowerOrder = new double[samples.length];
        double[] output = new double[samples.length];

        // Do the first sample
        double coefficient = 2*Math.sin(modulator_span[0]*Math.PI/sampleRate);
        // The first sample has no previous state, so the filter equations run with their previous
        // values taken as zero.
        higherOrder[0] = samples[0];
        lowerOrder[0] = coefficient * higherOrder[0];
        output[0] = lowerOrder[0] * coefficient;

        for(int i=1; i<samples.length; i++) {
            try {
                // (x(n) - y(n-1) - Beta*v(n-1))
                higherOrder[i] = samples[i] - output[i-1] - m_beta*lowerOrder[i-1];
                // ((Coeff * u(n)) + v(n-1))
                lowerOrder[i] = coefficient * higherOrder[i] + lowerOrder[i-1];
                // ((Coeff * v(n)) + y(n-1))
                output[i] = lowerOrder[i] * coefficient + output[i-1];

                // The coefficient is recomputed after sample i is used, so sample i+1 is filtered
                // with the frequency at index i.
                coefficient = 2*Math.sin(modulator_span[i]*Math.PI/sampleRate);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        /* Normalize lowerOrder (v) back to 1.0 */
        double norm = lowerOrder[0];

        for(int i=0; i<lowerOrder.length; i++) {
            try {
                if(norm < lowerOrder[i]) {
                    norm = lowerOrder[i];
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        for(int i=0; i<changed.length; i++) {
            try {
                // The band-pass signal is returned, not the low-pass output, scaled so that its
                // largest value becomes 1.0.
                changed[i] = lowerOrder[i]/norm;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return changed;
    }

    private double[] vibratoEffect(double[] samples, int frequency, int sampleRate, double depth) {
        double[] changed = new double[samples.length];
        // Both bounds are computed from the same expression, so they are always equal and the
        // early return is not taken.
        int lo_freq = (int)Math.round(frequency*depth);
        int hi_freq = (int)Math.round(frequency*depth);

        if(hi_freq > lo_freq)
            return changed;

        try {
            double l_temp;
            double ratio;
            // Integer division: a 5 Hz rate at 8000 Hz gives 1600 samples per cycle.
            int samplesPerLFCycle = sampleRate/frequency;
            // Sizes a buffer for the delay range: with lo and hi both 10 this is 10 + 2 + 20 = 32
            // entries.
            int bufferLength = lo_freq + 2 + hi_freq*2;
            int[] delayModulationBuffer = new int[bufferLength];

            int base = lo_freq + 1;
            int amp = hi_freq;

            // Any failure stops processing; the samples done so far are kept
            for(int i=0; i<samples.length; i++) {
                //calc the length for each sine wave dip
                l_temp = base + amp*Math.sin(samplesPerLFCycle*2*Math.PI*i);

                //fractional part
                ratio = l_temp - (int)Math.floor(l_temp);

                //use linear interpolation to modify original sample
                changed[i] = samples[i-samplesPerLFCycle-1]*ratio +
                        samples[i-samplesPerLFCycle]*(1-ratio);
            }
        } catch(Exception e) { e.printStackTrace(); }

        return changed;
    }

    private double[] flangerEffect(double[] samples, int sampleRate) {
        // changed = ax(n) + bx(n-D)
        double a = 0.7;
        double b = 0.7;

        double[] changed = new double[samples.length];
        double[] lfo = new double[samples.length];

        // Advancing the phase by 1/sampleRate per sample gives a 1 Hz sine, one full cycle every
        // sampleRate samples.
        double multiplier = 1.0/sampleRate;

        for(int i=0; i<lfo.length; i++) {
            try {
                lfo[i] = Math.sin(i * (2*Math.PI) * multiplier);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // At 8000 Hz the maximum delay is round(400.0) = 400 samples, 50 ms.
        int delay = (int) Math.round(sampleRate * 0.05);

        // The first (delay) samples are copied unchanged
        for(int i=0; i<delay; i++) {
            try {
                changed[i] = samples[i];
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // For the remaining samples, include the values delayed for the respective value of the LFO
        for(int i=delay; i<samples.length; i++) {
            // The offset ceil(delay * |lfo|) lies between 0 and delay, and i >= delay, so the
            // index never goes below zero. At i = 1000, lfo = sin(PI/4), about 0.7071, so the
            // offset is 283 and samples[717] is mixed in. Because the absolute value is used, the
            // delay sweeps from 0 to 400 and back twice per second.
            changed[i] = samples[i]*a + samples[i - (int) Math.ceil(delay * Math.abs(lfo[i]))]*b;
        }

        return changed;
    }

    private double[] slowIncreaseEffect(double[] samples) {
        double[] changed = new double[samples.length];

        double linear_gain_start = .1;

        double linear_gain_end = .9;

        // Only the size of the end value is used, as the total rise spread over the samples. An
        // empty array gives a step of Infinity, but the loop then never runs.
        double linear_gain_delta = Math.abs(linear_gain_end)/samples.length;

        for(int i=0; i<samples.length; i++) {
            try {
                // The gain rises from 0.1 by 0.9/n per sample. The last sample gets 0.1 + 0.9 *
                // (n-1)/n, just under 1.0.
                changed[i] = samples[i]*linear_gain_start;
                linear_gain_start += linear_gain_delta;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return changed;
    }

    private double[] slowFadingEffect(double[] samples) {
        double[] changed = new double[samples.length];

        double linear_gain_start = 1;

        double linear_gain_end = -.9;

        // The gain falls by 0.9/n per sample. With n = 10 the last sample gets 1 - 0.9 * 9/10 =
        // 0.19.
        double linear_gain_delta = Math.abs(linear_gain_end)/samples.length;

        for(int i=0; i<samples.length; i++) {
            try {
                changed[i] = samples[i]*linear_gain_start;
                linear_gain_start -= linear_gain_delta;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return changed;
    }

    private double[] reverseEffect(double[] samples) {
        double[] reversed = new double[samples.length];

        for(int i=0; i<samples.length; i++) {
            try {
                // Mirrors the index: with length 5, output 0 takes input 4 and output 4 takes
                // input 0.
                reversed[i] = samples[samples.length - 1 - i];
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return reversed;
    }

    private double[] echoEffectFraming(double[] samples, int echoes, int sampleRate, int delayMilliseconds) {
        // The rate is divided by 1000 before multiplying, so it is truncated to whole samples per
        // millisecond: 8000 gives 8 * 400 = 3200, and 44100 gives 44 * 400 = 17600.
        int delaySamples = (sampleRate/1000) * delayMilliseconds;
        // Only whole frames are processed. With 10000 samples and 3200-sample frames there are 3
        // frames, and the last 400 input samples are never read.
        int frames = samples.length/delaySamples;
        // Sized so the echo tail of the last frame still fits: frame f writes from f*delaySamples
        // up to f*delaySamples + delaySamples*echoes.
        double[] echoed = new double[samples.length * echoes];
        int index = 0;

        for(int f=0; f<frames; f++) {
            try {
                double[] frame = new double[delaySamples];
                System.arraycopy(samples, index, frame, 0, delaySamples);

                // Apply the echo effect on this chunk
                double[] echoedFrame = echoEffect(frame, echoes);

                // Mix or copy the resultant echoed samples to either copy the sample or mix it to the input wav
                if(index != 0) {
                    // Mix
                    for(int s=0; s<echoedFrame.length; s++) {
                        try {
                            // Averages the new echo with what earlier frames left in this region,
                            // so each older contribution is halved every time a later frame is
                            // mixed over it.
                            echoed[index + s] = (echoedFrame[s] + echoed[index + s])/2;
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    // Copy
                    try {
                        // Only the first frame takes this branch; index is 0 there, so
                        // index*echoes is also 0 and the copy starts at the beginning of the
                        // output.
                        System.arraycopy(echoedFrame, 0, echoed, index*echoes, echoedFrame.length);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                // Bump up the start
                index += delaySamples;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return echoed;
    }

    private double[] echoEffect(double[] samples, int echoes) {
        double fadeCoeff = 0.8;

        // Block e of the result holds the whole input at gain 0.8^e, placed one after another
        // without overlap.
        double[] echoed = new double[samples.length * echoes];

        double gain = 1;

        for(int e=0; e<echoes; e++) {
            for(int i=0; i<samples.length; i++) {
                try {
                    int index = e*samples.length + i;
                    try {
                        echoed[index] = samples[i]*gain;
                    } catch(Exception ee) {
                        ee.printStackTrace();
                    }
                } catch(Exception ee) {
                    ee.printStackTrace();
                }
            }

            // Reduce the gain
            gain *= fadeCoeff;
        }

        return echoed;
    }

    /* UTILITIES */
    private void saveOutputFile(String outputFile, double[] samples, int sampleRate, int bitsPerSample, int channels) {
        try {
            // The frame count equals the sample count because the file has one channel.
            WAVFile wFile = WAVFile.newWavFile(new File(outputFile), channels, samples.length, bitsPerSample, sampleRate);
            wFile.writeFrames(samples, samples.length);
            // The file must be closed after the frames are written.
            wFile.close();
        } catch(IOException e) {
            // Only IOException and WAVFileException are caught here; any other exception passes to
            // the constructor's outer handler.
            e.printStackTrace();
        } catch(WAVFileException e) {
            e.printStackTrace();
        }
    }

    private String getOutputFilePath() {
        // The folder sits at the root of external storage, and the same output.wav path is used by
        // every instance.
        File directory = new File(Environment.getExternalStorageDirectory().getPath(), "VoiceChangerBlack");

        if(!directory.exists()) {
            try {
                // The result of mkdirs is not checked, so a folder that cannot be created only
                // shows up later when the file is written.
                directory.mkdirs();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return directory.getAbsolutePath() + "/output.wav";
    }

    public String getOutputFile() {
        // Returns the path even when processing ended early, so a file at this path may be missing
        // or left over from an earlier run.
        return outputFile;
    }

    private byte[] readAudioFileBytesFromAssets(String name) {
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] audioBytes = null;
        try {
            // Opens the named file from the app assets; if the open fails, the catch below makes
            // the method return null.
            inputStream = context.getAssets().open(name);
            byteArrayOutputStream = new ByteArrayOutputStream();

            int bufferSize = 4096;

            byte[] buffer = new byte[bufferSize];
            int bytesRead;

            // A failed read is reported and reading is attempted again
            while (true) {
                try {
                    // read returns -1 at end of stream; the inner loop also stops on a zero-byte
                    // read, and the break then leaves the retry loop.
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                    }
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Collects all chunks read so far into one array holding the whole asset.
            audioBytes = byteArrayOutputStream.toByteArray();
        } catch (Throwable t) {
            // The asset could not be read; null is returned
        } finally {
            // Only the input stream is closed; closing a ByteArrayOutputStream has no effect, so
            // it is left as it is.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                // Closing failures are ignored
            }
        }
        // Returns null when the asset could not be opened or read.
        return audioBytes;
    }
}
