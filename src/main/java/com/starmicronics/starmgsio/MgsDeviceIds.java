/*
 * Constant USB identifiers for scale discovery: a device matches when its vendor ID equals
 * vendorId and its product ID is in either product ID list.
 */
package com.starmicronics.starmgsio;

class MgsDeviceIds {
    static int vendorId = 0x0519;
    static int[] productIdsPrimary = {
            0x1004, 0x1005, 0x1006
    };
    static int[] productIdsSecondary = {
            0x1028, 0x1029, 0x102a
    };
    static String[] modelNames = {
            "STAR, MG-S322\0",
            "STAR, MG-S1501\0",
            "STAR, MG-S8200\0"
    };
    static String[] usbSerialNames = {
            "STM32 Virtual ComPort in FS Mode"
    };
}
