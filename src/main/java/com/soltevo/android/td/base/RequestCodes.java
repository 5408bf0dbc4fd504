/*
 * Holds integer request codes for download actions, each paired with a Legacy twin that starts
 * with the same value, plus an enum listing the states a download can take.
 */
package com.soltevo.android.td.base;

public class RequestCodes
{
	public static int requestDownloadStart = 1001;
	/**
	 * Not final, so each twin can be changed apart from its partner.
	 */
	public static int requestDownloadStartLegacy = 1001;

	public static int requestDownloadPause = 1002;
	public static int requestDownloadPauseLegacy = 1002;

	public static int requestDownloadCancel = 1003;
	public static int requestDownloadCancelLegacy = 1003;

	public static int requestDownloadRemove = 1005;
	public static int requestDownloadRemoveLegacy = 1005;

	public static int requestDownloadResume = 1006;
	public static int requestDownloadResumeLegacy = 1006;

	public static int requestDownloadRetry = 1007;
	public static int requestDownloadRetryLegacy = 1007;

	public static int requestDownloadFinish = 1008;
	public static int requestDownloadFinishLegacy = 1008;

	/**
	 * Each state is a distinct constant.
	 */
	public enum DownloadState
	{
		DOWNLOAD_PENDING,
		DOWNLOAD_QUEUED,
		DOWNLOAD_RUNNING,
		DOWNLOAD_PAUSED,
		DOWNLOAD_COMPLETED,
		DOWNLOAD_FAILED,
		DOWNLOAD_CANCELED,
		DOWNLOAD_RESUMED,
		DOWNLOAD_REMOVED,
		DOWNLOAD_CANCELING,
		DOWNLOAD_FAILING,
		DOWNLOAD_PAUSING,
		DOWNLOAD_NULL,
		DOWNLOAD_FINALIZE

	}

}
