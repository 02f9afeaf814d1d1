/*
 * Holds the BLE service, notify-characteristic and client-config descriptor UUID strings, and
 * tests case-insensitively whether a MAC address starts with a fixed prefix.
 */
package com.starmicronics.starmgsio;

class BleIdentifiers {
    static final String STAR_MAC_PREFIX = "00:12:F3";
    static final String SERVICE_UUID = "2456E1B9-26E2-8F83-E744-F34F01E9D701";
    static final String NOTIFY_CHARACTERISTIC_UUID = "2456E1B9-26E2-8F83-E744-F34F01E9D703";
    static final String CLIENT_CONFIG_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805F9B34FB";

    static boolean isStarMacAddress(final String macAddress) {
        return macAddress.toUpperCase().startsWith(STAR_MAC_PREFIX);
    }
}
