package com.google.mlkit.genai.common;

/**
 * Callback interface for receiving model download progress and status updates.
 */
public interface DownloadCallback {

  /**
   * Called when the download of the model begins.
   * @param bytesDownloaded the byte count reported at the start of the download.
   */
  default void onDownloadStarted(long bytesDownloaded) {}

  /**
   * Called during the download to report progress.
   * @param totalBytesDownloaded the total number of bytes downloaded so far.
   */
  default void onDownloadProgress(long totalBytesDownloaded) {}

  /** Called when the model has been downloaded. */
  default void onDownloadCompleted() {}

  /**
   * Called if the download fails.
   * @param e the exception that caused the download to fail.
   */
  default void onDownloadFailed(GenAiException e) {}
}
