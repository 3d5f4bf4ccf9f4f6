package dev.ralnenex.app;

import android.content.Context;
import android.content.res.Configuration;

/** Material color palette. Resolves light/night values once per instantiation. The alpha
 *  fields are pre-baked so the translucent tones live in one place. */
public final class Material
{
    public final boolean night;

    // ── Material tonal surfaces ──
    public final int surface;
    public final int card;
    public final int surfaceInset;
    public final int containerLow;
    public final int container;

    // ── Material on-colors ──
    public final int onSurface;
    public final int onSurfaceVariant;

    public final int outline;

    // ── Material primary ──
    public final int primary;
    public final int onPrimary;
    public final int primaryContainer;
    public final int onPrimaryContainer;

    public final int link;
    public final int warning;

    // ── On-surface alpha tones (source for card strokes and hairlines) ──
    public final int stroke;
    public final int hair;

    public Material(Context context)
    {
        // Night is read from the UI_MODE_NIGHT_MASK bits of the current configuration, so every
        // other uiMode bit is ignored.
        this((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES);
    }

    public Material(boolean night)
    {
        this.night = night;
        surface = night ? 0xFF121711 : 0xFFE5ECE0;
        card = night ? 0xFF1F271E : 0xFFFCFDFA;
        surfaceInset = night ? 0xFF161C15 : 0xFFEFF4EB;
        // The low container shares the card tone in both modes, so changing card also changes it.
        containerLow = card;
        container = night ? 0xFF2D3A2B : 0xFFC3D6BB;

        onSurface = night ? 0xFFE3EADE : 0xFF1D291B;
        onSurfaceVariant = night ? 0xFF93A08E : 0xFF5E6B5A;
        outline = BrandColors.line(night);

        primary = night ? 0xFF3B7435 : 0xFF3F7A3A;
        onPrimary = night ? 0xFFF4FAF1 : 0xFFF5FAF2;
        primaryContainer = night ? 0xFF2D3A2B : 0xFFC3D6BB;
        // Aliasing onSurface here means the stroke and hair tints below are built from the
        // on-surface color.
        onPrimaryContainer = onSurface;

        link = night ? 0xFF6BB861 : 0xFF32642E;
        warning = night ? 0xFFEE8D7E : 0xFFB4382A;

        // Translucent on-surface tints for card strokes and hairlines.
        stroke = withAlpha(onPrimaryContainer, night ? 0.095f : 0.085f);
        hair = withAlpha(onPrimaryContainer, night ? 0.110f : 0.130f);
    }

    public static int withAlpha(int rgb, float alpha)
    {
        // Any alpha already in rgb is dropped, and alpha is taken as 0..1. For example, 0.085 *
        // 255 = 21.675, which rounds to 22 (0x16) in the top byte.
        return (rgb & 0x00FFFFFF) | (Math.round(alpha * 255f) << 24);
    }
}
