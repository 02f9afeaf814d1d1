package com.starmicronics.starmgsio;

/**
 * Scale setting.
 */
@SuppressWarnings("unused")
public enum ScaleSetting {
    /**
     * Sets the scale's current weight as its zero point.
     */
    ZeroPointAdjustment
}
