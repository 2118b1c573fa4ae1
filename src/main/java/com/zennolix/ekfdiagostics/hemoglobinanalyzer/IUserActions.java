/*
 * Callbacks that the host activity implements for the fragments, which cast their context to this
 * type in onAttach. startHistoryDetailFragment takes the 14 strings that HistoryDetailFragment
 * later reads by index. sendEmail may throw IOException, which the detail view logs.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

import java.io.IOException;

public interface IUserActions {
	public void launchScanner(String keyfield, String field2, String field3, String field4, String field5);

	void saveData(Boolean isNewRecord,
				  String timeStamp,
				  String sHb,
				  int unit,
				  String keyfieldValue,
				  String field2Value,
				  String field3Value, String field4Value, String field5Value);

	void requestToSaveDialog();
	void startHistoryLauncher();
	void deleteHistoryItem(int id);
	void updateNotifications(int hbUnit);
	boolean isRecordAvailable(String keyfieldValue);
	void startHistoryDetailFragment(String... message);
	void requestToDeleteDialog(int id);
	void deleteAllHistory();
	void sendEmail() throws IOException;
	void updateDisplay(Boolean displayMode);

}
