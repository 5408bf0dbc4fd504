/*
 * Static helpers for an Android UI: they build and show alert dialogs (plain, editable, spannable,
 * HTML, two and three button, and the EULA), post toasts and handler messages, normalise URLs, log
 * through android.util.Log with an optional on-screen colored log, and switch the app locale.
 * Dialog builders create their views in code, usually inside a ScrollView, and call show()
 * themselves; several theme their views with the activity's alertDialogTheme attribute. The EULA
 * flow and shouldShowVersionNotice share one default SharedPreferences boolean keyed by
 * versionKey, which accepting sets false and declining sets true. changeLocale stores the chosen
 * locale both in the private static currentLocale and under the "locale" preference. The
 * applyLocale methods read only currentLocale, so changeLocale must run earlier in the same
 * process for them to apply a saved locale.
 */
package com.soltevo.android.ui;

import android.app.Activity;
import com.soltevo.android.udmpro.R;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevo.android.config.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class UiUtils {
		//Display text 
    public static void showTextDialog(String title, String content, final Activity act, int textSize) {
    	// The dialog is created without being shown so title, view and button can be set first;
    	// the TextView sits in a ScrollView so long content scrolls.
    	AlertDialog alertDialog = new AlertDialog.Builder(act).create();
 alertDialog.setTitle(title);

 TextView txtView = new TextView(act);
// setTextIsSelectable exists only from API 11 (HONEYCOMB), so older devices get plain
// non-selectable text.
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
txtView.setTextIsSelectable(true);
}
txtView.setText(content);
// textSize is in sp; zero or negative falls back to 20, e.g. showTextDialog(t, c, act, 0) shows
// 20sp text.
if(textSize>0){
	txtView.setTextSize(textSize);
}
else{
	
	txtView.setTextSize(20);
}
txtView.setPadding(10, 10, 10, 10);

ScrollView sv = new ScrollView(act);

    sv.addView(txtView);


 alertDialog.setView(sv);

 // The listener is empty; AlertDialog dismisses itself after any button click, so OK simply closes
 // the dialog.
 alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, act.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
  public void onClick(DialogInterface dialog, int i) {
  }
 });
 alertDialog.show();
}
    
  	//show edit text
  	public static void showEditDialog(final String title, final String contentText, final Activity parentActivity, int textSizeSp) {
    	// textSizeSp is applied as given, with no fallback to a default size as in showTextDialog.
    	final AlertDialog alertDialog = new AlertDialog.Builder(parentActivity).create();
    	alertDialog.setTitle(title);
		final EditText editText = new EditText(parentActivity);
		editText.setText(contentText);
		// Black on white fixes the field's colors so they do not depend on the dialog theme.
		editText.setTextColor(android.graphics.Color.BLACK);
		editText.setBackgroundColor(android.graphics.Color.WHITE);
		editText.setTextSize(textSizeSp);
		editText.setPadding(10, 10, 10, 10);
		ScrollView sv = new ScrollView(parentActivity);
		sv.addView(editText);
		alertDialog.setView(sv);
		
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, parentActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
			}
		});
		alertDialog.show();
  	}
  	
  	//Display text 
    public static void showSpannableDialog(String title, Spannable content, final Activity act) {
    	// With resolveRefs false the theme's alertDialogTheme reference stays in tv, and tv.data
    	// is then used as the theme resource id for the wrapped view contexts below.
    	TypedValue tv = new TypedValue();
    	act.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, tv, false);
    	AlertDialog alertDialog = new AlertDialog.Builder(act).create();
 alertDialog.setTitle(title);

 // The text and scroll views get the dialog theme through ContextThemeWrapper, while the dialog
 // itself is built from the plain activity.
 TextView txtView = new TextView(new ContextThemeWrapper(act, tv.data));

txtView.setText(content);
txtView.setTextSize(15);
txtView.setPadding(10, 10, 10, 10);

