package com.brirotro.sdk.model;

import java.io.Serializable;

/**
 * One accelerometer sample: the three axes and, where the frame carries it, its relative time.
 */
public class Motion implements Serializable {
    private static final long serialVersionUID = 1L;

    public int x;
    public int y;
    public int z;
    public int time;

    public Motion(int x, int y, int z) {
        this(x, y, z, 0);
    }

    public Motion(int x, int y, int z, int time) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.time = time;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
