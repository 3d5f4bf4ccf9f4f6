/*
 * Maps a workspace's numeric state flags and a pending notice to one status line, ranks network
 * diagnostic warnings, and holds the layout, colour and motion constants and sizing helpers for
 * device cards. text() picks its result in a fixed order: a pending notice first, then the
 * highest-priority state code from key(), then caller-supplied text for that code, then a
 * localized string. networkDiagnosticWarning() orders warnings by a fixed priority list, skips
 * dismissed codes, and picks the first warning that has copy to show. cardName() fits a device
 * name into a card by trying a ladder of text scales, then a two-line split, then clipping with an
 * ellipsis. Every member is static, so no state is shared between calls.
 */
package dev.ralnenex.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Compact workspace status routing. key() checks the states in a fixed priority
 * order and returns the first one that is set.
 */
final class WorkspaceStatus {
    /**
     * Codes that text() may turn into a localized "status_" + code string; codes from key() that
     * are not listed here yield text only through the caller's dynamicByCode map.
     */
    static final Set<String> COPY = new HashSet<>(Arrays.asList(
            "reconnecting",
            "reopen",
            "view_retry",
            "operation_failed",
            "saving",
            "dragging",
            "blocked",
            "paused",
            "license_blocked",
            "mouse_unavailable",
            "network_changed",
            "lan_isolated",
            "only_device"));

    /**
     * Missing entries count as 0.0, so an empty map returns "". Only unavailable_ms is a duration,
     * and it outranks every flag: {unavailable_ms: 3000, saving: 1} gives "reconnecting", while
     * {unavailable_ms: 2000, saving: 1} gives "saving". Each other flag counts as set at 1.0 or
     * more.
     */
    static String key(Map<String, Double> s) {
        double unavailable = s.getOrDefault("unavailable_ms", 0.0);
        if (unavailable >= 2500) return "reconnecting";
        if (s.getOrDefault("view_failed", 0.0) >= 1) return "view_retry";
        if (s.getOrDefault("operation_failed", 0.0) >= 1) return "operation_failed";
        if (s.getOrDefault("saving", 0.0) >= 1) return "saving";
        if (s.getOrDefault("dragging", 0.0) >= 1) return "dragging";
        if (s.getOrDefault("sharing_blocked", 0.0) >= 1) return "blocked";
        if (s.getOrDefault("controlling", 0.0) >= 1) return "control";
        if (s.getOrDefault("controlled", 0.0) >= 1) return "controlled";
        if (s.getOrDefault("paused", 0.0) >= 1) return "paused";
        if (s.getOrDefault("license_blocked", 0.0) >= 1) return "license_blocked";
        if (s.getOrDefault("mouse_unavailable", 0.0) >= 1) return "mouse_unavailable";
        if (s.getOrDefault("local_network_changed", 0.0) >= 1) return "network_changed";
        if (s.getOrDefault("new_device", 0.0) >= 1) return "new_device";
        if (s.getOrDefault("away", 0.0) >= 1) return "away";
        if (s.getOrDefault("lan_isolated", 0.0) >= 1) return "lan_isolated";
        if (s.getOrDefault("first_crossing", 0.0) >= 1) return "first_crossing";
        if (s.getOrDefault("only_device", 0.0) >= 1) return "only_device";
        return "";
    }

    /**
     * Passes a notice through only when it equals the localized text of one of the listed keys.
     * Empty input stays empty, and any other non-empty text is replaced by the generic
     * operation-failed text. v must be non-null, because it is dereferenced when nothing matches.
     */
    static String notice(String v) {
        for (String key : new String[]{
                "layout_changed", "layout_not_saved", "drag_cancelled",
                "window_changed", "uncertain", "status_operation_failed",
                "permission_prompt", "mouse_speed_save_failed"}) {
            if (UiText.text(key).equals(v)) return v;
        }
        return v.isEmpty() ? "" : UiText.text("status_operation_failed");
    }

    static String text(Map<String, Double> s) { return text(s, "", Collections.emptyMap()); }

    static String text(Map<String, Double> s, String notice) {
        return text(s, notice, Collections.emptyMap());
    }

