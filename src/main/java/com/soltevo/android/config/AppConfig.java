/*
 * Holds app-wide settings as public static fields that other classes read and write directly, with
 * no instance state. Most fields start empty, false or zero and are filled elsewhere, while some
 * carry fixed defaults such as the banner size and the cache limit. loadEula builds eulaText from
 * a translated header naming appDisplayName plus the EULA text read through FileUtils.
 * setGooglePlayParams points reviewUrl and websiteUrl at store links. The static block records the
 * external storage root when the class first loads.
 */
package com.soltevo.android.config;

import android.content.Context;
import com.soltevo.android.udmpro.R;
import android.os.Environment;

import com.google.android.gms.ads.AdSize;
import com.soltevo.android.ui.FileUtils;

import java.io.IOException;
import java.util.ArrayList;

public class AppConfig {
    public static String appVersion="", appDisplayName, appTitle="", upgradeUrl="";
    
    public static boolean proVersion,adsEnabled,mimeTypesShown,updateAvailable,fullVersion,useSystemFolderPicker,trialMode,purchased,premiumUnlocked,videoThumbnailsEnabled,notificationsEnabled,showBannerAds,registerTestDevices;
    public static String errorMessage=null,imageUserAgent,headerText,footerText,rateAppTemplate="<RATE_APP_TEMPLATE>",
    										  appShortName="",playlistName="",sourceUrl="",extraText="",
    										  studioName="SAMPLE STUDIO",
    										  studioWebsite="http://samplestudio.example",
    										  otherLicensesText="OTHER LICENSES NOT FOUND",
    										  otherLicensesHeader="OTHER LICENSES NOT FOUND",
    										  eulaText="EULA NOT FOUND";
    public static int eulaResourceId=R.raw.eula;
    public static boolean thumbnailsShown,fileSizesShown,rateAndShareEnabled=true,sdcardAllowed;
   
    /**
     * Joins the localized heading, the upper-cased display name, a period and a newline;
     * appDisplayName has no default, so it must be set before this runs.
     */
    public static String getEulaHeader(Context ctx)
	{
		String eula=ctx.getResources().getString(R.string.endUserLicenseAgreementFor)+" "+
				appDisplayName.toUpperCase()+".\n";
		return eula;
	}
    public static void loadEula(Context ctx)
	{
		try {
			// On a read failure eulaText goes back to its starting placeholder, so callers get a
			// string rather than an earlier value.
			eulaText=getEulaHeader(ctx)+FileUtils.readEula(ctx);
		} catch (IOException e) {
			e.printStackTrace();
			eulaText="EULA NOT FOUND";
		}
	}
    
    public static String lastSearchQuery ="",helpUrlEs="",helpUrl="",helpUrlIt="",helpUrlPt="",
    					rootPath = "",reviewUrl="",developerEmail="",privacyUrl="",websiteUrl="",facebookUrl="",
    					helpUrlFr="",supportEmail="";
    public static int customAdHeight=50,selectedIndex;
    public static String exportPath="",backupPath="",tempPath="";
    public static ArrayList<String> testDeviceIds=new ArrayList<String>();
    
    public static String adUnitId1="",adUnitId2="",adUnitId3="";
    
    /** ad control parameters */
    public static int customAdWidth =android.view.ViewGroup.LayoutParams.WRAP_CONTENT,bannerPosition =4;
    public static AdSize bannerSize = AdSize.BANNER;
    /**
     * Both providers start unset (null), so code reading them has to handle that case.
     */
    public static ActionTypes.AdProvider primaryAdProvider = null, secondaryAdProvider = null;
    
    public static String externalStoragePath;
    public static boolean isTablet=false,debugLogging=false,dumpFetchedPages=false;
    public static boolean adMobFlag,pastAddInit;
    /** Height of the ad in the new-download dialog. */
    public static int adHeight=android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Points the review and website links at this app's store pages.
     */
    public static void setGooglePlayParams(Context ctx)
    {
        reviewUrl=FileUtils.getMarketUrl(ctx);
        websiteUrl=FileUtils.getPlayStoreUrl(ctx);
    }
    public static int launchCount=0;
    public static boolean delayAdLoad=false;
    
    public static int fileListTextColor=-1;
    public static boolean adsOnTop=false,helpMenuEnabled=true,languageOptionEnabled=false;
    
    /**
     * Cache limit in bytes: 4*1024*1024 = 4,194,304, which is 4 MiB.
     */
    public static long  maxCacheBytes=4*1024*1024;
    /**
     * Runs once at class load, after the field initializers above, so externalStoragePath is set
     * before code outside the class can read it.
     */
    static
    {
    	//current external storage
    	externalStoragePath= Environment.getExternalStorageDirectory().getPath();
    	
    }
}
