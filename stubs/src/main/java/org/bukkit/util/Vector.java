// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

/** A mutable 3D vector. */
public class Vector implements Cloneable {
    private static final double EPSILON = 0.000001;
    protected double x;
    protected double y;
    protected double z;

    public Vector(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(int y) { this.y = y; return this; }

    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double distance(Vector v) { return Math.sqrt(distanceSquared(v)); }
    public double distanceSquared(Vector v) { double dx = x - v.x, dy = y - v.y, dz = z - v.z; return dx * dx + dy * dy + dz * dz; }
    public Vector normalize() { double l = length(); x /= l; y /= l; z /= l; return this; }
    public Location toLocation(World world) { return new Location(world, x, y, z); }

    @Override public Vector clone() {
        try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new Error(e); }
    }
    /**
     * The host also overrides hashCode to match this equals. Here hashCode is inherited, so
     * vectors that are equal here may hash differently.
     */
    @Override public boolean equals(Object o) {
        return o instanceof Vector v && Math.abs(x - v.x) < EPSILON && Math.abs(y - v.y) < EPSILON && Math.abs(z - v.z) < EPSILON;
    }
    @Override public String toString() { return x + "," + y + "," + z; }
}
