/*
 * Interface for building a scale command as bytes from raw bytes or settings, with reset and a
 * readiness check.
 */
package com.starmicronics.starmgsio;

public interface ScaleCommandBuilder {

    boolean isReady();

    byte[] toBytes();

    ByteAccumulator addByte(byte b);

    ByteAccumulator addBytes(byte[] bs);

    ByteAccumulator addSetting(ScaleSetting setting);

    ByteAccumulator addOutputConditionSetting(ScaleOutputConditionSetting setting);

    ByteAccumulator reset();
}