    /**
     * The notice wins over every state flag. For example, {saving: 1} with an empty notice and no
     * dynamic entry gives key "saving", which is in COPY, so the result is
     * UiText.text("status_saving"). An empty string in dynamicByCode falls through to that COPY
     * lookup rather than blanking the line.
     */
    static String text(Map<String, Double> s, String notice,
            Map<String, String> dynamicByCode) {
        String stableNotice = notice(notice);
        String k = key(s);
        if (!stableNotice.isEmpty()) return stableNotice;
        if (k.isEmpty()) return "";
        String dynamic = dynamicByCode.get(k);
        if (dynamic != null && !dynamic.isEmpty()) return dynamic;
        return COPY.contains(k) ? UiText.text("status_" + k) : "";
    }

    static final float GAP = 16.0f;
    /**
     * Derived from GAP = 16: GAP_MIN 6, PAD_X 12, PAD_TOP 10, PAD_BOTTOM 9, RADIUS 5, PAD_MIN 4.
     */
    static final float GAP_MIN = GAP * 0.375f;
    /**
     * cardGap and cardInset use the literal 0.09 rather than this field, so a change here must be
     * made there as well.
     */
    static final float GAP_RATIO = 0.09f;
    static final float PAD_X = GAP * 0.75f;
    static final float PAD_TOP = GAP * 0.625f;
    static final float PAD_BOTTOM = GAP * 0.5625f;
    static final float RADIUS = PAD_X * 5.0f / 12.0f;
    static final float PAD_MIN = GAP * 0.25f;
    /**
     * cardPad uses the literal 0.12 rather than this field.
     */
    static final float PAD_RATIO = 0.12f;
    static final float INTERNAL_GAP_MIN = 3.0f;
    static final float INTERNAL_GAP_MIN_MOBILE = 2.0f;
    static final float INTERNAL_GAP_RATIO = 0.25f;
    static final float RADIUS_RATIO = 0.14f;
    static final float RADIUS_PHONE = 11.0f;
    static final float RADIUS_TABLET = 7.0f;
    static final float LOCKED_LINE = 1.5f;
    static final float[] LOCKED_DASH = {6.0f, 5.0f};
    // 水印尺寸比例与偏移。
    static final float WATERMARK_SPAN = 0.78f;
    static final float WATERMARK_DX = 0.08f;
    static final float WATERMARK_DY = 0.12f;
    static final int CANVAS_LIGHT = 0xffe5ece0;
    static final int CANVAS_DARK = 0xff121711;
    static final int CARD_LIGHT = 0xfffcfdfa;
    static final int CARD_DARK = 0xff1f271e;
    static final int INK_LIGHT = 0xff1d291b;
    static final int INK_DARK = 0xffe3eade;
    static final int MUTED_LIGHT = 0xff5e6b5a;
    static final int MUTED_DARK = 0xff93a08e;
    static final float STROKE_LIGHT = 0.085f;
    static final float STROKE_DARK = 0.095f;
    static final float HAIR_LIGHT = 0.13f;
    static final float HAIR_DARK = 0.11f;
    static final float NAME_SIZE = 13.0f;
    static final float CELL_COUNT_SIZE = 40.0f;
    static final float UNIT_SIZE = 11.0f;
    static final float CAPTION_SIZE = 11.5f;
    static final float LATENCY_SIZE = 20.0f;
    static final float HINT_SIZE = 12.5f;
    static final float LOG_LINE_SIZE = 12.0f;
    static final float LOG_TIME_SIZE = 11.0f;
    static final float CELLS_HEIGHT = 92.0f;
    static final float CELLS_MARGIN_X = 36.0f;
    static final float CELL_PAD_X = 18.0f;
    static final float CELL_PAD_TOP = 14.0f;
    static final float CELL_LABEL_SIZE = 12.0f;
    static final float CELL_TEXT_SIZE = 14.0f;
    static final float CELL_MIDDLE_WEIGHT = 5.0f / 4.0f;
    static final float CELL_UNIT_SIZE = 14.0f;
    static final float CELL_NAME_SIZE = NAME_SIZE * 2.0f;
    static final float SOLO_TITLE_SIZE = 16.0f;
    static final float SOLO_BODY_SIZE = 13.0f;
    static final float CELL_NAME_MIN = 16.0f;
    static final float CELL_LABEL_MIN = 10.0f;
    static final float LOG_MAX_LINES = 3.0f;
    // 名称字号阶梯，从大到小依次尝试。
    static final float CARD_NAME_SCALES[] = {1.0f, 0.92f, 0.85f};
    /**
     * With PAD_BOTTOM = 9, the shadow blur is 6 and the Y offset 2. With GAP = 16, SEAM_WIDTH
     * below is 8, SEAM_INSET 10 and CANVAS_MARGIN_DP 72.
     */
    static final float SHADOW_BLUR = PAD_BOTTOM * 2.0f / 3.0f;
    static final float SHADOW_Y = SHADOW_BLUR / 3.0f;
    static final float SHADOW_LIGHT = 0.11f;
    static final float SHADOW_DARK = 0.32f;
    static final float WATERMARK_LIGHT = 0.068f;
    static final float WATERMARK_DARK = 0.072f;
    static final float SEAM_WIDTH = GAP / 2.0f;
    static final float SEAM_INSET = SEAM_WIDTH * 1.25f;
    static final long NOTICE_MS = 4000;
    static final double CANVAS_INSET = 0.05;
    static final double CANVAS_MARGIN_DP = GAP * 4.5;
    static final float MOTION_GRID_DOT_STEP = 20.0f;
    static final float INNER_LIGHT = 0.82f;
    static final float INNER_DARK = 0.055f;
    static final float GRID_DOT_LIGHT = 0.14f;
    static final float GRID_DOT_DARK = 0.13f;
    static final float ACTIVE_STROKE_LIGHT = 0.22f;
    static final float ACTIVE_STROKE_DARK = ACTIVE_STROKE_LIGHT;
    // 拖拽浮层抬起 1.8%。
    static final float MOTION_DRAG_LIFT_SCALE = 1.018f;
    static final float MOTION_FAST_MS = 150.0f;
    static final float MOTION_BASE_MS = 220.0f;
    static final float MOTION_SETTLE_MS = 280.0f;
    static final float MOTION_PULSE_MS = 560.0f;
    static final float MOTION_BREATH_MS = 820.0f;
    static final float MOTION_EDGE_HALO_MS = MOTION_BASE_MS;
    static final float MOTION_EDGE_HALO_COOLDOWN_MS = 250.0f;
    static final float ACTIVE_GROUP_STROKE_LIGHT = 0.42f;
    static final float ACTIVE_GROUP_STROKE_DARK = 0.5f;
    static final float ACTIVE_INNER_LIGHT = 0.18f;
    static final float ACTIVE_INNER_DARK = 0.14f;
    static final float ACTIVE_SIBLING_TINT_LIGHT = 0.17f;
    static final float ACTIVE_SIBLING_TINT_DARK = 0.2f;
    static final float ACTIVE_SUBTITLE_OPACITY = 0.94f;
    static final float HINT_BAND = 96.0f;
    static final int GREEN_LIGHT = 0xff3f7a3a;
    static final int GREEN_DEEP_LIGHT = 0xff32642e;
    static final int GREEN_DARK = 0xff3b7435;
    static final int GREEN_DEEP_DARK = 0xff3e7437;
    static final int ON_GREEN_LIGHT = 0xfff5faf2;
    static final int ON_GREEN_DARK = 0xfff4faf1;
    static final int LINK_LIGHT = 0xff32642e;
    static final int LINK_DARK = 0xff6bb861;
    static final int SURFACE_INSET_LIGHT = 0xffeff4eb;
    static final int SURFACE_INSET_DARK = 0xff161c15;
    static final int WARNING_LIGHT = 0xffb4382a;
    static final int WARNING_DARK = 0xffee8d7e;
    static final int SEAM_LIGHT = 0xffc3d6bb;
    static final int SEAM_DARK = 0xff2d3a2b;
    static final float MAX_SHORT_SIDE = 340.0f;
    static final float TREND_WIDTH = 30.0f;
    static final float TREND_HEIGHT = 10.0f;
    static final float TREND_LINE = 1.25f;
    static final float PRIMARY_BAR_WIDTH = 18.0f;
    static final float PRIMARY_BAR_HEIGHT = 2.5f;

