package dev.ralnenex.app;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.Test;

/** The rules the account screen rests on: which failure text a refusal gets, and when a request id is reused. */
public class AccountRulesTest {
    @Test public void failureTextByStatusAndReason() {
        assertEquals(UiText.text("license_unreachable"), AccountFailureText.of(0, ""));
        assertEquals(UiText.text("license_unreachable"), AccountFailureText.of(503, "rate_limited"));
        assertEquals(UiText.text("license_rate_limited"), AccountFailureText.of(429, ""));
        assertEquals(UiText.text("license_rate_limited"), AccountFailureText.of(400, "rate_limited"));
        assertEquals(UiText.text("account_expired"), AccountFailureText.of(400, "invalid_challenge"));
        assertEquals(UiText.text("account_expired"), AccountFailureText.of(410, "challenge_missing"));
    }

    /** A retry of the same email (or the core's pending one) keeps its request id; another email gets a new one. */
    @Test public void requestIdKeptForTheSameEmail() {
        AtomicInteger drawn = new AtomicInteger();
        Supplier<String> next = () -> "new" + drawn.incrementAndGet();
        AccountFlowState flow = new AccountFlowState();
        AccountFlowState.SendRequest first = flow.beginSend("a@example.com", false, next);
        assertEquals("new1", first.requestID);
        assertEquals("new1", flow.beginSend(" a@example.com ", false, next).requestID);
        AccountFlowState.SendRequest blank = flow.beginSend("  ", false, next);
        assertEquals("a@example.com", blank.email);
        assertEquals("new1", blank.requestID);
        assertEquals("new2", flow.beginSend("b@example.com", false, next).requestID);
        assertEquals("b@example.com", flow.email);
        flow.applyPending("c@example.com", "core7", "");
        assertEquals("core7", flow.beginSend("c@example.com", false, next).requestID);
        assertEquals(2, drawn.get());
    }
}
