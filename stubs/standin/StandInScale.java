/*
 * Stand-in for the scale: what an MG-S or MG-T scale does whatever its transport. It sends weight
 * frames that its caller asks for, and answers the commands it receives, accepting them unless
 * told to refuse. UsbStandInScale and BleStandInScale carry its bytes. Not part of the library.
 */
package standin;

import com.starmicronics.starmgsio.ScaleType;

public abstract class StandInScale {
    protected final ScaleType type;
    private volatile boolean refusing;

    protected StandInScale(ScaleType type) {
        this.type = type;
    }

    /** Bytes from the scale to the phone. */
    protected abstract void send(byte[] bytes);

    /** From now on, commands are answered as rejected (or again as accepted). */
    public void refuseCommands(boolean refuse) {
        refusing = refuse;
    }

    /**
     * Sends one weight frame. unit is two characters (" g", "lb" for MG-S; "kg", "lb", "oz" for
     * MG-T); dataType is "N", "G", "PT"... for MG-S and "NT" or "GS" for MG-T.
     */
    public void sendReading(String weight, String unit, boolean stable, String dataType) {
        send(type == ScaleType.MGTS
                ? ScaleProtocol.mgtFrame(weight, unit, stable, dataType)
                : ScaleProtocol.mgsFrame(weight, unit, stable, ' ', dataType));
    }

    /** A command from the phone: answered when it is one the scale knows. */
    protected void receive(byte[] command) {
        byte[] reply = type == ScaleType.MGTS
                ? ScaleProtocol.mgtReply(command, refusing)
                : ScaleProtocol.mgsReply(command, refusing);
        if (reply != null) {
            send(reply);
        }
    }
}
