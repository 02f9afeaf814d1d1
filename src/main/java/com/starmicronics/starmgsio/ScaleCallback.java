package com.starmicronics.starmgsio;

/**
 * A class for a Scale to callback.
 */
public abstract class ScaleCallback {
    /**
     * Scale callback function.
     */
    public ScaleCallback() {}

    /**
     * Callback when the scale is connected.
     * @param scale Scale callback.
     * @param result Connect result.
     */
    public void onConnect(Scale scale, int result) {}

    /**
     * Callback when a connection to the scale is disconnected.
     * @param scale Scale callback.
     * @param result Disconnect reason.
     */
    public void onDisconnect(Scale scale, int result) {}

    /**
     * Callback when receiving a weight value from the scale.
     * @param scale Scale callback.
     * @param data Weight information transmitted from the scale.
     */
    public void onReadScaleData(Scale scale, ScaleData data) {}

    /**
     * Callback when the scale setting is updated.
     * @param scale Scale callback.
     * @param setting Scale setting to update.
     * @param result Setting update result.
     */
    public void onUpdateSetting(Scale scale, ScaleSetting setting, int result) {}

    /**
     * Callback when the scale's output condition setting is updated.
     * @param scale Scale callback.
     * @param outputCondition Output condition settings to update.
     * @param result Output condition setting update result.
     */
    public void onUpdateOutputConditionSetting(Scale scale, ScaleOutputConditionSetting outputCondition, int result) {}
}
