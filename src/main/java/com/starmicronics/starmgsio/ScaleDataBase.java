package com.starmicronics.starmgsio;

/**
 * Base for parsed scale readings: holds the raw bytes and the decoded unit, comparator result,
 * data type, status and weight. Each starts empty or INVALID until a subclass sets it through the
 * protected setters, and subclasses decide validity through isValid.
 */
abstract class ScaleDataBase implements ScaleData {
    protected byte[] rawBytes = new byte[0];
    protected Unit unit = Unit.INVALID;
    protected ComparatorResult comparatorResult = ComparatorResult.INVALID;
    protected DataType dataType = DataType.INVALID;
    protected Status status = Status.INVALID;

    /**
     * Starts as whatever a fresh WeightReadingBuilder builds, so the weight getters return that
     * default until setWeightValue replaces it.
     */
    protected WeightReading weightValue = new WeightReading.WeightReadingBuilder().build();

    abstract boolean isValid();

    protected void setRawBytes(byte[] bytes) {
        this.rawBytes = bytes;
    }

    public Unit getUnit() {
        return this.unit;
    }

    protected void setUnit(Unit unit) {
        this.unit = unit;
    }

    public ComparatorResult getComparatorResult() {
        return this.comparatorResult;
    }

    protected void setComparatorResult(ComparatorResult r) {
        this.comparatorResult = r;
    }

    public DataType getDataType() {
        return this.dataType;
    }

    protected void setDataType(DataType type) {
        this.dataType = type;
    }

    public Status getStatus() {
        return this.status;
    }

    protected void setStatus(Status status) {
        this.status = status;
    }

    public double getWeight() {
        return weightValue.getWeight();
    }

    public int getNumberOfDecimalPlaces() {
        return weightValue.getDecimalPlaces();
    }

    protected void setWeightValue(WeightReading value) {
        this.weightValue = value;
    }

    public String getRawString() {
        // Decodes with the platform default charset; an empty rawBytes gives an empty string.
        return new String(rawBytes);
    }
}
