/*
 * Loads text on a worker thread, then shows it on the main thread and marks the ranges given in
 * markupData. onCreate picks the layout from SearchConfig.showPreviews and styles the text view.
 * It then either starts loadFileInBackground or, in testMode, shows a fixed sample with characters
 * 2 to 4 highlighted. The worker stores the text in the static fileContent and posts the display
 * step back to the main looper. Static fields carry input and output between the launching code,
 * the thread and the activity.
 */
package com.soltevo.android.search.core.viewer;

import android.app.Activity;
import com.soltevo.android.udmpro.R;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.soltevo.android.config.ActionTypes;
import com.soltevo.android.search.core.options.SearchConfig;
import com.soltevo.android.search.core.options.SearchSettings;
import com.soltevo.android.ui.FileUtils;
import com.soltevo.android.ui.ParamMap;
import com.soltevo.android.ui.UiUtils;

import java.io.IOException;
import java.net.URL;

/**
 * Shows the text of a file or web address with highlighted ranges. The static filePath and
 * markupData (null: nothing marked) must be set before the activity starts.
 */
public class TextViewerActivity extends Activity {
	
	public String logTag="TextViewer";
	private EditText textView;
	public static ParamMap documentHolder;
	/**
	 * Static, so the launching code, the worker and the main-thread callback all share them;
	 * fileContent keeps the last loaded text until the next load replaces it.
	 */
	public static String markupData,filePath,fileContent;
	/**
	 * When true, onCreate skips loading and shows the fixed sample.
	 */
	static boolean testMode; 
	private ProgressDialog progressDialog;
	/**
	 * Kept so the worker Runnable can pass the activity to readTextFromSource.
	 */
	private Activity hostActivity;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		hostActivity=this;
		// Shows the saved last folder as a toast on each creation.
		UiUtils.showLongTopToast(this, SearchSettings.getLastDir(this));
		if(SearchConfig.showPreviews)
			setContentView(R.layout.weblayout);
		else
			setContentView(R.layout.textlayout);
		
		
		// Both layouts must contain an EditText with id textview for this cast to succeed.
		textView = (EditText)findViewById(R.id.textview);
		textView.setTextColor(SearchConfig.textColor);
		textView.setBackgroundColor(SearchConfig.backgroundColor);
		textView.setTextSize(15);
		
		//load file in background
		if(!testMode)
			loadFileInBackground();
		else
		{
			textView.setText("This is a test\nThis is another test");
			
			Spannable highlight=textView.getText();
			
			// Span ends are exclusive, so 2 to 4 covers characters 2 and 3, the "is" of "This".
			highlight.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 2, 4,
			  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			highlight.setSpan(
			  new ForegroundColorSpan(Color.BLUE), 
			  2, 
			  4, 
			  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			
			highlight.setSpan(
					  new BackgroundColorSpan(Color.YELLOW), 
					  2, 
					  4, 
					  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
	}
	
	private void loadFileInBackground()
	{
		// Indeterminate dialog, dismissed on the main thread before applyHighlights, so markup it
		// cannot apply does not leave it open.
		progressDialog = ProgressDialog.show(this, 
    			"Please wait", "Loading File", true);
    	
    	Thread loadThread=new Thread(
    			new Runnable(){
    				public void run() 
    				{	
    					// The file or web address is read off the main thread. The result goes to
    					// the static fileContent, which applyHighlights reads.
    					try {
    						// HTTP and HTTPS addresses, matched case-insensitively over the whole
    						// string, are read from URL.openStream; every other path is read as a
    						// filesystem file.
    						fileContent = filePath.matches("(?i)https?://.*") ? FileUtils.readStreamToString(new URL(filePath).openStream(), 32*1024)
    								: FileUtils.readTextFromSource(hostActivity,filePath,
    								ActionTypes.StorageLocation.FILESYSTEM,0);
    					} catch (IOException e) {
    						// Because fileContent is static, clearing it here keeps text from an
    						// earlier load from being shown.
    						fileContent = "";
    						e.printStackTrace();
    					}
    					// views are only touched on the main thread
    					new Handler(Looper.getMainLooper()).post(new Runnable(){
    						public void run() 
    					    {
    							try
    							{
    								try {
    									progressDialog.dismiss();
    									applyHighlights();
    								} catch (Exception e) {
    									e.printStackTrace();
    								}
								}
								finally
								{
									
								}
							}
						});
    				}
    			});
    			// The name makes this thread easy to spot in thread dumps and debuggers.
    			loadThread.setName("loadTextView");
    			loadThread.start();
	}
	
	private void applyHighlights()
	{
		// The SPANNABLE buffer type makes getText return a Spannable, which the setSpan calls
		// below need.
		textView.setText(fileContent, TextView.BufferType.SPANNABLE);
		// With no markup, only the plain text is shown.
		if (markupData == null) return;
		// Entries are split on @@@, each entry on ^^^, and its second part on :::, whose third and
		// fourth fields give the offsets; for example, "a^^^x:::y:::10:::15" marks characters 10
		// through 14.
		String matches[]=markupData.split("@@@");
		Spannable buffer = textView.getText();
		for(int l=0;l<matches.length;l++)
		{
			String parts[]=matches[l].split("\\^\\^\\^");
			String fields[]=parts[1].split(":::");
			// Both offsets start at 0, and a parse failure on the start skips the end as well,
			// leaving an empty span at 0.
			int start=0,end=0;
			try
			{
				start = Integer.parseInt(fields[2]);
				end = Integer.parseInt(fields[3]);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			// Uses the same bold, blue-on-yellow style as the test sample in onCreate.
			buffer.setSpan(new StyleSpan(
					android.graphics.Typeface.BOLD), start,end, 
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			buffer.setSpan(new ForegroundColorSpan(Color.BLUE), start,end, 
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			buffer.setSpan(new BackgroundColorSpan(Color.YELLOW), start,end, 
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
	}
}
