/*
 * Holds a weight and its number of decimal places, filled in step by step through
 * WeightReadingBuilder.
 */
package com.starmicronics.starmgsio;

class WeightReading {

    private double weight;
    private int decimalPlaces;

    WeightReading(double weight, int decimalPlaces) {
        this.weight = weight;
        this.decimalPlaces = decimalPlaces;
    }

    double getWeight() {
        return weight;
    }

    void setWeight(double weight) {
        this.weight = weight;
    }

    int getDecimalPlaces() {
        return this.decimalPlaces;
    }

    void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    static class WeightReadingBuilder {

        private WeightReading value;

        WeightReadingBuilder() {
            // Starts at weight 0.0 and -1 decimal places; -1 remains if withDecimalPlaces is never
            // called.
            value = new WeightReading(0.0, -1);
        }

        WeightReadingBuilder withWeight(double weight) {
            value.setWeight(weight);
            return this;
        }

        WeightReadingBuilder withDecimalPlaces(int decimalPlaces) {
            value.setDecimalPlaces(decimalPlaces);
            return this;
        }

        /**
         * Returns the same instance every time, so later with calls on this builder also change
         * readings it has already built.
         */
        public WeightReading build() {
            return value;
        }

    }
}
