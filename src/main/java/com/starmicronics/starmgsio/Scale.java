package com.starmicronics.starmgsio;

/**
 * {@link Scale} represents a StarScale device.
 * 
 * <p>
 * A {@link Scale} object not only represents a device, but allows communications with device.
 *
 * An application can construct multiple scale objects if devices can be connected using multiple
 * interfaces, though at one time only one scale object is allowed to connect to device.
 * An undermining interface implementation might allow disconnections to implicitly occur when both a
 * BLE and USB scale object are connected.
 *
 * See {@link StarDeviceManager#createScale(ConnectionInfo)} for how to construct a scale object.
 *
 * Once a scale object is constructed, to interact with a device, {@link #connect(ScaleCallback)}
 * should be called to connect to the device. After connected to a device, communications with it
 * are possible such as {@link #updateSetting(ScaleSetting)} and
 * {@link #updateOutputConditionSetting(ScaleOutputConditionSetting)}.
 *
 * After processing is complete, note that {@link #disconnect()} should be called.
 *
 * ### Error handling
 *
 * For the connection process all possible errors are returned using an integer error code
 * in {@link ScaleCallback#onConnect(Scale, int)}.
 *
 * Even after the connection is complete, there is always a possibility of the connection
 * being lost or other passive errors.
 *
 * To retrieve these errors, check the return error code of {@link ScaleCallback#onDisconnect(Scale, int)}
 * which is called when disconnection occurs.
 *
 * For more infomation, look at the error code definitions and members of {@link Scale}.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class Scale {
    /**
     * Connecting to scale succeeded.
     */
    public static final int CONNECT_SUCCESS                 = 0;

    /**
     * Connecting to scale object is not available.
     */
    public static final int CONNECT_NOT_AVAILABLE           = 100;

    /**
     * This scale object is already connecting to scale.
     */
    public static final int CONNECT_ALREADY_CONNECTED       = 101;

    /**
     * Connecting to scale timed out.
     */
    public static final int CONNECT_TIMEOUT                 = 105;

    /**
     * Connecting to a scale which a scale object cannot process.
     */
    public static final int CONNECT_NOT_SUPPORTED           = 106;

    /**
     * Scale permission not granted.
     */
    public static final int CONNECT_NOT_GRANTED_PERMISSION  = 107;

    /**
     * Already connected to a different scale.
     */
    public static final int CONNECT_NOW_CONNECTING          = 108;

    /**
     * Reading or Writing to scale failed.
     */
    public static final int CONNECT_READ_WRITE_ERROR        = 109;

    /**
     * Unexpected connecting error.
     */
    public static final int CONNECT_UNEXPECTED_ERROR        = 200;

    /**
     * Disconnection success.
     */
    public static final int DISCONNECT_SUCCESS                  = 0;

    /**
     * Disconnection failed because not connecting to scale object.
     */
    public static final int DISCONNECT_NOT_CONNECTED             = 102;

    /**
     * Scale disconnected without any request.
     */
    public static final int DISCONNECT_UNEXPECTED_DISCONNECTION  = 104;

    /**
     * Disconnection timed out.
     */
    public static final int DISCONNECT_TIMEOUT                  = 105;

    /**
     * Reading or Writing from scale failed.
     */
    public static final int DISCONNECT_READ_WRITE_ERROR         = 109;

    /**
     * Unknown disconnection error.
     */
    public static final int DISCONNECT_UNEXPECTED_ERROR         = 200;

    /**
     * Updating setting succeeded.
     */
    public static final int UPDATE_SETTING_SUCCESS                  = 0;

    /**
     * Updating setting failed because not connecting to scale object.
     */
    public static final int UPDATE_SETTING_NOT_CONNECTED            = 102;

    /**
     * Scale rejected the new setting request.
     */
    public static final int UPDATE_SETTING_REQUEST_REJECTED         = 103;

    /**
     * Scale timed out while sending a setting.
     */
    public static final int UPDATE_SETTING_TIMEOUT                  = 105;

    /**
     * An undefined error when scale tried to update a setting.
     */
    public static final int UPDATE_SETTING_NOT_SUPPORTED            = 106;

    /**
     * Scale already executing setting command.
     */
    public static final int UPDATE_SETTING_ALREADY_EXECUTING        = 110;

    /**
     * Unknown setting update error.
     */
    public static final int UPDATE_SETTING_UNEXPECTED_ERROR         = 200;

    /**
     * Connects to the scale's device.
     * <p>
     * Upon completing the connection attempt, {@link ScaleCallback#onConnect(Scale, int)} is
     * called with one of the <b>CONNECT</b> error code defined by {@link Scale}, <i>e.g.</i>
     * {@link #CONNECT_SUCCESS}.
     *
     * @param scaleCallback
     *        A {@link ScaleCallback} that will receive the result of connection.
     */
    public abstract void connect(ScaleCallback scaleCallback);

    /**
     * Disconnects from the scale's device.
     * <p>
     * Disconnects from an already connected scale.
     * Upon completing the disconnect attempt, {@link ScaleCallback#onDisconnect(Scale, int)} is
     * called with one of the <b>DISCONNECT</b> error code defined by {@link Scale}, <i>e.g.</i>
     * {@link #DISCONNECT_SUCCESS}.
     */
    public abstract void disconnect();

    /**
     * Updates StarScale device settings.
     * <p>
     * The update result will call {@link ScaleCallback#onUpdateSetting(Scale, ScaleSetting, int)} with
     * one of the <b>UPDATE_SETTING</b> error code defined by {@link Scale},
     * <i>e.g.</i> {@link #UPDATE_SETTING_SUCCESS}.
     *
     * @param scaleSetting
     *        A setting to be updated.
     *
     * @see ScaleSetting
     */
    public abstract void updateSetting(ScaleSetting scaleSetting);

    /**
     * Updates StarScale device settings.
     * <p>
     * The update result will call
     * {@link ScaleCallback#onUpdateOutputConditionSetting(Scale, ScaleOutputConditionSetting, int)} with one of the
     * <b>UPDATE_SETTING</b> error code defined by {@link Scale},
     * <i>e.g.</i> {@link #UPDATE_SETTING_SUCCESS}.
     *
     * @param scaleOutputConditionSetting
     *        A setting to be updated.
     *
     * @see ScaleOutputConditionSetting
     */
    public abstract void updateOutputConditionSetting(ScaleOutputConditionSetting scaleOutputConditionSetting);
}
