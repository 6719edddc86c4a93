// Stand-in for a world's border: its centre and size.
package org.bukkit;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 6.0E7;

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
}
