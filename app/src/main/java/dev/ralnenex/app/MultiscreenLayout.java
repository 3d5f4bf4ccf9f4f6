package dev.ralnenex.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Pure layout primitives shared by the multiscreen preview surface. No Android View dependencies
 *  here. */
final class MultiscreenLayout
{
    private MultiscreenLayout() {}

    /** Per-screen input for the edge-shrink and meta passes, detached from any rendered view. */
    static final class ScreenInput
    {
        final String id;       // screen id
        final String device;   // device the screen belongs to
        final String name;     // device display name, may be empty
        final boolean secondary;
        final boolean osPrimary;
        final double physX, physY;
        final float rawLeft, rawTop, rawRight, rawBottom; // panel units (unscaled, no offset)

        ScreenInput(String id, String device, String name, boolean secondary, boolean osPrimary, double physX, double physY,
                    float rawLeft, float rawTop, float rawRight, float rawBottom)
        {
            this.id = id == null ? "" : id;
            this.device = device == null ? "" : device;
            this.name = name == null ? "" : name;
            this.secondary = secondary;
            this.osPrimary = osPrimary;
            this.physX = physX;
            this.physY = physY;
            this.rawLeft = rawLeft;
            this.rawTop = rawTop;
            this.rawRight = rawRight;
            this.rawBottom = rawBottom;
        }
    }

    /** Per-screen edge-shrink result. Caller translates [cardLeft..cardRight] x [cardTop..cardBottom]
     *  into actual pixel coordinates by adding its origin offset. */
    static final class EdgeBox
    {
        final float rawLeft, rawTop, rawRight, rawBottom;     // input echo (panel units)
        final float leftInsetDp, rightInsetDp, topInsetDp, bottomInsetDp;
        final float cardLeft, cardTop, cardRight, cardBottom; // padded result (panel units)

        EdgeBox(float rawLeft, float rawTop, float rawRight, float rawBottom,
                float leftInsetDp, float rightInsetDp, float topInsetDp, float bottomInsetDp, float scale)
        {
            this.rawLeft = rawLeft;
            this.rawTop = rawTop;
            this.rawRight = rawRight;
            this.rawBottom = rawBottom;
            this.leftInsetDp = leftInsetDp;
            this.rightInsetDp = rightInsetDp;
            this.topInsetDp = topInsetDp;
            this.bottomInsetDp = bottomInsetDp;
            float left = rawLeft + leftInsetDp * scale;
            float top = rawTop + topInsetDp * scale;
            // The max keeps each card at least 1 panel unit wide and tall even when the insets add
            // up to more than the raw size.
            float right = Math.max(left + 1f, rawRight - rightInsetDp * scale);
            float bottom = Math.max(top + 1f, rawBottom - bottomInsetDp * scale);
            this.cardLeft = left;
            this.cardTop = top;
            this.cardRight = right;
            this.cardBottom = bottom;
        }
    }

    /** Pure edge-shrink pass. For each input screen, decide which of its four edges are
     *  "touching": same-device neighbors with overlap > 0.5 * scale and gap <= 1.5 * scale.
     *  Touching edges collapse to half the internal card gap (never more than the inset);
     *  standalone edges keep full cardInset.
     *  Returns a map keyed by ScreenInput.id so the caller is independent of input ordering.
     *
     *  Panels that meet diagonally at exactly one corner are not "adjacent" by this definition
     *  (a real span overlap is required, not a single point). */
    static Map<String, EdgeBox> edgeBoxes(List<ScreenInput> screens, float density, float scale, boolean insetAdaptive)
    {
        // Scale is floored at 0.5 so the tolerances and the dp conversions below never shrink
        // toward zero or divide by it.
        final float s = Math.max(0.5f, scale);
        final float seam = WorkspaceStatus.cardInternalGap(density, insetAdaptive);
        // Tolerance band in panel units: gaps up to 1.5 units count as touching, and the two
        // rects must overlap by more than 0.5 units on the shared axis.
        final float gapTolPanel = 1.5f * s;
        final float overlapTolPanel = 0.5f * s;

        Map<String, EdgeBox> out = new HashMap<>();
        for (ScreenInput a : screens)
        {
            // Dividing by s turns the raw panel size back into dp, and the inset is chosen from
            // the smaller side.
            float inset = WorkspaceStatus.cardInset(density, Math.min((a.rawRight - a.rawLeft) / s, (a.rawBottom - a.rawTop) / s));
            // Each of two touching cards keeps half the seam, so the space between them is one
            // full seam. For example, a seam of 8 gives 4 on each side, capped at inset when inset
            // is smaller.
            float mergedInset = Math.min(inset, seam / 2f);
            boolean leftMerge = false, rightMerge = false, topMerge = false, bottomMerge = false;
            for (ScreenInput b : screens)
            {
                // Screens sharing this id are never compared, and a later duplicate id replaces
                // the earlier entry in the result.
                if (b.id.equals(a.id) || !b.device.equals(a.device)) continue;
                float vOverlap = Math.min(a.rawBottom, b.rawBottom) - Math.max(a.rawTop, b.rawTop);
                float hOverlap = Math.min(a.rawRight, b.rawRight) - Math.max(a.rawLeft, b.rawLeft);
                // Vertical overlap means the two rects sit side by side, so only left and right
                // edges are checked. abs() lets a small overlap count as touching, just like a
                // small gap.
                if (vOverlap > overlapTolPanel)
                {
                    // For example, with s = 1, a.left = 100.8 and b.right = 100 differ by 0.8,
                    // which is within 1.5, so they merge.
                    if (Math.abs(a.rawLeft - b.rawRight) <= gapTolPanel) leftMerge = true;
                    if (Math.abs(a.rawRight - b.rawLeft) <= gapTolPanel) rightMerge = true;
                }
                if (hOverlap > overlapTolPanel)
                {
                    if (Math.abs(a.rawTop - b.rawBottom) <= gapTolPanel) topMerge = true;
                    if (Math.abs(a.rawBottom - b.rawTop) <= gapTolPanel) bottomMerge = true;
                }
            }
            // EdgeBox gets the floored s, the same value used to convert sizes to dp above.
            out.put(a.id, new EdgeBox(
                    a.rawLeft, a.rawTop, a.rawRight, a.rawBottom,
                    leftMerge ? mergedInset : inset,
                    rightMerge ? mergedInset : inset,
                    topMerge ? mergedInset : inset,
                    bottomMerge ? mergedInset : inset,
                    s));
        }
        return out;
    }

