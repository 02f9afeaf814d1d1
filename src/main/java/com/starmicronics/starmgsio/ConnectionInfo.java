package com.starmicronics.starmgsio;

/**
 * {@link ConnectionInfo} is used to create {@link Scale}.
 * <p>
 * A {@link ConnectionInfo} object can create a {@link Scale} device object that can communicate
 * with the device found by device discovery.
 * For more information about device discovery, see {@link StarDeviceManager#scanForScales}.
 *
 * <ul>
 *     <li>{@link InterfaceType#BLE}　Bluetooth Low Energy.</li>
 *     <li>{@link InterfaceType#USB}　USB.</li>
 * </ul>
 *
 * For more information, see {@link Scale}.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class ConnectionInfo {
    protected InterfaceType interfaceType = InterfaceType.INVALID;
    public static final String ANY_DEVICE_IDENTIFIER = "";

    protected String identifier;

    protected String macAddress = "";
    protected String deviceName = "";

    protected int baudRate;

    protected ScaleType scaleType;

    // Starts with an identifier of ANY_DEVICE_IDENTIFIER, 1200 baud, an INVALID interface type and
    // an INVALID scale type. Only the Builder and package code fill in real values.
    protected ConnectionInfo()
    {
        identifier = ANY_DEVICE_IDENTIFIER;
        baudRate = 1200;
        scaleType = ScaleType.INVALID;
    }


    /**
     * The type of Scale interface type of connection.
     */
    public enum InterfaceType {
        /**
         * Bluetooth Low Energy
         */
        BLE,

        /**
         * USB
         */
        USB,

        /**
         * This is the default for an object the Builder has not set up. ScaleFactory creates no
         * Scale for it.
         */
        INVALID
    }

    void setScaleType(ScaleType type)
    {
        this.scaleType = type;
    }

    /**
     * Interface type.
     *
     * @return Interface type
     */
    public InterfaceType getInterfaceType()
    {
        return interfaceType;
    }

    /**
     * Identifier of scale to identify scale while creating scale object.
     *
     * @return Identifier of scale. For Bluetooth Low Energy, it is the MAC address, for USB it is
     *         port name.
     */
    public String getIdentifier()
    {
        return identifier;
    }

    /**
     * MAC address of Bluetooth Low Energy scale.
     *
     * @return MAC address of Bluetooth Low Edergy scle.
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Name of USB scale.
     *
     * @return USB scale name.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Baud rate of USB communication.
     *
     * @return Baud rate of USB communication.
     */
    public int getBaudRate()
    {
        return baudRate;
    }

    /**
     * Type of scale.
     *
     * @return Type of scale.
     */
    public ScaleType getScaleType()
    {
        return scaleType;
    }

    /**
     * {@link Builder} is a utility class for creating {@link ConnectionInfo} objects.
     * <p>
     * {@link ConnectionInfo} is used to create object of {@link Scale} in {@link StarDeviceManager#createScale}.
     */
    @SuppressWarnings("WeakerAccess")
    public static class Builder {
        /**
         * Each Builder has one instance, and build() hands out this same object. Setters called
         * after build() still change what was returned, and two build() calls return the same
         * object.
         */
        protected ScaleConnectionInfo info = new ScaleConnectionInfo();

        /**
         * Builder method for Bluetooth Low Energy interface.
         *
         * @param macAddress
         *         MAC address of Bluetooth Low Energy.
         * @return {@link ConnectionInfo.Builder} with MAC address of Bluetooth Low Energy,
         *         Identifier, and Scale type set.
         */
        public Builder setBleInfo(String macAddress)
        {
            info.setInterfaceType(InterfaceType.BLE);

            info.setMacAddress(macAddress);

            info.setIdentifier(macAddress);
            // The scale type comes from the MAC prefix, e.g. "00:12:F3:..." gives MGS, and any
            // other prefix gives INVALID. The address must not be null, since it is upper-cased.
            info.setScaleType(ScaleType.getScaleTypeFromMacAddress(macAddress));

            return this;
        }

        /**
         * Builder method for USB interface.
         *
         * @param name
         *         Port name of USB.
         * @return {@link ConnectionInfo.Builder} with product name set.
         */
        public Builder setUsbInfo(String name)
        {
            info.setInterfaceType(InterfaceType.USB);

            info.setIdentifier(name);
            // A USB connection never gets a scale type from the Builder.
            info.setScaleType(ScaleType.INVALID);

            return this;
        }

        /**
         * Builder method for USB baud rate, default is 1200
         *
         * @param baudRate Baud rate of the communication.
         *
         * @return {@link ConnectionInfo.Builder} with baud rate set.
         */
        public Builder setBaudRate(int baudRate)
        {
            // When this is not called, the constructor value of 1200 stays.
            info.setBaudRate(baudRate);

            return this;
        }

        /**
         * @return Returns a new {@link ConnectionInfo} object with predefined fields from this
         *         {@link Builder}.
         */
        public ConnectionInfo build()
        {
            return info;
        }
    }
}
