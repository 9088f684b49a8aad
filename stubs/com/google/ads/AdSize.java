/*
 * Stand-in for the old AdMob SDK (com.google.ads), which no package registry serves.
 */
package com.google.ads;

public class AdSize {
    /**
     * Fixed at 50 here; the SDK's smart banner sizes itself to the screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