    /**
     * Codes listed here are ranked first, in this order, by networkDiagnosticWarning. Other
     * warning codes follow in the order they first appear.
     */
    static final String NETWORK_DIAGNOSTIC_PRIORITY[] = {
            "lan_vpn_hijack_blocked",
            "lan_udp_port_drift",
            "wifi_24ghz_high_jitter",
            "background_scan_interference"
    };

    /**
     * Null constructor arguments become empty strings, so readers of these fields never see null.
     */
    static final class NetworkDiagnosticEntry {
        final String code;
        final String severity;
        final String title;
        final String suggestion;

        NetworkDiagnosticEntry(String code, String severity, String title,
                String suggestion) {
            this.code = code == null ? "" : code;
            this.severity = severity == null ? "" : severity;
            this.title = title == null ? "" : title;
            this.suggestion = suggestion == null ? "" : suggestion;
        }
    }

    /**
     * activeCodes lists every distinct warning code in rank order, including dismissed ones. code
     * is empty when nothing was chosen, which hasWarning reports.
     */
    static final class NetworkDiagnosticSelection {
        final String code;
        final String title;
        final String suggestion;
        final List<String> activeCodes;

        NetworkDiagnosticSelection(String code, String title, String suggestion,
                List<String> activeCodes) {
            this.code = code;
            this.title = title;
            this.suggestion = suggestion;
            this.activeCodes = activeCodes;
        }