ScrollView sv = new ScrollView(new ContextThemeWrapper(act, tv.data));

    sv.addView(txtView);

 alertDialog.setView(sv);

 alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, act.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
  public void onClick(DialogInterface dialog, int i) {
  }
 });
 alertDialog.show();
}

    public static AlertDialog createChoiceDialog(String title, Spannable content, final Activity act, String positiveButtonMessage, DialogInterface.OnClickListener positiveAction,String negativeButtonMessage, DialogInterface.OnClickListener negativeButtonAction, boolean isCancelable) {
    	// Unlike showSpannableDialog, the builder also gets the themed context, so the dialog
    	// frame and its content views share one style.
    	TypedValue tv = new TypedValue();
    	act.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, tv, false);
    	AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(act,tv.data)).create();
 alertDialog.setTitle(title);
 // With isCancelable false, back press and outside touches do not close the dialog, leaving only
 // the two buttons.
 alertDialog.setCancelable(isCancelable);

 TextView txtView = new TextView(new ContextThemeWrapper(act,tv.data));

txtView.setText(content);
txtView.setPadding(10, 10, 10, 10);

ScrollView sv = new ScrollView(new ContextThemeWrapper(act,tv.data));

    sv.addView(txtView);

 alertDialog.setView(sv);

 // A null listener still leaves a button that only dismisses the dialog.
 alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonMessage, positiveAction);
 alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonMessage, negativeButtonAction);
 
 alertDialog.show();
 // Returned after show() so the caller can dismiss it later or reach its buttons.
 return alertDialog;
}
    
    public static AlertDialog showLayoutDialog(String title,String content, Spannable message, final Activity act, String positiveButtonMessage, DialogInterface.OnClickListener positiveAction,String negativeButtonMessage, DialogInterface.OnClickListener negativeButtonAction, boolean isCancelable) {
     	// Shows content as a large 32sp centered heading with the spannable message scrolling
     	// underneath it, both inside a RelativeLayout.
     	TypedValue tv = new TypedValue();
    	act.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, tv, false);
    	AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(act,tv.data)).create();
 alertDialog.setTitle(title);
 alertDialog.setCancelable(isCancelable);

 TextView txtView = new TextView(new ContextThemeWrapper(act,tv.data));

txtView.setText(message);
txtView.setPadding(10, 10, 10, 10);

ScrollView sv = new ScrollView(new ContextThemeWrapper(act,tv.data));

    sv.addView(txtView);
    
    TextView contentView = new TextView(new ContextThemeWrapper(act,tv.data));

    contentView.setText(content);
    contentView.setTextSize(32);
    // The id must be set before lpChild.addRule(BELOW, contentView.getId()) reads it; without it
    // the rule has no anchor and the scroll view would overlap the heading.
    contentView.setId(235485686);
    contentView.setGravity(Gravity.CENTER_HORIZONTAL);
    LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    
    LayoutParams lpChild = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    lpChild.addRule(RelativeLayout.BELOW, contentView.getId());

    
   // contentView is added first, then sv is placed beneath it through lpChild's BELOW rule.
   RelativeLayout rl = new RelativeLayout(act);
   rl.addView(contentView, lp);
   rl.addView(sv, lpChild);
   

 alertDialog.setView(rl);

 alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonMessage, positiveAction);
 alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonMessage, negativeButtonAction);
 
 alertDialog.show();
return alertDialog;
}
    
    
    public static AlertDialog showThreeButtonDialog(String title, Spannable content, final Activity act, String positiveButtonMessage, DialogInterface.OnClickListener positiveAction,String negativeButtonMessage, DialogInterface.OnClickListener negativeButtonAction,String neutralButtonMessage, DialogInterface.OnClickListener neutralButtonAction, boolean isCancelable) {
    	 // Uses the plain activity context rather than the alertDialogTheme wrapper, and forces
    	 // white 20sp text whatever the theme.
    	 AlertDialog alertDialog = new AlertDialog.Builder(act).create();
      alertDialog.setTitle(title);
      alertDialog.setCancelable(isCancelable);

      TextView txtView = new TextView(act);

     txtView.setText(content);
     txtView.setTextColor(Color.WHITE);
     txtView.setTextSize(20);
     txtView.setPadding(10, 10, 10, 10);

     ScrollView sv = new ScrollView(act);

         sv.addView(txtView);

      alertDialog.setView(sv);

      alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonMessage, positiveAction);
      alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonMessage, negativeButtonAction);
      // The neutral button is the third choice; any of the three listeners may be null to just
      // dismiss.
      alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutralButtonMessage, neutralButtonAction);

      alertDialog.show();
      return alertDialog;
    }
    public static  AlertDialog showSingleButtonDialog(final String title, final Spannable content, final Activity act, String positiveButtonMessage, DialogInterface.OnClickListener positiveAction, boolean isCancelable) {
     	// Only the text view gets the themed context; the scroll view uses the plain activity.
     	// With a single positive button and isCancelable false, that button is the only way to
     	// close it.
     	TypedValue tv = new TypedValue();
    	act.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, tv, false);

    	AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(act,tv.data)).create();
 alertDialog.setTitle(title);
 alertDialog.setCancelable(isCancelable);

 TextView txtView = new TextView(new ContextThemeWrapper(act,tv.data));

