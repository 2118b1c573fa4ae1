/*
 * Groups one result's values as Strings: id, key field, reading, unit, timestamp and four
 * name/value pairs.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

public class TestResult {
    String  _id, keyfieldName,keyfieldValue, hbReading, hbUnit, timeStamp,
            field2Name, field2Value, field3Name,field3Value, field4Name,field4Value,
            field5Name,field5Value;
}
