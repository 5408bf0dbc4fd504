/*
 * Shared static values: an app prefix and tag, action codes in pairs where each Alt field starts
 * equal to its partner, and two error codes. All fields are public and non-final, so any code can
 * reassign them.
 */
package com.soltevo.android.constants;

public class DownloadConstants {
	public static String appPrefix="TURBOD";

	public static int codeStart=1000,codeStartAlt=1000;
	public static int codeResume=1001,codeResumeAlt=1001;
	public static int codeStop=1002,codeStopAlt=1002;
	public static int codePause=1003,codePauseAlt=1003;
	public static int codeCancel=1004,codeCancelAlt=1004;
	public static int codeDelete=1005,codeDeleteAlt=1005;
	public static int codeRetry=1006,codeRetryAlt=1006;
	public static int codeRetryExtra=1006,codeRetryExtraAlt=1006;
	public static int codeComplete=1007,codeCompleteAlt=1007;

	public static String appTag="TDM";

	public static int errorCodeFirst=10001;
	public static int errorCodeSecond=10002;
}
