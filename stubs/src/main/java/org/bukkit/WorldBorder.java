// Stand-in for a world's border: its size.
package org.bukkit;

public class WorldBorder {
    private double size = 6.0E7;

    /**
     * Nothing reads the centre back, so the stand-in keeps only the size.
     */
    public void setCenter(double x, double z) {
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getSize() {
        return size;
    }
}