    /** Per-card descriptor built from the device grouping and primary lookups. */
    static final class Meta
    {
        final boolean isMulti;             // device has 2+ screens
        final boolean hasKnownPrimary;     // multi-screen device where at least one screen reports OS primary
        final boolean showPrimaryBar;      // OS-primary card of such a device
        final String roleLabel;            // OS primary, secondary N, or empty
        final boolean showWatermark;       // screen is not flagged secondary
        final boolean activeFocused;       // device active and this is the focused card (or no focused card matched)
        final boolean activeSibling;       // device active but another card is the focused one
        final boolean activeGroup;         // device active and multi-screen

        final boolean isHintTarget;        // card gets the user-facing hint
        final String hintText;             // hint text, empty when not a hint target

        Meta(boolean isMulti, boolean hasKnownPrimary, boolean showPrimaryBar, String roleLabel, boolean showWatermark,
             boolean activeFocused, boolean activeSibling, boolean activeGroup,
             boolean isHintTarget, String hintText)
        {
            this.isMulti = isMulti;
            this.hasKnownPrimary = hasKnownPrimary;
            this.showPrimaryBar = showPrimaryBar;
            this.roleLabel = roleLabel;
            this.showWatermark = showWatermark;
            this.activeFocused = activeFocused;
            this.activeSibling = activeSibling;
            this.activeGroup = activeGroup;
            this.isHintTarget = isHintTarget;
            this.hintText = hintText;
        }
    }

    /** Per-device active state so resolveMeta can pick out the focused card. */
    static final class CardState
    {
        final boolean active;
        final String activeScreen;

        CardState(boolean active, String activeScreen)
        {
            this.active = active;
            this.activeScreen = activeScreen == null ? "" : activeScreen;
        }
    }

    /** Pure: group screens by device and classify each as primary or secondary using the OS
     *  primary flag. Secondaries of a group with a known primary are numbered by physical
     *  position; the hint names that role, otherwise it falls back to the device-level group hint. */
    static Map<String, Meta> resolveMeta(List<ScreenInput> screens, Map<String, CardState> cardStates)
    {
        return resolveMeta(screens, cardStates, Locale.getDefault());
    }

