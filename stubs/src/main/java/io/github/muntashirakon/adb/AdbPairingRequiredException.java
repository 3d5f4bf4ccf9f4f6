package io.github.muntashirakon.adb;

import java.io.IOException;

/** Replacement for libadb-android (not the real library): the device refused this identity over TLS (key not paired). */
public class AdbPairingRequiredException extends IOException {
    public AdbPairingRequiredException(String message, Throwable cause) { super(message, cause); }
}
