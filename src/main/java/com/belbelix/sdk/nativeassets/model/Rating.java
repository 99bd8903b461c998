package com.belbelix.sdk.nativeassets.model;

/**
 * A star rating.
 */
public final class Rating {

    private final double value;

    /**
     * The value is kept as given; no range is checked here.
     */
    public Rating(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
