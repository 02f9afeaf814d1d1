/*
 * Connection details for a scale, filled through a builder that records BLE or USB data on its
 * info object, plus package-private setters for each field. For BLE the caller supplies the scale
 * type, while for USB it is derived from the product name.
 */
package com.starmicronics.starmgsio;

class ScaleConnectionInfo extends ConnectionInfo {
    static class ScaleConnectionInfoBuilder extends Builder {
        ScaleConnectionInfoBuilder withBleInfo(String identifier, String name, ScaleType scaleType) {
            super.setBleInfo(identifier);

            // A null or INVALID type is skipped, so the scale type already on the info object is
            // left unchanged.
            if ((scaleType != null) && (scaleType != ScaleType.INVALID)) {
                info.setScaleType(scaleType);
            }
            info.setName(name);
            return this;
        }

        ScaleConnectionInfoBuilder withUsbInfo(String path, String productName) {
            super.setUsbInfo(path);
            info.setName(productName);
            info.setScaleType(ScaleType.getScaleTypeFromProductName(productName));
            return this;
        }

        @Override
        public ScaleConnectionInfo build() {
            return info;
        }
    }

    void setInterfaceType(InterfaceType type) {
        this.interfaceType = type;
    }

    void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    void setName(String name) {
        this.deviceName = name;
    }

    void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    void setScaleType(ScaleType type) {
        this.scaleType = type;
    }
}
