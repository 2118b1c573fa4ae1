/*
 * Plain mutable holder for one field's settings: enabled, persistent and mandatory flags, a name,
 * an identifier start and value, and a barcode start and length. The package-private constructor
 * sets them all, and each has a getter and setter. Nothing is checked, so negative positions or
 * null strings are stored as given.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

public class Field {
    private boolean isEnable;
    private boolean isPersistent;
    private boolean isMandatory;
    private String fieldName;
    private int identifierStart;
    private String identifierVal;
    private int barcodeStart;
    private int barcodeLength;

    /**
     * Arguments map in order onto the fields; the three flags come first, then name, identifier
     * start and value, then barcode start and length.
     */
    Field(boolean enable, boolean persistent, boolean mandatory, String name, int iStart, String iVal, int bStart, int bLen) {
        isEnable = enable;
        isPersistent = persistent;
        isMandatory = mandatory;
        fieldName = name;
        identifierStart = iStart;
        identifierVal = iVal;
        barcodeStart = bStart;
        barcodeLength = bLen;
    }

    public int getBarcodeLength() {
        return barcodeLength;
    }

    public int getBarcodeStart() {
        return barcodeStart;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getIdentifierStart() {
        return identifierStart;
    }

    public String getIdentifierVal() {
        return identifierVal;
    }

    /**
     * Getter names use the isX form for the three flags, matching the setters setEnable,
     * setMandatory and setPersistent.
     */
    public boolean isEnable() {
        return isEnable;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public boolean isPersistent() {
        return isPersistent;
    }

    public void setBarcodeLength(int barcodeLength) {
        this.barcodeLength = barcodeLength;
    }

    public void setBarcodeStart(int barcodeStart) {
        this.barcodeStart = barcodeStart;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setIdentifierStart(int identifierStart) {
        this.identifierStart = identifierStart;
    }

    public void setIdentifierVal(String identifierVal) {
        this.identifierVal = identifierVal;
    }

    public void setMandatory(boolean mandatory) {
        isMandatory = mandatory;
    }

    public void setPersistent(boolean persistent) {
        isPersistent = persistent;
    }
}
