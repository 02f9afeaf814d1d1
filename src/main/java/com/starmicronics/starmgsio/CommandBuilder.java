/*
 * Builds scale command bytes by concatenating fragments into one growing array. appendSetting and
 * appendOutputCondition turn an enum value into a fixed four-byte command that ends in CR LF, and
 * pass it to append. getBytes reads the result. Every append returns this so calls can be chained,
 * and every append swaps in a new, larger array.
 */
package com.starmicronics.starmgsio;

class CommandBuilder
{
    private byte[] buffer = new byte[0];

    /**
     * Returns the current array itself. A later append builds a new array instead of changing this
     * one, so a returned array keeps the bytes it had when it was read.
     */
    byte[] getBytes()
    {
        return buffer;
    }

    CommandBuilder append(byte data)
    {
        byte[] bytes = new byte[1];
        bytes[0] = data;

        append(bytes);

        return this;
    }

    /**
     * Growing by exactly data.length costs a full copy on each call. For example, appending 4
     * bytes to a 4-byte buffer allocates 8 and copies both parts.
     */
    CommandBuilder append(byte[] data)
    {
        byte[] newBuffer = new byte[buffer.length + data.length];
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        System.arraycopy(data, 0, newBuffer, buffer.length, data.length);

        buffer = newBuffer;

        return this;
    }

    /**
     * Only ZeroPointAdjustment produces bytes here, and any other setting leaves the buffer as it
     * was. A null argument throws NullPointerException, because switching on a null enum does so.
     */
    CommandBuilder appendSetting(ScaleSetting scaleSetting)
    {
        switch(scaleSetting)
        {
            case ZeroPointAdjustment:
            {
                byte bytes[] = new byte[4];
                bytes[0] = 0x5A; // Z
                bytes[1] = 0x20; // SP
                bytes[2] = 0x0D; // CR
                bytes[3] = 0x0A; // LF

                append(bytes);
            }
            break;
        }

        return this;
    }

    /**
     * Every case appends the same shape: O, one digit, CR, LF. The digit runs 0 through 7 in the
     * order the cases are listed, so AutoOutput sends O4 followed by CR LF. A value with no case
     * appends nothing, and null throws NullPointerException.
     */
    CommandBuilder appendOutputCondition(ScaleOutputConditionSetting scaleOutputConditionSetting)
    {
        switch(scaleOutputConditionSetting)
        {
            case StopOutput:
            {
                byte bytes[] = new byte[4];
                bytes[0] = 0x4F; // O
                bytes[1] = 0x30; // 0
                bytes[2] = 0x0D; // CR
                bytes[3] = 0x0A; // LF

                append(bytes);
            }
            break;
            case ContinuousOutputAtAllTimes:
            {
                byte bytes[] = new byte[4];
                bytes[0] = 0x4F; // O
                bytes[1] = 0x31; // 1
                bytes[2] = 0x0D; // CR
                bytes[3] = 0x0A; // LF

                append(bytes);
            }
            break;
            case ContinuousOutputAtStableTimes:
            {
                byte bytes[] = new byte[4];
                bytes[0] = 0x4F; // O
                bytes[1] = 0x32; // 2
                bytes[2] = 0x0D; // CR
                bytes[3] = 0x0A; // LF

                append(bytes);
            }
            break;
            case PushDownKeyForOneTimeInstantOutput:
            {
                byte bytes[] = new byte[4];
                bytes[0] = 0x4F; // O
                bytes[1] = 0x33; // 3
                bytes[2] = 0x0D; // CR
                bytes[3] = 0x0A; // LF

                append(bytes);
            }
            break;
            case AutoOutput:
            {
                byte bytes[] = new byte[4];
                bytes[0] = 0x4F; // O
                bytes[1] = 0x34; // 4
                bytes[2] = 0x0D; // CR
                bytes[3] = 0x0A; // LF

                append(bytes);
            }
            break;
            case OneTimeOutputAtStableTimes:
            {
                byte bytes[] = new byte[4];
                bytes[0] = 0x4F; // O
                bytes[1] = 0x35; // 5
                bytes[2] = 0x0D; // CR
                bytes[3] = 0x0A; // LF

                append(bytes);
            }
            break;
            case OneTimeOutputAtStableTimesAndContinuousOutputAtUnstableTimes:
            {
                byte bytes[] = new byte[4];
                bytes[0] = 0x4F; // O
                bytes[1] = 0x36; // 6
                bytes[2] = 0x0D; // CR
                bytes[3] = 0x0A; // LF

                append(bytes);
            }
            break;
            case PushDownKeyForOneTimeOutputAtStableTimes:
            {
                byte bytes[] = new byte[4];
                bytes[0] = 0x4F; // O
                bytes[1] = 0x37; // 7
                bytes[2] = 0x0D; // CR
                bytes[3] = 0x0A; // LF

                append(bytes);
            }
            break;
        }

        return this;
    }
}