    static Map<String, Meta> resolveMeta(List<ScreenInput> screens, Map<String, CardState> cardStates, Locale locale)
    {
        // Group: device -> List<ScreenInput>
        Map<String, List<ScreenInput>> byDevice = new HashMap<>();
        for (ScreenInput s : screens)
        {
            // A group keeps the screens in input order; only the grouping itself is keyed by
            // device.
            List<ScreenInput> g = byDevice.computeIfAbsent(s.device, k -> new ArrayList<>());
            g.add(s);
        }

        Map<String, Meta> out = new HashMap<>();
        for (Map.Entry<String, List<ScreenInput>> e : byDevice.entrySet())
        {
            String device = e.getKey();
            List<ScreenInput> group = e.getValue();
            boolean isMulti = group.size() >= 2;

            // A multi-screen group has a known primary when any of its screens reports the OS primary flag.
            boolean hasGroupPrimaryTruth = false;
            // A single-screen device never counts as having a known primary, even when its screen
            // reports the OS primary flag.
            if (isMulti) for (ScreenInput s : group) if (s.osPrimary) { hasGroupPrimaryTruth = true; break; }

            // CardState drives the active tint; activeScreen names the focused card, if any.
            CardState st = cardStates == null ? null : cardStates.get(device);
            boolean activeOnDevice = st != null && st.active;
            String activeId = st == null ? "" : st.activeScreen;
            boolean activeFocusedFound = false;
            // An empty activeScreen, or one naming no screen of this group, leaves
            // activeFocusedFound false, so every card of an active device gets the focused tint.
            if (activeOnDevice && !activeId.isEmpty())
            {
                for (ScreenInput s : group) if (s.id.equals(activeId)) { activeFocusedFound = true; break; }
            }

            // Stable secondary ordering by physical (x, y) so the "Display N" numbering is deterministic.
            Map<String, Integer> secondaryIndex = new HashMap<>();
            if (hasGroupPrimaryTruth)
            {
                List<ScreenInput> sortedSecs = new ArrayList<>();
                for (ScreenInput s : group) if (!s.osPrimary) sortedSecs.add(s);
                Collections.sort(sortedSecs, (a, b) -> {
                    int c = Double.compare(a.physX, b.physX);
                    if (c != 0) return c;
                    c = Double.compare(a.physY, b.physY);
                    if (c != 0) return c;
                    // Tertiary tiebreaker: id lexicographic, so equal positions still sort deterministically.
                    return a.id.compareTo(b.id);
                });
                // Numbering starts at 1 in sorted order. For example, secondaries at physX 0 and
                // 1920 get 1 and 2.
                for (int i = 0; i < sortedSecs.size(); i++) secondaryIndex.put(sortedSecs.get(i).id, i + 1);
            }

            for (ScreenInput s : group)
            {
                // Primary flag per screen: OS truth only when the group has a known primary.
                boolean isPrimary = hasGroupPrimaryTruth ? s.osPrimary : false;
                boolean showPrimaryBar = isPrimary;
                String roleLabel = "";
                if (hasGroupPrimaryTruth) {
                    if (isPrimary) {
                        // A primary screen gets a label only when it is also flagged secondary;
                        // otherwise its label stays empty.
                        roleLabel = s.secondary
                                ? UiText.text("display_primary", locale)
                                : "";
                    } else {
                        // Index 1 gets the plain secondary label, and only index 2 and up get the
                        // numbered form with {index} filled in.
                        int i = secondaryIndex.getOrDefault(s.id, 1);
                        roleLabel = i >= 2
                                ? UiText.text("display_secondary_n", locale).replace("{index}", String.valueOf(i))
                                : UiText.text("display_secondary", locale);
                    }
                }

                // Active tint — focused on the card named by activeScreen (or every card when none matches);
                //   sibling tint for the other cards when a focused card was found.
                boolean activeFocused = activeOnDevice && (!activeFocusedFound || activeId.equals(s.id));
                boolean activeSibling = activeOnDevice && activeFocusedFound && !activeId.equals(s.id);

                boolean showWatermark = !s.secondary;

                // Hint target: non-primary screens of a group with a known primary, otherwise
                //   screens flagged secondary; only on multi-screen devices.
                boolean isHintTarget = isMulti && (hasGroupPrimaryTruth ? !isPrimary : s.secondary);
                String hintText = "";
                if (isHintTarget)
                {
                    // An empty device name falls back to the generic localized device text.
                    String deviceLabel = s.name.isEmpty() ? UiText.text("device", locale) : s.name;
                    hintText = hasGroupPrimaryTruth
                            ? UiText.text("multiscreen_secondary_hint", locale)
                                .replace("{device}", deviceLabel).replace("{role}", roleLabel)
                            : UiText.text("multiscreen_group_hint", locale).replace("{device}", deviceLabel);
                }

                out.put(s.id, new Meta(isMulti, hasGroupPrimaryTruth, showPrimaryBar, roleLabel, showWatermark,
                        activeFocused, activeSibling, activeOnDevice && isMulti,
                        isHintTarget, hintText));
            }
        }
        return out;
    }

    /** Returns true for status keys that count as urgent. */
    static boolean isUrgentStatusKey(String key)
    {
        // Null and empty keys are never urgent.
        if (key == null || key.isEmpty()) return false;
        switch (key)
        {
            case "license_blocked":
            case "mouse_unavailable":
            case "saving":
            case "dragging":
            case "blocked":
            case "reconnecting":
            case "view_retry":
            case "operation_failed":
                return true;
            default:
                return false;
        }
    }
}
