/*
 * Holds the email, request ID and challenge of an account send-and-verify flow, storing null
 * inputs as empty strings. beginSend picks the email and request ID for the next send,
 * commitSendSuccess stores them with the returned challenge, and applyPending restores a saved
 * state. A non-empty challenge marks a pending step that beginSend leaves untouched.
 */
package dev.ralnenex.app;

import java.util.function.Supplier;

final class AccountFlowState {
    String email = "";
    String requestID = "";
    String challenge = "";

    boolean hasChallenge() {
        return !challenge.isEmpty();
    }

    boolean applyPending(String email, String requestID, String challenge) {
        this.email = nonNull(email);
        this.requestID = nonNull(requestID);
        this.challenge = nonNull(challenge);
        return hasChallenge();
    }

    SendRequest beginSend(String input, boolean resend, Supplier<String> newRequestID) {
        String nextEmail = nonNull(input).trim();
        if (nextEmail.isEmpty()) {
            nextEmail = email;
        }
        boolean sameEmail = nextEmail.equals(email);
        String nextRequestID;
        // A fresh ID is drawn on resend, on a changed email, or when none is stored; for example,
        // sending again to the same email without resend reuses the stored ID.
        if (resend || !sameEmail || requestID.isEmpty()) {
            nextRequestID = newRequestID.get();
        } else {
            nextRequestID = requestID;
        }
        // While a challenge is pending, the stored state is only replaced on a successful send.
        if (!hasChallenge()) {
            email = nextEmail;
            requestID = nextRequestID;
        }
        return new SendRequest(nextEmail, nextRequestID);
    }

    void commitSendSuccess(SendRequest request, String challenge) {
        email = nonNull(request.email);
        requestID = nonNull(request.requestID);
        this.challenge = nonNull(challenge);
    }

    /**
     * Reuses the stored ID, creating and keeping one only when it is empty.
     */
    String ensureVerifyRequestID(Supplier<String> newRequestID) {
        if (requestID.isEmpty()) {
            requestID = newRequestID.get();
        }
        return requestID;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    static final class SendRequest {
        final String email;
        final String requestID;

        SendRequest(String email, String requestID) {
            this.email = email;
            this.requestID = requestID;
        }
    }
}