        boolean hasWarning() {
            return code != null && !code.isEmpty();
        }
    }

    /**
     * Returns a pair of localized-text keys, title first and suggestion second, or null for
     * unknown codes. A null code is treated as empty and so returns null.
     */
    static String[] networkDiagnosticCopyKeys(String code) {
        switch (code == null ? "" : code) {
            case "wifi_24ghz_band":
                return new String[] {
                        "net_diag_wifi_band_title",
                        "net_diag_wifi_band_suggestion"
                };
            case "wifi_24ghz_high_jitter":
                return new String[] {
                        "net_diag_wifi_slow_title",
                        "net_diag_wifi_slow_suggestion"
                };
            case "lan_vpn_hijack_blocked":
                return new String[] {
                        "net_diag_vpn_blocked_title",
                        "net_diag_vpn_blocked_suggestion"
                };
            case "lan_udp_port_drift":
                return new String[] {
                        "net_diag_port_drift_title",
                        "net_diag_port_drift_suggestion"
                };
            case "background_scan_interference":
                return new String[] {
                        "net_diag_bg_scan_title",
                        "net_diag_bg_scan_suggestion"
                };
            case "lan_vpn_hijack_bypassed":
                return new String[] {
                        "net_diag_vpn_bypassed_title",
                        "net_diag_vpn_bypassed_suggestion"
                };
            default:
                return null;
        }
    }

    /**
     * Uses the JVM default locale for the localized copy.
     */
    static NetworkDiagnosticSelection networkDiagnosticWarning(
            List<NetworkDiagnosticEntry> entries, Set<String> dismissedCodes) {
        return networkDiagnosticWarning(entries, dismissedCodes, Locale.getDefault());
    }

