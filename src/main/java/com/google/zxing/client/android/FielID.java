/*
 * Enumerates five field identifiers plus INVALID, nested in a holder class.
 */
package com.google.zxing.client.android;

class FielID {
	enum FIELD_ID{
		KEY_FIELD,FIELD2,FIELD3,FIELD4,FIELD5,INVALID
	}
}
