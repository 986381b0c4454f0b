// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit;

public class WorldBorder {

    private double centerX;
    private double centerZ;
    private double size = 6.0E7D;

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getSize() {
        return size;
    }

    /** Whether a point lies inside the square border. */
    public boolean isInside(Location location) {
        return Math.abs(location.getX() - centerX) <= size / 2 && Math.abs(location.getZ() - centerZ) <= size / 2;
    }
}
