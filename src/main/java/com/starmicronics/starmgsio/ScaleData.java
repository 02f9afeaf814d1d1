package com.starmicronics.starmgsio;

/**
 * The interface for a class that represents the settling state and reported measurements of a scale.
 */
public interface ScaleData {
    /**
     * The scale units.
     */
    enum Unit {
        INVALID, MG, G, KG, CT, MOM, OZ, LB, OZT, DWT, GN, TLH, TLS, TLT, TO, MSG, BAT, PCS, PERCENT,
        COEFFICIENT
        ;


        /**
         * This gives the short display label, not the constant name, so it cannot be fed back to
         * valueOf. Use name() for a round trip.
         */
        @Override
        public String toString()
        {
            String unit = "";

            switch(this) {
                case MG:
                    unit = "mg"; break;
                case G:
                    unit = "g"; break;
                case KG:
                    unit = "kg"; break;
                case CT:
                    unit = "ct"; break;
                case MOM:
                    unit = "mom"; break;
                case OZ:
                    unit = "oz"; break;
                case LB:
                    unit = "lb"; break;
                case OZT:
                    unit = "ozt"; break;
                case DWT:
                    unit = "dwt"; break;
                // GN prints as "gr", BAT as "bht" and TO as "tola", so these labels differ from
                // the constant names.
                case GN:
                    unit = "gr"; break;
                // TLH, TLS and TLT all print as "tl", so the label alone cannot tell them apart.
                case TLH:
                case TLS:
                case TLT:
                    unit = "tl"; break;
                case TO:
                    unit = "tola"; break;
                case MSG:
                    unit = "msg"; break;
                case BAT:
                    unit = "bht"; break;
                case PCS:
                    unit = "PCS"; break;
                case PERCENT:
                    unit = "%"; break;
                case COEFFICIENT:
                    unit = "MUL"; break;
                // INVALID and any unlisted value print as "INVALID".
                case INVALID:
                default:
                    unit = "INVALID"; break;
            }

            return unit;
        }
    }

    /**
     * The scale settling state.
     */
    enum Status {
        INVALID, STABLE, UNSTABLE, ERROR
    }

    /**
     * The quantity referred to by the reported value, <i>e.g.</i> Total, Net weight.
     */
    enum DataType {
        INVALID, NET_NOT_TARED, NET, TARE, PRESET_TARE, TOTAL, UNIT, GROSS
    }

    /**
     * Result when the setting <b>Result Send Mode</b> data is <b>C (compare mode)</b>.
     */
    enum ComparatorResult {
        INVALID, SHORTAGE, OK, OVER
    }

    /**
     * Reported weight.
     *
     * @return Returns the weight transmitted from the scale.
     */
    double getWeight();

    /**
     * Reported unit.
     *
     * @return Returns the unit transmitted from the scale.
     * @retval INVALID The unit is not set; something is wrong with the scale.
     */
    Unit getUnit();

    /**
     * Reported weight setting state.
     *
     * @return Returns the stability code transmitted from the scale.
     */
    Status getStatus();

    /**
     * Reported data type.
     *
     * @return Returns the data type transmitted from a scale.
     */
    DataType getDataType();

    /**
     * Reported Comparator value.
     *
     * @return Returns the Comparator value transmitted from a scale.
     */
    ComparatorResult getComparatorResult();

    /**
     * Retrieves the number of decimal places from the weight string retrieved.
     *
     * @return the number of decimal places of the reported weight.
     */
    int getNumberOfDecimalPlaces();

    /**
     * Retrieves the raw value message retrieved from the scale in String form of its raw message.
     * @return the raw message from the scale.
     */
    String getRawString();
}
