package io.github.muntashirakon.adb;

import java.io.IOException;

/** Replacement for libadb-android (not the real library): the device asked for the non-TLS AUTH handshake, which this client doesn't do. */
public class AdbAuthenticationFailedException extends IOException {
    public AdbAuthenticationFailedException(String message) { super(message); }
}
