/*
 * Builds plain four-byte setting commands with no CRC and queues them through addBytes. Each
 * command is a fixed byte array. The output-condition commands differ only in their second byte,
 * which rises from 0x30 to 0x37 in the order the cases appear. reset queues nothing.
 */
package com.starmicronics.starmgsio;

public class ScaleSettingCommands extends ByteAccumulator {
    @Override
    public ByteAccumulator addSetting(ScaleSetting setting) {
        switch (setting) {
            case ZeroPointAdjustment: {
                byte[] command = new byte[] {0x5a, 0x20, 0x0d, 0x0a};
                addBytes(command);
                break;
            }
            default:
                break;
        }

        return this;
    }

    @Override
    public ByteAccumulator addOutputConditionSetting(ScaleOutputConditionSetting setting) {
        // Every output condition handled below has its own command, including StopOutput, which
        // OutputConditionCommands ignores. An unlisted value reaches default and appends nothing.
        switch (setting) {
            case StopOutput: {
                byte[] command = new byte[] {0x4f, 0x30, 0x0d, 0x0a};
                addBytes(command);
                break;
            }
            case ContinuousOutputAtAllTimes: {
                byte[] command = new byte[] {0x4f, 0x31, 0x0d, 0x0a};
                addBytes(command);
                break;
            }
            case ContinuousOutputAtStableTimes: {
                byte[] command = new byte[] {0x4f, 0x32, 0x0d, 0x0a};
                addBytes(command);
                break;
            }
            case PushDownKeyForOneTimeInstantOutput: {
                byte[] command = new byte[] {0x4f, 0x33, 0x0d, 0x0a};
                addBytes(command);
                break;
            }
            case AutoOutput: {
                byte[] command = new byte[] {0x4f, 0x34, 0x0d, 0x0a};
                addBytes(command);
                break;
            }
            case OneTimeOutputAtStableTimes: {
                byte[] command = new byte[] {0x4f, 0x35, 0x0d, 0x0a};
                addBytes(command);
                break;
            }
            case OneTimeOutputAtStableTimesAndContinuousOutputAtUnstableTimes: {
                byte[] command = new byte[] {0x4f, 0x36, 0x0d, 0x0a};
                addBytes(command);
                break;
            }
            case PushDownKeyForOneTimeOutputAtStableTimes: {
                byte[] command = new byte[] {0x4f, 0x37, 0x0d, 0x0a};
                addBytes(command);
                break;
            }
            default:
                break;
        }

        return this;
    }

    @Override
    public ByteAccumulator reset() {
        // Unlike OutputConditionCommands, this class sends no initialisation command and keeps no
        // state, so reset only returns this.
        return this;
    }
}
