package dev.ralnenex.app;

/** Brand colours shared by Material and views that colour text without a palette. */
public final class BrandColors {
    private BrandColors() {}

    /** Content ink: Material.onSurface, R.color.content_ink. */
    public static int ink(boolean night) { return night ? 0xFFE3EADE : 0xFF1D291B; }

    /** Lines and outlines: Material.outline, R.color.line. */
    public static int line(boolean night) { return night ? 0xFF2D3A2B : 0xFFC3D6BB; }
}
