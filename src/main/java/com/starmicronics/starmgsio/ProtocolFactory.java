/*
 * Maps the scale type fixed at construction to one matching set of objects. MGS yields
 * MgsScaleData.MgsDataParser, ZeroPointResponseParser and ScaleSettingCommands. MGTS yields
 * ScaleDataFrame.FrameParser, ProtocolParser and OutputConditionCommands.
 */
package com.starmicronics.starmgsio;

public class ProtocolFactory {
    private ScaleType scaleType;

    ProtocolFactory(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ScaleResponseParser createDecoder() {
        switch (scaleType) {
            case MGS:
                return new MgsScaleData.MgsDataParser();
            case MGTS:
                return new ScaleDataFrame.FrameParser();
        }
        // Reached for any enum value other than MGS and MGTS, so the caller gets null. A null
        // scaleType instead makes the switch throw NullPointerException.
        return null;
    }

    public ScaleResponseReader createResponseReader() {
        switch (scaleType) {
            case MGS:
                return new ZeroPointResponseParser();
            case MGTS:
                return new ProtocolParser();
        }
        return null;
    }

    public ScaleCommandBuilder createCommandEncoder() {
        switch (scaleType) {
            case MGS:
                return new ScaleSettingCommands();
            case MGTS:
                return new OutputConditionCommands();
        }
        return null;
    }
}
