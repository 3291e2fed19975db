/*
 * Listener callbacks that report a download's state changes, progress percentage, finished file
 * path and errors, each keyed by the download's URL.
 */
package common.lib.http;

public interface DownloadInterface {

	public void onDownloadWatting(String sURL);
	public void onDownloadStart(String sURL, String sFilePath);
	public void onDownloadStop(String sURL);
	public void onDownloadPercent(String sURL, int iPercent);
	public void onDownloadComplete(String sURL, String sFilePath);
	public void onDownloadError(String sURL, String sMessage);
}
