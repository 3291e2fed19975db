/*
 * Listener that HttpFileUploadService notifies of file count, per-file progress, server reply and
 * errors.
 */
package common.lib.http;

public interface HttpFileUploadServiceInterface {
	public void onStart(int file_cnt);
	public void onProgress(int fileno, int percent, long size);
	public void onCompleted(String sJson);
	public void onError(String sMessage);
}
