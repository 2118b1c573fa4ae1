/*
 * Enumerates five field identifiers: the key field and fields two to five.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

class FieldID {
    enum FIELD_ID {
        KEY_FIELD,
        FIELD2,
        FIELD3,
        FIELD4,
        FIELD5
    }
}