txtView.setText(content);
txtView.setTextSize(20);
txtView.setPadding(20, 20, 20, 20);
ScrollView sv = new ScrollView(act);

    sv.addView(txtView);

 alertDialog.setView(sv);


 alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonMessage, positiveAction);
 
 alertDialog.show();
 return alertDialog;
}
    
    
  //Display html content
    public static void showWebDialog(String title, String content, final Activity act) {
    	// content must be HTML; the WebView is the dialog's whole view, with no ScrollView because
    	// a WebView scrolls its own content.
    	AlertDialog alertDialog = new AlertDialog.Builder(act).create();
 alertDialog.setTitle(title);
 TypedValue tv = new TypedValue();
 act.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, tv, false);
 
 WebView txtView = new WebView(act);
txtView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

 alertDialog.setView(txtView);

 alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, act.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
  public void onClick(DialogInterface dialog, int i) {
  }
 });
 alertDialog.show();
}
    
    
    
    public static void sendMessageType(Handler target, int messageType){
    	 // obtainMessage binds the message to target, so target's handleMessage receives it on
    	 // target's looper thread; the Bundle carries only an int under "message_type".
    	 Message myMessage=target.obtainMessage();      
    	 Bundle  myBundle = new Bundle();      
    	 myBundle.putInt("message_type", messageType); 
    	 myMessage.setData(myBundle);      
    	 target.sendMessage(myMessage);
    }
    
    
    	 public static void sendTitledMessage(String title,String message,Handler handler){
    	     // Always sends message_type 2 with "title" and "body" strings, so the receiving
    	     // handler must read those two keys when it sees type 2.
    	     Message myMessage=handler.obtainMessage();      
    	     Bundle  myBundle = new Bundle();      
    	     myBundle.putInt("message_type", 2);
    	     myBundle.putString("title", title);
    	     myBundle.putString("body", message);
    	     myMessage.setData(myBundle);      
    	     handler.sendMessage(myMessage);
    	}
    	 
    	 /**
    	  * Goes through logDebug, so nothing is logged unless AppConfig.debugLogging is true.
    	  */
    	 public static void debugLog(String tag, String s){
    		 UiUtils.logDebug(tag, s);
    	 }
    	 
    	 private static void notifyAfterAction(final Activity activity, final String versionKey, final String appVersionName, final Handler handler){
    			// Resets the version flag through VersionPreferences first, then sends
    			// message_type 10; handler must be non-null here, whereas showEulaDialog checks
    			// for null before sending the same type.
    			new VersionPreferences().resetVersionFlag(activity, versionKey, appVersionName);
    			
    			Message myMessage=handler.obtainMessage();      
       			Bundle myBundle=new Bundle();
       			myBundle.putInt("message_type", 10);
       			myMessage.setData(myBundle);      
       			handler.sendMessage(myMessage);
    			
    		}
    	public static void showFatalErrorDialog(final String title,String content, final String header, final Activity act, final String versionKey, final String appVersionName, final Handler handler) {
	                	    	// Shows content as white HTML on a black WebView; OK runs
	                	    	// notifyAfterAction, while cancelling by back press finishes the
	                	    	// activity instead.
	                	    	AlertDialog alertDialog = new AlertDialog.Builder(act).create();
	                	 alertDialog.setTitle(title);
	                	 WebView cs = new WebView(act);
	                	 cs.setBackgroundColor(android.graphics.Color.BLACK);

	 	        // The font tag makes the default text white so it reads on the black background
	 	        // set above.
	 	        cs.loadData("<font color=\"FFFFFF\">"+content+"</font>", "text/html", "UTF-8");
	 	        cs.setPadding(10, 10, 10, 10);

	 	        ScrollView sv = new ScrollView(act);
	 	        sv.addView(cs);

	                	 alertDialog.setView(sv);

	                	 alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, act.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	                	  public void onClick(DialogInterface dialog, int i) {
	                		  notifyAfterAction(act, versionKey, appVersionName, handler);
	                		  
	                	  }
	                	 });
	                	 alertDialog.setOnCancelListener(new OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								// getParent is non-null for an embedded child activity; finishing
								// the parent closes the hosting screen as well.
								if(act.getParent()!=null)
									act.getParent().finish();
								else
								act.finish();
							}
						});
	                	 alertDialog.show();
	                }
    	
    	private static void toastOnMainThread(final Context context, final String text, final int gravity, final int duration){
			// A Handler on the main looper lets any thread call the show*Toast helpers, because
			// the toast is then created and shown on the main thread.
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					Toast toast=Toast.makeText(context, text, duration);
					// The zero offsets keep the toast exactly at the chosen edge or center.
					toast.setGravity(gravity, 0, 0);
					toast.show();
				}
			});
			
		}
    	public static void postToast(final Context context,Handler mHandler, final String text){
			// Posts twice: first onto mHandler's thread, then toastOnMainThread posts again to the
			// main thread, so the long centered toast appears after both queues reach it.
			mHandler.post(new Runnable() {
				public void run() {
					toastOnMainThread(context, text, Gravity.CENTER, Toast.LENGTH_LONG);
				}
			});
		}
		
		/**
		 * The top, bottom and center variants differ only in gravity and duration; top and bottom
		 * toasts are also centered horizontally.
		 */
		public static void showLongTopToast(Context context, String text){
			toastOnMainThread(context, text, Gravity.TOP | Gravity.CENTER_HORIZONTAL, Toast.LENGTH_LONG);
			
		}
		
		public static void showShortTopToast(Context context, String text){
			toastOnMainThread(context, text, Gravity.TOP | Gravity.CENTER_HORIZONTAL, Toast.LENGTH_SHORT);	
		}
		
		/**
		 * Same gravity and duration as showLongTopToast.
		 */
		public static void showLongTopToastAgain(Context context, String text){
			toastOnMainThread(context, text, Gravity.TOP | Gravity.CENTER_HORIZONTAL, Toast.LENGTH_LONG);
			
		}

		
		
		public static void showShortBottomToast(Context context,
				String text) {
			 toastOnMainThread(context, text, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Toast.LENGTH_SHORT);
			
		}
		

		
		public static void showLongCenterToast(Context context, String text){
			toastOnMainThread(context, text, Gravity.CENTER, Toast.LENGTH_LONG);
			
		}
		

		public static void showShortCenterToast(Context context,
				String text) {
			 toastOnMainThread(context, text, Gravity.CENTER, Toast.LENGTH_SHORT);
			
		}

		public static void showLongBottomToast(Context context, String text){
			toastOnMainThread(context, text, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Toast.LENGTH_LONG);
			
		}
		
	  /**
	   * url must be non-null. Anything not starting with the http or https scheme gets the http
	   * prefix, so a bare host gains it and a string with another scheme is prefixed too.
	   */
	  public static String ensureHttpPrefix(String url){

		  if(!(url.startsWith("http://")||url.startsWith("https://"))){//there is no http:// prefix
				url="http://"+url;
			}
		  return url;
	  }
	/**
	 * null is returned unchanged. Without an http or https scheme, forceNewSearch true and text
	 * with no dot or with a space turns into a Google search query; otherwise the http prefix is
	 * added. E.g. "cats dogs" with forceNewSearch true becomes a search, while "abc.de" becomes an
	 * http address.
	 */
	public static String normalizeUrl(String url, boolean forceNewSearch) {

		if(url!=null&&!(url.startsWith("http://")||url.startsWith("https://"))){//there is no http:// prefix
			if(forceNewSearch&&((!url.contains("."))||url.contains(" "))){//interpret as google search
				url="https://www.google.com/?#q="+url;
			}		
			else{
				url="http://"+url;
	
			}
			
		}
		return url;
	}
	
	
	
	// Shows the EULA to the user for approval; accepting clears the flag
	//flag's purpose is to tell the program to show the message next time
	public static void showEulaDialog(final Activity activity, final String versionKey, final Handler handler){
					// The version name goes into the title as the display name, then " v", then
					// the version, e.g. " v1.2".
					String appVersionName=getAppVersionName(activity);
				
					    	TypedValue typedValue = new TypedValue();
					    	// res only decides which log line is written; typedValue.data is used
					    	// for the themed contexts either way.
					    	boolean res=activity.getTheme().resolveAttribute(android.R.attr.alertDialogTheme,typedValue,false);
					    	if(!res){
					    		UiUtils.logError("Theme", "Could not get theme");
					    	}
					    	else{
					    		UiUtils.logDebug("Theme", "Found theme: "+android.R.attr.alertDialogTheme);
					    	}
					    	AlertDialog eula = new AlertDialog.Builder(activity).create();
					        eula.setTitle(AppConfig.appDisplayName + " v" + appVersionName);
					        // Layout: headerView on top and the tappable eulaHeaderView below it;
					        // eulaScroll with the full text is added only after eulaHeaderView is
					        // tapped.
					        final RelativeLayout rootLayout= new RelativeLayout(activity);
					        rootLayout.setId(1005);
					        final TextView headerView = new TextView(new ContextThemeWrapper(activity,typedValue.data));
					        headerView.setText(activity.getResources().getString(R.string.thisSoftwareComesWithAlicense));
					        headerView.setPadding(20, 20, 20, 20);
					        // These ids let RelativeLayout rules refer to the views, so each must
					        // be set before a rule reads it through getId().
					        headerView.setId(123345);
					        
					        final LayoutParams headerLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					        final TextView eulaView = new TextView(new ContextThemeWrapper(activity,typedValue.data));
					        
					        final LayoutParams scrollLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					        final ScrollView eulaScroll = new ScrollView(new ContextThemeWrapper(activity,typedValue.data));
							LayoutParams eulaHeaderLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					        
					        final TextView eulaHeaderView = new TextView(new ContextThemeWrapper(activity,typedValue.data));
					        final SpannableStringBuilder eulaHeader=new SpannableStringBuilder();
					        eulaHeader.append(activity.getResources().getString(R.string.termsOfLicense));
							eulaHeader.setSpan(new UnderlineSpan(), 0, eulaHeader.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					        eulaHeaderView.setText(eulaHeader);
					        eulaHeaderView.setId(154455);
					        eulaHeaderView.setGravity(Gravity.CENTER_HORIZONTAL);
						    eulaHeaderView.setPadding(20, 20, 20, 20);

							// Places the tappable terms header under headerView, whose id is
							// already set.
							eulaHeaderLp.addRule(RelativeLayout.BELOW, headerView.getId());
					        
							// tapping the terms header reveals the full license text
							eulaHeaderView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Hides both headers and inserts the scroll view. The rules go
									// into scrollLp after addView, which works because the view
									// keeps this same params object and the rules take effect at
									// the layout pass these changes trigger.
									headerView.setVisibility(View.GONE);
									rootLayout.addView(eulaScroll, scrollLp);
									scrollLp.addRule(RelativeLayout.BELOW, headerView.getId());
									scrollLp.addRule(RelativeLayout.ABOVE, eulaHeaderView.getId());
									eulaHeaderView.setVisibility(View.GONE);
								}
							});
							 
							try {
								// The full text is stored in the shared AppConfig.eulaText; on
								// IOException a fallback text is used and the dialog still opens.
								AppConfig.eulaText=AppConfig.getEulaHeader(activity)+FileUtils.readEula(activity);
							} catch (IOException e) {
								e.printStackTrace();
								AppConfig.eulaText="EULA NOT FOUND";
							}
					        eulaView.setText(AppConfig.eulaText);
					        eulaScroll.addView(eulaView);
					        eulaScroll.setId(1233455);
					        eulaScroll.setPadding(20, 20, 20, 20);
					        
					        rootLayout.addView(headerView,headerLp);
					        rootLayout.addView(eulaHeaderView, eulaHeaderLp);
					        
							eula.setView(rootLayout);
					        // Accepting stores false under versionKey, so shouldShowVersionNotice
					        // returns false from then on, and sends message_type 10 when a handler
					        // was given.
					        eula.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.iaccept), new DialogInterface.OnClickListener() {
					    	    public void onClick(DialogInterface dialog, int which) { 
					    	    	clearPreferenceFlag(activity, versionKey);
					    	    	if(handler!=null){
					    	    		sendMessageType(handler, 10);
					    	    	}
					    	        }
					    	    });

					        	eula.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(R.string.idonotaccept), new DialogInterface.OnClickListener() {
					             	    public void onClick(DialogInterface dialog, int which) {
					             	        // An empty postfix makes the key versionKey itself,
					             	        // set true so the notice shows again on next start.
					             	        // commit writes before System.exit ends the process,
					             	        // and notifications are cancelled first so none
					             	        // outlive it.
					             	        setVersionedFlag(activity, "", versionKey);
					             	       Notifier.cancelAll2(activity);
					             	       System.exit(0);
					             	
					             		}
					             		});

					        	
					        	
					        	 // Back press: while the flag is true or missing, the
					        	 // notifications are cancelled and the process exits as on a
					        	 // decline, but without writing the flag; once accepted, the
					        	 // dialog just closes.
					        	 eula.setOnCancelListener(new OnCancelListener() {
									
									@Override
									public void onCancel(DialogInterface dialog) {
										//while the notice is still pending, the user must accept
										if(shouldShowVersionNotice(activity, versionKey)){
											Notifier.cancelAll2(activity);
											System.exit(0);
										}
									}
								});
					        	
					        	eula.show();
					        	
						
					
				}
	
	 /**
	  * Looks up the application's own package, whatever Java package the activity class lives in.
	  */
	 public static String getAppVersionName(Activity activity){
		    	String appVersionName=null;
				PackageInfo appPackageInfo = null;
				try {
					// The versionName read here is the one declared for the app package, e.g.
					// "1.2".
					appPackageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e2) {
					e2.printStackTrace();
				}
				appVersionName = appPackageInfo.versionName;
				return appVersionName;
	    } 
	 
	 /**
	  * The flag key is versionKey itself, e.g. "v1.2", the key that accepting and declining the EULA
	  * write. A missing key reads as true.
	  */
	 public static boolean shouldShowVersionNotice(Context context, String versionKey){
		 PackageInfo appPackageInfo = null;
		 try {
			 appPackageInfo = context.getPackageManager().getPackageInfo(context.getClass().getPackage().getName(),PackageManager.GET_META_DATA);
		 } catch (PackageManager.NameNotFoundException e2) {
			 e2.printStackTrace();
		 }
		 // Stays true until clearPreferenceFlag writes false for this key; a later decline writes
		 // true again.
		 return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(versionKey, true);
	 }
	 
	 public static boolean getBooleanPreference(Context context, String code){
			 // Reads any boolean from the default preferences, treating a missing key as true, the
			 // same default shouldShowVersionNotice uses.
			 SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	        	return sPrefs.getBoolean(code, true);
	    }
		
		public static void clearPreferenceFlag(final Context context, final String flag){
			 // Writes false under flag; commit saves synchronously before returning.
			 SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sPrefs.edit();
			editor.putBoolean(flag, false);
			editor.commit();
		}
		
		 public static void  setVersionedFlag(Activity activity, String postfix, String flag){
				// Writes true under flag+postfix, e.g. flag "v1.2" with postfix "" gives key
				// "v1.2"; a non-empty postfix yields a key shouldShowVersionNotice does not read.
				SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor editor = sPrefs.edit();
				editor.putBoolean(flag+postfix, true);
				editor.commit();
			}
	
	
	
	
	/**
	 * Every log helper is a no-op unless AppConfig.debugLogging is true. When it is, the line also
	 * goes to logView in a per-level color; warnings and verbose share green.
	 */
	public static void logWarning(String tag, String s){
			if(AppConfig.debugLogging){
				Log.w(tag, s);
				appendToLogView("W/"+tag, s, Color.GREEN);
			}
	}
	
