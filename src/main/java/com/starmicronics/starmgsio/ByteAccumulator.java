/*
 * Collects bytes for a ScaleCommandBuilder in one array that grows with each add. Every add copies
 * the old contents and the new bytes into a fresh array, so toBytes returns everything added so
 * far in order. isReady turns true once at least one byte was added.
 */
package com.starmicronics.starmgsio;

abstract class ByteAccumulator
        implements ScaleCommandBuilder
{
    private byte[] buffer = new byte[0];

    @Override
    public boolean isReady()
    {
        return (buffer.length > 0);
    }

    @Override
    public byte[] toBytes()
    {
        return buffer;
    }

    @Override
    public ByteAccumulator addByte(byte data)
    {
        byte[] bytes = new byte[1];
        bytes[0] = data;

        addBytes(bytes);

        return this;
    }

    @Override
    public ByteAccumulator addBytes(byte[] bytes)
    {
        // Each call makes a full copy, so n single-byte adds copy O(n²) bytes in total. An empty
        // array leaves the contents unchanged.
        byte[] newBuffer = new byte[buffer.length + bytes.length];
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        System.arraycopy(bytes, 0, newBuffer, buffer.length, bytes.length);

        buffer = newBuffer;

        return this;
    }
}