    static NetworkDiagnosticSelection networkDiagnosticWarning(
            List<NetworkDiagnosticEntry> entries, Set<String> dismissedCodes, Locale locale) {
        // LinkedHashMap keeps first-seen order for codes not in the priority list. Only entries
        // whose severity is exactly "warning" and whose code is non-empty are kept, and for a
        // repeated code only the first entry is kept.
        Map<String, NetworkDiagnosticEntry> warnings = new LinkedHashMap<>();
        if (entries != null) {
            for (NetworkDiagnosticEntry entry : entries) {
                if (entry == null || !"warning".equals(entry.severity) || entry.code.isEmpty()) {
                    continue;
                }
                if (!warnings.containsKey(entry.code)) {
                    warnings.put(entry.code, entry);
                }
            }
        }
        if (warnings.isEmpty()) {
            return new NetworkDiagnosticSelection("", "", "", Collections.emptyList());
        }
        List<String> activeCodes = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Example: warnings for background_scan_interference, custom_x and lan_udp_port_drift, in
        // that input order, rank as lan_udp_port_drift, background_scan_interference, custom_x. If
        // lan_udp_port_drift is dismissed, background_scan_interference is returned.
        for (String code : NETWORK_DIAGNOSTIC_PRIORITY) {
            if (warnings.containsKey(code) && seen.add(code)) {
                activeCodes.add(code);
            }
        }
        for (String code : warnings.keySet()) {
            if (seen.add(code)) {
                activeCodes.add(code);
            }
        }
        for (String code : activeCodes) {
            if (dismissedCodes != null && dismissedCodes.contains(code)) {
                continue;
            }
            NetworkDiagnosticEntry entry = warnings.get(code);
            String[] copyKeys = networkDiagnosticCopyKeys(code);
            // Known codes use localized copy and ignore the entry's own text. Unknown codes fall
            // back to the entry's title and suggestion, and are skipped when both are empty.
            String title = copyKeys != null ? UiText.text(copyKeys[0], locale) : entry.title;
            String suggestion = copyKeys != null
                    ? UiText.text(copyKeys[1], locale)
                    : entry.suggestion;
            if (title.isEmpty() && suggestion.isEmpty()) {
                continue;
            }
            return new NetworkDiagnosticSelection(code, title, suggestion, activeCodes);
        }
        // Every ranked code was dismissed or had no copy, so no code is chosen, but the ranked
        // list is still reported.
        return new NetworkDiagnosticSelection("", "", "", activeCodes);
    }

    /**
     * Returns 2 when identity and colour rows both fit, 1 for identity only, and 0 for neither.
     * Width must reach minWidth in both cases. Example: w 120, minWidth 100, h 50, identity 30,
     * colours 40 gives 50 < 70 but 50 ≥ 30, so 1.
     */
    static int cardContent(double w, double h, double identityHeight,
            double coloursHeight, double minWidth) {
        if (w >= minWidth && h >= coloursHeight + identityHeight) return 2;
        if (w >= minWidth && h >= identityHeight) return 1;
        return 0;
    }

    /**
     * Both bounds are inclusive: a 72×64 card qualifies, a 71×64 one does not.
     */
    static boolean cardCorners(double w, double h) {
        return w >= 72.0 && h >= 64.0;
    }

    /**
     * Scales the card artwork so its longer side equals 78% of the shorter view side, and returns
     * {width, height, x, y}. Example: w 200, h 100, card 40×20 gives span 78 and scale 1.95, so
     * 78×39, with x = 8 + 200 − 39 = 169 and y = 12 + 100 − 39 = 73.
     */
    static float[] cardWatermark(
            double w, double h, double cardWidth, double cardHeight) {
        double span = Math.min(w, h) * 0.78;
        double scale = span / Math.max(cardWidth, cardHeight);
        return new float[] {
                (float) (cardWidth * scale),
                (float) (cardHeight * scale),
                (float) (Math.min(w, h) * 0.08 + w - span / 2),
                (float) (Math.min(w, h) * 0.12 + h - span / 2)
        };
    }

    // 字号按 extent/basis 比例缩放（basis 至少为 1），不低于 min，且不超过 size。
    static float cellFitSize(double size, double min, double extent, double basis) {
        // Example: size 14, min 10, basis 100 with extent 80 gives 11.2; extent 50 gives 7, raised
        // to 10; extent 200 gives 28, lowered to 14.
        double base = Math.max(1, basis);
        return (float) Math.min(size, Math.max(min, extent * size / base));
    }

    /**
     * The four known shapes pass through unchanged, "handheld" maps to "tablet", and null or any
     * other value maps to "laptop".
     */
    static String cardShape(String value) {
        String v = value == null ? "" : value;
        switch (v) {
            case "phone":
            case "tablet":
            case "laptop":
            case "desktop":
                return value;
            case "handheld":
                return "tablet";
            default:
                return "laptop";
        }
    }

