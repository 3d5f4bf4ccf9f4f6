/*
 * Maps a failed account request's status code and error string to a UI text, checking unreachable,
 * then rate limiting, then an expired challenge, else a generic failure.
 */
package dev.ralnenex.app;

final class AccountFailureText {
    private AccountFailureText() {
    }

    static String of(int code, String error) {
        // A code of 0 counts as unreachable, so 0 or 503 wins even when error is rate_limited.
        if (code == 0 || code >= 500) {
            return UiText.text("license_unreachable");
        }
        if (code == 429 || "rate_limited".equals(error)) {
            return UiText.text("license_rate_limited");
        }
        if ("invalid_challenge".equals(error) || "challenge_missing".equals(error)) {
            return UiText.text("account_expired");
        }
        return UiText.text("account_failed");
    }
}
