package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

import java.io.IOException;

public interface IUserActions {
	public void launchScanner(String string, String string2, String string3, String string4, String string5);

	void saveData(Boolean connectionStatus,
				  String timeStamp,
				  String sHb,
				  int unit,
				  String line1,
				  String line2,
				  String line3, String line4, String line5);

	void requestToSaveDialog();
	void startHistoryLauncher();
	void deleteHistoryItem(int id);
	void updateNotifications(int numberOfRecords);
	boolean isRecordAvailable(String name);
	/**
	 * The values are in the order HistoryDetailFragment indexes them: id, time, Hb, unit, then
	 * field name/value pairs.
	 */
	void startHistoryDetailFragment(String... message);
	/**
	 * HistoryDetailFragment passes the record id parsed from "ID<n>".
	 */
	void requestToDeleteDialog(int position);
	void deleteAllHistory();
	void sendEmail() throws IOException;
	void updateDisplay(Boolean displayMode);

}
