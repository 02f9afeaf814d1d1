/*
 * Lists the supported scale types. Each one carries a MAC address prefix, a BLE service UUID, a
 * write UUID, a characteristic UUID and a flag for whether initialization is needed. The static
 * lookups map a constant name, product name, service UUID or MAC address to a type. Each lookup
 * tries MGS before MGTS and falls back to INVALID when nothing matches.
 */
package com.starmicronics.starmgsio;

/**
 * Scale type.
 */
@SuppressWarnings("unused")
public enum ScaleType {
    MGS("00:12:F3", "2456E1B9-26E2-8F83-E744-F34F01E9D701", "2456E1B9-26E2-8F83-E744-F34F01E9D703",
            "00002902-0000-1000-8000-00805F9B34FB", false),
    MGTS("62:00:A1", "9045FF01-9B8B-5191-6142-22A4536EF123", "9045FF02-9B8B-5191-6142-22A4536EF123",
            "00002902-0000-1000-8000-00805F9B34FB", true),
    /**
     * INVALID is what the lookups return on no match, and its strings are used for nothing in this
     * enum.
     */
    INVALID("error", "error", "error", "error", false);

    private final String macAddressPrefix;
    private final String serviceUUID;
    private final String writeUUID;
    private final String characteristicUUID;
    private final boolean needInitialization;

    ScaleType(String macAddressPrefix, String serviceUUID, String writeUUID, String characteristicUUID,
              boolean needInitialization)
    {
        this.macAddressPrefix = macAddressPrefix;
        this.serviceUUID = serviceUUID;
        this.writeUUID = writeUUID;
        this.characteristicUUID = characteristicUUID;

        this.needInitialization = needInitialization;
    }

    /**
     * valueOf needs the exact, case-sensitive constant name, and anything else maps to INVALID. A
     * null value throws NullPointerException, which the catch here does not handle.
     */
    public static ScaleType getEnum(String value)
    {
        try {
            return ScaleType.valueOf(value);
        }
        catch(IllegalArgumentException e) {
            return INVALID;
        }
    }

    /**
     * This is a substring test made in order. A name that contains both markers is reported as
     * MGS.
     */
    public static ScaleType getScaleTypeFromProductName(String productName)
    {
        if (productName.contains("MG-S")) {
            return MGS;
        }
        else if (productName.contains("MG-T")) {
            return MGTS;
        }

        return INVALID;
    }

    /**
     * The comparison ignores case. INVALID is never compared, so it is only returned as the
     * fallback.
     */
    public static ScaleType getScaleTypeFromServiceUUID(String uuid)
    {
        ScaleType type = MGS;

        if (type.isValidServiceUUID(uuid)) {
            return type;
        }

        type = MGTS;

        if (type.isValidServiceUUID(uuid)) {
            return type;
        }

        return INVALID;
    }

    public String getMacAddressPrefix()
    {
        return macAddressPrefix;
    }

    public String getServiceUUID()
    {
        return serviceUUID;
    }

    public String getWriteUUID()
    {
        return writeUUID;
    }

    public String getCharacteristicUUID() {
        return characteristicUUID;
    }

    public boolean isNeedInitialization()
    {
        return needInitialization;
    }

    /**
     * The order matters only if both prefixes match. A null address throws in isValidMacAddress.
     */
    public static ScaleType getScaleTypeFromMacAddress(String macAddress)
    {
        ScaleType type = MGS;

        if (type.isValidMacAddress(macAddress)) {
            return type;
        }

        type = MGTS;

        if (type.isValidMacAddress(macAddress)) {
            return type;
        }

        return INVALID;
    }

    public boolean isValidMacAddress(String macAddress)
    {
        // Only the argument is upper-cased, so a lowercase address still matches a prefix stored
        // in upper case.
        return macAddress.toUpperCase().startsWith(macAddressPrefix);
    }

    public boolean isValidServiceUUID(String serviceUUID)
    {
        return serviceUUID.equalsIgnoreCase(this.serviceUUID);
    }
}