    static float cardRadius(String kind, double w, double h) {
        String shape = cardShape(kind);
        // 0.14 equals RADIUS_RATIO. The radius is capped at 14% of the short side.
        double preset = "phone".equals(shape)
                ? RADIUS_PHONE
                : ("tablet".equals(shape) ? RADIUS_TABLET : RADIUS);
        // Example: a 60×120 phone card gives min(11, 8.4) = 8.4, and any desktop card at least 36
        // wide and high gets RADIUS, which is 5.
        return (float) Math.min(preset, Math.min(w, h) * 0.14);
    }

    static float cardGap(double scaledUnit) {
        // Clamps 9% of the unit into [6, 16]: unit 100 gives 9, 50 gives 6, 200 gives 16.
        return (float) Math.min(GAP, Math.max(GAP_MIN, scaledUnit * 0.09));
    }

    static float cardInternalGap(double cellWidth, boolean mobile) {
        double floor = mobile ? INTERNAL_GAP_MIN_MOBILE : INTERNAL_GAP_MIN;
        // Rounds a quarter of the cell width half up, with a floor of 2 on mobile and 3 otherwise.
        // Example: width 10 gives floor(3.0) = 3; mobile width 6 gives 2.
        return (float) Math.max(floor, Math.floor(cellWidth * INTERNAL_GAP_RATIO + 0.5));
    }

    static float cardInset(double scaledUnit, double gapUnit) {
        // Half of the smaller of scaledUnit and the cardGap value for gapUnit. Example: scaledUnit
        // 8 and gapUnit 100 give min(8, 9) / 2 = 4.
        return (float) (Math.min(scaledUnit, Math.min(GAP, Math.max(GAP_MIN, gapUnit * 0.09))) / 2.0);
    }

    static float cardPad(double scaledUnit, double preferredPad) {
        // preferredPad is an upper bound that is not floored, so a preferred pad below 4 is
        // returned as is. Example: unit 50 with preferred 12 gives 6.
        return (float) Math.min(preferredPad, Math.max(PAD_MIN, scaledUnit * 0.12));
    }

    /**
     * Returns {x, y, width, height} of a bar centred on the seam line at left (vertical) or top
     * (horizontal), or null when too short. Square areas take the horizontal branch. Example:
     * width 8, height 100, inset 10 gives w 5 and edge 6.25, so {left − 2.5, top + 6.25, 5, 87.5}.
     */
    static float[] seamBar(float left, float top, float width, float height, float inset) {
        // 条宽为 inset 的一半，两端各缩进 0.625×inset；条沿较长的边走向。
        float w = 0.5f * inset;
        float edge = inset * 0.625f;
        // 可绘制长度恰好等于条宽时仍显示；更短才隐藏。
        if (width < height) {
            float h = height - edge * 2f;
            return h < w ? null : new float[] {left - w / 2f, top + edge, w, h};
        }
        float tileWidth = width - edge * 2f;
        return tileWidth < w ? null : new float[] {left + edge, top - w / 2f, tileWidth, w};
    }

    static float[] seamBarBetween(float left, float top, float width, float height,
            float firstInset, float secondInset) {
        // The seam line moves half the inset difference toward the second side. Example: insets 4
        // and 8 give a combined inset of 12 and a shift of 2.
        float inset = firstInset + secondInset;
        float shift = (secondInset - firstInset) / 2f;
        if (width < height) left += shift;
        else top += shift;
        return seamBar(left, top, width, height, inset);
    }

    /**
     * Holds the chosen text scale, one or two display lines, and whether an ellipsis was added.
     */
    static final class CardName {
        final float scale;
        final String[] lines;
        final boolean truncated;

        CardName(float textScale, String[] displayed, boolean isTruncated) {
            this.scale = textScale;
            this.lines = displayed;
            this.truncated = isTruncated;
        }
    }

    /**
     * Callers supply the text width of a string rendered at the given scale factor, which cardName
     * compares against its available width.
     */
    interface Measure {
        float width(String value, float textScale);
    }

