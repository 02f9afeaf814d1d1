/*
 * Splits incoming bytes into ScaleData frames for a ScaleResponseParser. Subclasses give the
 * minimum input length, the frame length and how one frame is parsed at an offset. feedBytes walks
 * the input, keeps each parsed frame and collects every byte that starts no frame into remainder.
 * parseValue turns a signed weight string into a WeightReading.
 */
package com.starmicronics.starmgsio;

import java.util.ArrayList;
import java.util.List;

abstract class ScaleDataBuffer
        implements ScaleResponseParser {
    protected List<ScaleData> scaleDataList = new ArrayList<>();

    /**
     * Returns null when index is past the end. For example, with 2 items, index 2 gives 1 < 2,
     * which returns null.
     */
    ScaleData getScaleData(int index)
    {
        if ((scaleDataList.size() - 1) < index) {
            return null;
        }

        return scaleDataList.get(index);
    }

    @Override
    public ScaleData getScaleData()
    {
        if (scaleDataList.size() == 0) {
            return null;
        }

        return scaleDataList.get(scaleDataList.size() - 1);
    }

    protected byte[] remainder = new byte[0];

    @Override
    public byte[] getBytes() {
        return remainder;
    }

    abstract int getMinLength();

    abstract int getFrameLength();

    protected abstract ScaleData parseFrame(byte[] response, int index);

    @Override
    public void feedBytes(final byte[] bytes) {
        // Each call throws away the frames and the remainder from the previous call. Nothing
        // carries over between feeds.
        scaleDataList.clear();

        remainder = new byte[0];

        if (bytes.length < getMinLength()) {
            remainder = bytes;

            return;
        }

        int index = 0;

        while(index < bytes.length) {
            ScaleData scaleData;

            // On a match the scan jumps a whole frame ahead. Otherwise that single byte joins
            // remainder and the scan moves one byte on, so unmatched bytes from anywhere in the
            // input gather in order.
            if ((scaleData = parseFrame(bytes, index)) != null) {
                scaleDataList.add(scaleData);
                index += getFrameLength();
            }
            else {
                remainder = ByteUtils.appendByte(remainder, bytes[index]);

                index++;
            }
        }
    }

    /**
     * Reads any minus sign as negative and strips signs and spaces. It counts the digits after the
     * first dot. For example, " -12.50" gives 12.50, 2 places and a weight of -12.5. If the text
     * does not parse, the reading is built without a weight or decimal places set.
     */
    protected WeightReading parseValue(final String value)
    {
        WeightReading.WeightReadingBuilder builder = new WeightReading.WeightReadingBuilder();

        boolean isMinus = value.contains("-");

        String strWeight = value.replace("+", "");
        strWeight = strWeight.replace("-", "");
        strWeight = strWeight.replace(" ", "");

        int numberOfDecimalPlace = 0;

        if (strWeight.contains(".")) {
            numberOfDecimalPlace = strWeight.substring(strWeight.indexOf(".") + 1).length();
        }

        double weight;

        try {
            weight = Double.parseDouble(strWeight);
        }
        catch(Exception e) {
            return builder.build();
        }

        if (isMinus) {
            weight = weight * -1;
        }

        builder.withWeight(weight);
        builder.withDecimalPlaces(numberOfDecimalPlace);

        return builder.build();
    }
}