public static void logVerbose(String tag, String s){
			if(AppConfig.debugLogging){
				Log.v(tag, s);
				appendToLogView("V/"+tag, s, Color.GREEN);
	
			}
	}
	
	public static void logDebug(String tag, String s){
		if(AppConfig.debugLogging){
			Log.d(tag, s);
						// The prefix letter mirrors the android.util.Log level, e.g. tag "UIUtils"
						// is shown as "D/UIUtils".
						appendToLogView("D/"+tag, s, Color.WHITE);
	
		}
	}
	
	public static void logInfo(String tag, String s){
			if(AppConfig.debugLogging){
				Log.i(tag, s);
						appendToLogView("I/"+tag, s, Color.YELLOW);
	
			}
	}


	
	public static void logError(String tag, String s){
			if(AppConfig.debugLogging){
					Log.e(tag, s);
					appendToLogView("E/"+tag, s, Color.RED);
		
				}
	}
	
	/**
	 * Assigned from outside this class; while logView is null, appendToLogView does nothing.
	 */
	public static ScrollView  logScrollView;
	public static TextView logView;
	/**
	 * TextView.append must run on the UI thread, so the entry is posted to the main looper; the
	 * short-lived minimum-priority thread only does that posting, so the caller does not wait for
	 * the append.
	 */
	private static void appendToLogView(final String tag, final String message, final int textColor){
		
		if(logView!=null){
			Thread thread=new Thread(new Runnable() {
				
				public void run() {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						public void run() {
							appendColoredLog(tag, message, textColor);
						}
					});
					
				}
			});
			thread.setName("DownloadManagerDeleteFromDisk");
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	
	}
	

	
	
	
	 /**
	  * Returns minute:second:millisecond zero-padded to 2, 2 and 3 digits, e.g. minute 7, second
	  * 3, millisecond 45 gives "07:03:045".
	  */
	 private static String currentTimestamp() {
	       Calendar c = Calendar.getInstance();

	        int year=c.get(Calendar.YEAR);
	        int month=c.get(Calendar.MONTH);
	        int day=c.get(Calendar.DAY_OF_MONTH);
	        int hour=c.get(Calendar.HOUR_OF_DAY);
	        String minute=""+c.get(Calendar.MINUTE);
	        while(minute.length()<2)
				minute="0"+minute;
	        String second=""+c.get(Calendar.SECOND);
	        while(second.length()<2)
				second="0"+second;
	        String millisecond=""+c.get(Calendar.MILLISECOND);
	        while(millisecond.length()<3)
				millisecond="0"+millisecond;
	        return minute+":"+second+":"+millisecond;
	    }
	 
	 private static void appendColoredLog(final String tag,final String message, final int textColor){
	       // Builds one entry "\n<timestamp> <tag> <message>", e.g. "\n07:03:045 D/UIUtils done";
	       // it must run on the main thread because it touches logView.
	       SpannableStringBuilder ssb = new SpannableStringBuilder();

	       ssb.append("\n");

	       //append timestamp

	       ssb.append(UiUtils.currentTimestamp());

	       //append tag
	       ssb.append(" ");
	      ssb.append(tag);

	       //append space and message
	       ssb.append(" ");
	       ssb.append(message);
	       
	         // The color span covers the whole entry, leading newline included.
	         ssb.setSpan(new ForegroundColorSpan(textColor), 0,
	       		 ssb.length(),  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

	         logView.append(ssb);
	    
	    }
	 
	  //works with any activity
		public static void setKeepScreen(final Activity activity, final boolean keepOn) {
			// Sets keep-screen-on on the content view; Android honours it only while that view is
			// shown in a window, so it ends when the activity leaves the screen.
			activity.getWindow().getDecorView().findViewById(android.R.id.content).setKeepScreenOn(keepOn);
		}
		
		 
			 public static ArrayList<String> getSupportedLanguages(){
				 // Display names in index order; the positions match languageCodeFor and
				 // languageIndexFor, e.g. index 3 is Italiano and "it".
				 ArrayList<String> supportedLanguages=new ArrayList<String>();
			 	supportedLanguages.add("English");
			 	supportedLanguages.add("Español");
			 	supportedLanguages.add("Français");
			 	supportedLanguages.add("Italiano");
			 	supportedLanguages.add("Português");
			 return supportedLanguages;
			 }
		 	
			 public static String languageCodeFor(int languageIndex){
				 // Any index outside 0 to 4 falls back to "en".
				 String languageCode="en";//english
					if(languageIndex==4){//portuguese
						languageCode="pt";
					}
					else 
						if(languageIndex==3){//italian
							languageCode="it";
					}
						else if(languageIndex==2){//french
							languageCode="fr";
				}
						else if(languageIndex==1){//spanish
							languageCode="es";
				}
						else if(languageIndex==0){//english
							languageCode="en";
				}
					
					return languageCode;
			 }
			 
			 public static int languageIndexFor(String defaultLanguageCode){
				 int languageIndex=0;
				 // Only the first two characters are compared, e.g. "pt_BR" gives 4; an unknown
				 // code gives 0 (English), and a string shorter than two characters makes
				 // substring throw.
				 String code=defaultLanguageCode.substring(0, 2);
				 
				 if(code.equals("en")){//english
					 languageIndex=0;
					}
					else 
						 if(code.equals("es")){//spanish
							 languageIndex=1;
							}
							else 
						if(code.equals("fr")){//french
							languageIndex=2;
					}
					else if(code.equals("it")){//Italian
						languageIndex=3;
				}
					else if(code.equals("pt")){//Portuguese
						languageIndex=4;
			}
				 return languageIndex;
			 }
			 
			 /**
			  * Set only by changeLocale and read by both applyLocale methods.
			  */
			 private static Locale currentLocale;
				/**
				 * Change device locale in application
				 * @param context activity context
				 * @param locale that to change
				 * @param changeAppLocale true to restart the app so the new locale is applied
				 */
				public static void changeLocale(final Context context, Locale locale, boolean changeAppLocale){
					
					// Assigned before the null check, so changeLocale(ctx, null, ...) clears
					// currentLocale without touching the preference or the default locale.
					currentLocale=locale;
					
					if(currentLocale!=null){
						// Saved as Locale.toString(), e.g. "pt_BR", the same form readSavedLocale
						// returns.
						saveLocale(context, locale.toString());
						Locale.setDefault(currentLocale);
					
						if(changeAppLocale){
							// The toast is shown before the 3000 ms delay so the user sees it
							// before OkyApplication.restartApp runs on the main thread.
							UiUtils.showShortCenterToast(context, context.getResources().getString(R.string.PleaseWaitRestartingApp));
							
							final Handler mainHandler = new Handler(Looper.getMainLooper());
							mainHandler.postDelayed(new Runnable() {
							    @Override
							    public void run() {
							        	OkyApplication.restartApp(context);
							    }
							    
							}, 3000);
						}
					}
					
				}
				
				
				public static void applyLocaleToApplication(final Application application, Configuration configuration) {
			        	UiUtils.logDebug("UIUtils", "Updating Config for old version: "+currentLocale);
			            // Copies the passed configuration so the caller's object is left
			            // unchanged, then updates the base context's resources in place.
			            configuration = new Configuration(configuration);
			            configuration.locale = currentLocale;
			            final Resources resources = application.getBaseContext().getResources();
			            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
			        
			    }
				
				//applies the saved locale to the given context; returns the configuration used
			    public static Configuration applyLocaleConfiguration(final ContextThemeWrapper contextThemeWrapper, Configuration configuration) {
			    	Configuration config=null;
			        // Below API 17 the locale is forced by updating the Resources in place, which
			        // needs a non-null configuration; a null configuration there falls to the last
			        // branch and returns null.
			        if (currentLocale != null && configuration != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			        	UiUtils.logDebug("UIUtils", "Updating Config for old version: "+currentLocale);
			            config = new Configuration(configuration);
			            config.locale = currentLocale;
			            final Resources resources = contextThemeWrapper.getResources();
			            resources.updateConfiguration(config, resources.getDisplayMetrics());
			        }
			        else if (currentLocale != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			        	UiUtils.logDebug("UIUtils", "Updating Config for new version: "+currentLocale);

			        	// From API 17 an override configuration is applied instead; a null
			        	// configuration starts from an empty one.
			        	if(configuration==null)
							config = new Configuration();
						else
								config = new Configuration(configuration);
							config.setLocale(currentLocale);
					// applyOverrideConfiguration throws IllegalStateException once the wrapper's
					// resources have been fetched, so it must run early, as in
					// LocalizedPreferenceActivity's constructor; a failure is only logged.
					try{
						contextThemeWrapper.applyOverrideConfiguration(config);
					}
					catch(Exception e){
						UiUtils.logError("UIUtils", "Could not change Locale while configuration changed");
					}
			        }
			        else {
			        	// No locale chosen yet, or an old API with a null configuration: the input
			        	// is returned unchanged.
			        	config = configuration;
			        }
			        return config;
			    }
			    
			    public static String getSavedLocale(Context context){
			    	return readSavedLocale(context);
			    }
			    
			    /**
				 * Store locale country code to preferences
				 * @param context activity context
				 * @param code to save
				 */
				public static void saveLocale(Context context, String code){
					// commit writes synchronously, so a restart right after still finds the value.
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);		
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("locale", code);
					editor.commit();
				}
				
				public static String readSavedLocale(Context context){
					// When nothing was saved, the device default locale's toString is returned,
					// e.g. "en_US".
					Locale locale=Locale.getDefault();
					String defaultLocaleString=locale.toString();
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);		
					String localeName=sp.getString("locale", defaultLocaleString);
					
					return localeName;
				}
				
}