    static CardName cardName(String text, float width, float availableHeight,
            float gap, float size, Measure measure) {
        int lastScale = CARD_NAME_SCALES.length - 1;
        float minScale = CARD_NAME_SCALES[lastScale];
        // The first scale at which the whole name fits on one line wins, and no split is tried.
        for (float scale : CARD_NAME_SCALES) {
            if (measure.width(text, scale) <= width) {
                return new CardName(scale, new String[] {text}, false);
            }
        }
        int[] codePoints = text.codePoints().toArray();
        // Two lines at the smallest scale plus the gap must fit. Example: size 13 and gap 4 give
        // 13 × 2 × 0.85 + 4 = 26.1.
        double requiredHeight = size * 2 * minScale + gap;
        boolean canTwoLine = availableHeight >= requiredHeight;
        if (canTwoLine) {
            // 先找空格，找不到再找 -_./；都从右往左，取最小字号下前半段能放下的最靠右位置。
            int split = 0;
            // Split index i breaks after codePoints[i − 1], so the separator stays on the first
            // line. A trailing space is then trimmed from that line, while -, _, . and / remain.
            // The second separator set is searched only if the first found no split.
            for (String separators : new String[] {" ", "-_./"}) {
                for (int i = codePoints.length - 1; i > 0 && split == 0; i--) {
                    if (separators.indexOf(codePoints[i - 1]) < 0) continue;
                    if (measure.width(trimEnd(part(codePoints, 0, i)), minScale) <= width) {
                        split = i;
                    }
                }
            }
            // 没有可用分隔符时，在宽字符（CJK、泰文等）两侧的边界处断开。
            for (int i = codePoints.length - 1; i > 0 && split == 0; i--) {
                int left = codePoints[i - 1];
                int right = codePoints[i];
                if (!(wide(left) || wide(right))) continue;
                if (measure.width(trimEnd(part(codePoints, 0, i)), minScale) <= width) {
                    split = i;
                }
            }
            // An empty second part falls back to one clipped line. Only the second line can be
            // clipped, since the search already fitted the first, so the truncated flag reflects
            // the second line alone.
            String second = split > 0 ? trimStart(part(codePoints, split, codePoints.length)) : "";
            if (!second.isEmpty()) {
                String tail = cut(second, width, minScale, measure);
                return new CardName(minScale, new String[] {
                        trimEnd(part(codePoints, 0, split)),
                        tail
                }, !tail.equals(second));
            }
        }
        String clipped = cut(text, width, minScale, measure);
        return new CardName(minScale, new String[] {clipped}, !clipped.equals(text));
    }

    /**
     * Builds a string from the code points in [start, end), so surrogate pairs are never split.
     */
    private static String part(int[] codePoints, int start, int end) {
        return new String(codePoints, start, end - start);
    }

    /**
     * Java's \s without flags matches only ASCII whitespace, so other spaces such as the
     * ideographic space are kept.
     */
    private static String trimEnd(String value) {
        return value.replaceAll("\\s+$", "");
    }

    private static String trimStart(String value) {
        return value.replaceAll("^\\s+", "");
    }

    private static boolean wide(int cp) {
        // Counts Thai and Lao, Myanmar and Khmer, plus every code point from U+2E80 upward, which
        // includes the CJK blocks and all supplementary planes.
        return cp >= 0x2e80 || (cp >= 0x0e00 && cp <= 0x0eff)
                || (cp >= 0x1000 && cp <= 0x109f)
                || (cp >= 0x1780 && cp <= 0x17ff);
    }

    /**
     * Drops code points from the end, trimming trailing whitespace before adding the ellipsis,
     * until the result fits. If even one code point plus the ellipsis does not fit, it returns "…"
     * alone, even when that exceeds width.
     */
    private static String cut(String text, float width, float size, Measure measure) {
        if (measure.width(text, size) <= width) return text;
        int[] codePoints = text.codePoints().toArray();
        for (int i = codePoints.length - 1; i > 0; i--) {
            String candidate = trimEnd(part(codePoints, 0, i)) + "…";
            if (measure.width(candidate, size) <= width) return candidate;
        }
        return "…";
    }

}
