package com.starmicronics.starmgsio;

/**
 * Scale output condition setting.
 */
@SuppressWarnings("unused")
public enum ScaleOutputConditionSetting {
    /**
     * Stops the output of weight data.
     */
    StopOutput,
    /**
     * Outputs weight data continuously at all times.
     */
    ContinuousOutputAtAllTimes,
    /**
     * Outputs weight data continuously while the weight is stable.
     */
    ContinuousOutputAtStableTimes,
    /**
     * Outputs weight data once, instantly, when the print key is pressed.
     */
    PushDownKeyForOneTimeInstantOutput,
    /**
     * Outputs weight data automatically.
     */
    AutoOutput,
    /**
     * Outputs weight data once when the weight becomes stable.
     */
    OneTimeOutputAtStableTimes,
    /**
     * Outputs weight data once when the weight becomes stable, and continuously while it is
     * unstable.
     */
    OneTimeOutputAtStableTimesAndContinuousOutputAtUnstableTimes,
    /**
     * Outputs weight data once, when the weight is stable, when the print key is pressed.
     */
    PushDownKeyForOneTimeOutputAtStableTimes
}
