/*
 * Checked exception that carries a message, a cause or both, each passed unchanged to Exception's
 * constructors.
 */
package com.valvalio.voicechanger.audioeffects.jd8.audio;

public class WAVFileException extends Exception {

    public WAVFileException(String s) {
        super(s);
    }

    public WAVFileException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public WAVFileException(Throwable throwable) {
        super(throwable);
    }
}
