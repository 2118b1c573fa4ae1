/*
 * Holds one value in three unit fields, gBydL, gByL and mmolByL, filled by its constructor.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

public class StoredHbValue {
    double gBydL;
    double gByL;
    double mmolByL;

    StoredHbValue(double gBydL, double gByL, double mmolByL) {
        this.gBydL = gBydL;
        this.gByL = gByL;
        this.mmolByL = mmolByL;
    }
}
