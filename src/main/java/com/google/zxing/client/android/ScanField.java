package com.google.zxing.client.android;

/**
 * Mutable settings for one scanned field. Start and length values are stored as given, with no
 * range checks.
 */
public class ScanField {

	private boolean isEnable;
	private String fieldName;
	private int idStart;
	private int idLength;
	private String idValue;
	private int barStart;
	private int barLength;

	/**
	 * 
	 * @param fieldName
	 * @param isEnable
	 * @param idStart
	 * @param idValue
	 * @param barStart
	 * @param barLength
	 */
	ScanField(String fieldName, boolean isEnable, int idStart, String idValue,
			int barStart, int barLength) {
		// idLength is not a constructor parameter, so it stays 0 until setIdLength is called.
		this.fieldName = fieldName;
		this.isEnable = isEnable;
		this.idStart = idStart;
		this.idValue = idValue;
		this.barStart = barStart;
		this.barLength = barLength;
	}

	/**
	 * @return the barLength
	 */
	public int getBarLength() {
		return barLength;
	}

	/**
	 * @return the barStart
	 */
	public int getBarStart() {
		return barStart;
	}

	/**
	 * @return the fieldName
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * @return the idLength
	 */
	public int getIdLength() {
		return idLength;
	}

	/**
	 * @return the idStart
	 */
	public int getIdStart() {
		return idStart;
	}

	/**
	 * @return the idValue
	 */
	public String getIdValue() {
		return idValue;
	}

	/**
	 * @return the isEnable
	 */
	public boolean isEnable() {
		return isEnable;
	}

	/**
	 * @param barLength
	 *            the barLength to set
	 */
	public void setBarLength(int barLength) {
		this.barLength = barLength;
	}

	/**
	 * @param barStart
	 *            the barStart to set
	 */
	public void setBarStart(int barStart) {
		this.barStart = barStart;
	}

	/**
	 * @param isEnable
	 *            the isEnable to set
	 */
	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}

	/**
	 * @param fieldName
	 *            the fieldName to set
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * @param idLength
	 *            the idLength to set
	 */
	public void setIdLength(int idLength) {
		this.idLength = idLength;
	}

	/**
	 * @param idStart
	 *            the idStart to set
	 */
	public void setIdStart(int idStart) {
		this.idStart = idStart;
	}

	/**
	 * @param idValue
	 *            the idValue to set
	 */
	public void setIdValue(String idValue) {
		this.idValue = idValue;
	}

}
