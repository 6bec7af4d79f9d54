package com.garribex.IGRF;

/**
 * Field components in nT: x north, y east, z down and f the total intensity.
 */
public final class MagComponents {
    private final double x;
    private final double y;
    private final double z;
    private final double f;

    public MagComponents(double x, double y, double z, double f) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.f = f;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getF() {
        return f;
    }
}
