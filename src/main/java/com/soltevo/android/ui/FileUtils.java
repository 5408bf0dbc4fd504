/*
 * Static helpers for files, streams and intents, with no fields, so each call stands on its own.
 * Deletions run on low-priority worker threads. The share and open helpers build ACTION_SEND or
 * ACTION_VIEW intents, get a URI from OkyFile and a MIME type from MimeTypeTable via
 * getPathExtension, and turn launch failures into toasts. The reading helpers open an asset, a
 * file or a raw resource as a stream and turn it into a String, lines or bytes. The path helpers
 * split plain paths and document URI strings by their last slash, dot or colon.
 */
package com.soltevo.android.ui;

import android.app.Activity;
import com.soltevo.android.udmpro.R;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.provider.DocumentFile;

import com.soltevo.android.config.ActionTypes.StorageLocation;
import com.soltevo.android.config.AppConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

 public class FileUtils {
	 
	/**
	 * Returns at once and reports nothing to the caller. A worker thread deletes the path only if
	 * it exists and is not a directory, and logs whether delete succeeded. Before that,
	 * System.gc() runs on the calling thread.
	 */
	public static void deleteFileInBackground(final String filePath)    {
		System.gc();
		Thread thread = new Thread(new Runnable() { public void run() {
			try {	
				File file = new File(filePath);
		
		         if (file.exists() && !file.isDirectory()) {
		     		UiUtils.logDebug("FileUtils", "Attempt to Delete file: "+file.getPath());
		 		
		    	 	try {
		    	 		// Tries to clear a read-only flag before deleting. The NoSuchMethodError
		    	 		// catch lets the delete still run on a runtime without this method.
		    	 		file.setWritable(true);
		        	} catch (NoSuchMethodError nsme) {}
		
		        	boolean result = file.delete();
		        	if (result) {
		        		UiUtils.logDebug("FileUtils", "Delete file Success: "+file.getPath());
		        	} else {
		        		UiUtils.logDebug("FileUtils", "Delete file Failure: "+file.getPath());
		        	}
		        }
		      } catch (Exception ex) { 	
		      	 ex.printStackTrace();
		      	 UiUtils.logDebug("FileUtils","Delete Thread Exception: "+ex.getMessage());
		      }		
			}});
		thread.setName("DownloadManagerDeleteFromDisk");	    
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	
	/**
	 * Deletes each path in order on one worker thread. A failed delete does not stop the loop, but
	 * an exception ends it and skips the remaining paths. Missing paths and directories are
	 * skipped without counting as failures.
	 */
	public static void deleteFilesInBackground(final Context context, final String[] filePaths)    {
		Thread thread = new Thread(new Runnable() { public void run() {
			boolean someFilesNotDeleted = false;
			try {
				for (int i=0;i<filePaths.length;i++) {
					File file = new File(filePaths[i]);
			
			         if (file.exists() && !file.isDirectory()) {
			     		UiUtils.logDebug("FileUtils", "Attempt to Delete file: "+file.getPath());
			 		
			    	 	try {
			    	 		file.setWritable(true);
			        	} catch (NoSuchMethodError nsme) {}
			
			        	boolean result = file.delete();
			        	if (result) {
			        		UiUtils.logDebug("FileUtils", "Delete file Success: "+file.getPath());
			        	} else {
			        		// Only a delete that returns false sets this flag, so exceptions and
			        		// skipped paths never trigger the toast.
			        		someFilesNotDeleted = true;
			        		UiUtils.logError("FileUtils", "Delete file Failure: "+file.getPath());
			        	}
			        }
				}
		      } catch (Exception ex) { 	
		      	 ex.printStackTrace();
		      	 UiUtils.logDebug("FileUtils","Delete Thread Exception: "+ex.getMessage());
		      } finally {
		    	  // Runs after an exception too, so failures seen before the exception are still
		    	  // reported. The toast is requested from the worker thread.
		    	  if (someFilesNotDeleted) {
			      	 	UiUtils.showLongCenterToast(context, context.getResources().getString(R.string.someFilesNotDeleted));
			      }
		      }
		}});
		thread.setName("DownloadManagerDeleteFromDisk");	    
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	/**
	 * Starts the send intent directly, without a chooser. Any exception from startActivity, such
	 * as no app for text/plain, becomes a toast.
	 */
	public static void shareText(Activity activity, String text, String subject) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		MimeTypeTable mimeTypes = new MimeTypeTable(activity);
		String mimeType = "text/plain";
	
		shareIntent.setType(mimeType);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT,
										text);
		try {
			activity.startActivity(shareIntent);
		} catch (Exception e) {
			UiUtils.showLongTopToast(activity,activity.getResources().getString(R.string.noApplicationFound));
			e.printStackTrace();
		}
	}
	 
    
    /**
     * The message/rfc822 type narrows the chooser to apps that declare that type. If none can be
     * launched, a toast is shown.
     */
    public static void sendEmail(Activity activity, String text, String subject) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.setType("message/rfc822");
  		try {
        	activity.startActivity(Intent.createChooser(i, activity.getResources().getString(R.string.chooseEmailClient)));
  		} catch (Exception e) {
			UiUtils.showLongTopToast(activity,activity.getResources().getString(R.string.noApplicationFound));
			e.printStackTrace();
		}
    }
    
    /**
     * The MIME type comes from the path's extension, so "/x/a.pdf" is looked up as "pdf". The
     * grant flags let the chosen app open the OkyFile URI passed in EXTRA_STREAM.
     */
    public static void shareFile(Activity activity, String path, String subject, String text) {
    	OkyFile f = new OkyFile(path, activity, false);
		Uri uri = f.getUri();
		String extension = FileUtils.getPathExtension(path);
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		String mimeType = MimeTypeTable.getInstance(activity).getMimeType(extension, false);

        shareIntent.setType(mimeType);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
  		try {
        	activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.sendWith)));
  		} catch (Exception e) {
			UiUtils.showLongTopToast(activity,activity.getResources().getString(R.string.noApplicationFound));
			e.printStackTrace();
		}
    }
    
    
    /**
     * Store URI for this installed package, built from the runtime package name rather than a
     * constant.
     */
    public static String getMarketUrl(Context context) {
		return "market://details?id=" + context.getPackageName();
    }
    
    /**
     * Web form of the same store listing, for when no app handles the market scheme.
     */
    public static String getPlayStoreUrl(Context context) {
		return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }
    
    /**
     * getBytes() uses the platform default charset. Write errors are only logged inside
     * writeBytesToFile and never reach the caller.
     */
    public static void writeTextToFile(String filePath, String text) {
    	writeBytesToFile(text.getBytes(), new File(filePath));
    }
    
    
    public static void openFolder(Activity activity, final String oFilePath) {
    	List<Intent> targetShareIntents = new ArrayList<Intent>();
 	   	Intent shareIntent = new Intent(android.content.Intent.ACTION_VIEW)
 	   		.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 		File fileWithinSdCard = new File(oFilePath);
 		String type = "*/*";
 	    shareIntent.setDataAndType(Uri.fromFile(fileWithinSdCard), type);
 	   
 	    final PackageManager pm = activity.getPackageManager();
         List<ResolveInfo> resInfos = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
         // Sorts the matches by application label, ignoring case, so "alpha Gallery" comes before
         // "Zeta File Manager". The order of the chooser entries follows this sort.
         Collections.sort(resInfos,new Comparator<Object>() {
         	public int compare(Object o1, Object o2) {
			     return compareLabels((ResolveInfo)o1, (ResolveInfo)o2);
			}
         	
         protected int compareLabels(ResolveInfo a, ResolveInfo b) {
          return pm.getApplicationLabel(a.activityInfo.applicationInfo).toString()
             .compareToIgnoreCase(pm.getApplicationLabel(b.activityInfo.applicationInfo).toString());
         }});
         int i;
         if(resInfos!=null && resInfos.size()>0) {
             for(i=0;i<resInfos.size();i++) {
            	 ResolveInfo resolveInfo = resInfos.get(i);
            	 // Lowercasing the label makes the keyword test ignore case, so "My File Explorer"
            	 // matches "file explorer".
            	 String name = resolveInfo.loadLabel(pm).toString().toLowerCase();
	 			 UiUtils.logDebug("FileUtils","Queried Package: "+resolveInfo.activityInfo.packageName+", Class: "+resolveInfo.activityInfo.name+", Name: "+resolveInfo.loadLabel(pm));
            	 // An explicit intent naming the matched activity is added for each hit, so the
            	 // chooser lists only these apps.
            	 if (name.contains("file manager") || name.contains("file explorer") || name.contains("file browser")
            		 || name.contains("commander")) {
            		 
            		 
		     		UiUtils.logDebug("FileUtils","Selected Package: "+resolveInfo.activityInfo.packageName+", Class: "+resolveInfo.activityInfo.name+", Name: "+resolveInfo.loadLabel(pm));
                     Intent finalShareIntent = new Intent(android.content.Intent.ACTION_VIEW);
                     finalShareIntent.setDataAndType(Uri.fromFile(fileWithinSdCard), "*/*");
                     finalShareIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                     targetShareIntents.add(finalShareIntent);
            	 } else if (name.contains("image browser") || name.contains("image gallery") || name.contains("video gallery")) {
            		 
            		 
		     		UiUtils.logDebug("FileUtils","Selected Package: "+resolveInfo.activityInfo.packageName+", Class: "+resolveInfo.activityInfo.name+", Name: "+resolveInfo.loadLabel(pm));
                     Intent finalShareIntent = new Intent(android.content.Intent.ACTION_VIEW);
                     finalShareIntent.setDataAndType(Uri.fromFile(fileWithinSdCard), "*/*");
                     finalShareIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                     targetShareIntents.add(finalShareIntent);
            	 }
 	    	}
        }
        
       
     	// Returning here keeps createChooser from being called on an empty list.
     	if (targetShareIntents.size()<1) {
     		UiUtils.showLongTopToastAgain(activity,activity.getResources().getString(R.string.noFileManagersFound));
     		return;
     	}
		// The last match becomes the chooser's main intent and is removed from the list so it is
		// not listed twice. With three matches, the third is the target and the first two go into
		// EXTRA_INITIAL_INTENTS.
		Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(targetShareIntents.size()-1),
				activity.getResources().getString(R.string.openFolderWith));

		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
		try {
        	activity.startActivity(chooserIntent);
  		} catch (Exception e) {
			UiUtils.showLongTopToast(activity,activity.getResources().getString(R.string.noApplicationFound));
			e.printStackTrace();
		}
 	   
        
	}

	 
	public static void openUrl(Activity activity, String urlText, Class<?> cls) {
 		try {
 			if (cls != null) {
 				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlText.replace(" ", "+")),activity,cls);
 				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 				activity.startActivity(i);
 			} else {
 				activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(urlText.replace(" ", "+"))),10000);
 			}
  		} catch (Exception e) {
			UiUtils.showLongTopToast(activity,activity.getResources().getString(R.string.noApplicationFound));
			e.printStackTrace();
		}
	}

	
	/**
	 * Opens straight into the default handler for the extension's MIME type, with no chooser. Any
	 * exception becomes a toast.
	 */
	public static void openFile(Activity activity, String oFilePath) {
 	   	Intent shareIntent = new Intent(Intent.ACTION_VIEW);
 		OkyFile oFile =new OkyFile(oFilePath, activity, false);
 		Uri uri = oFile.getUri();
 		String extension = FileUtils.getPathExtension(oFilePath);
 	    shareIntent.setDataAndType(uri, MimeTypeTable.getInstance(activity).getMimeType(extension, false));
 	    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
 	    try {
        	activity.startActivity(shareIntent);
 	    } catch (Exception e) {
			UiUtils.showLongTopToast(activity,activity.getResources().getString(R.string.noApplicationFound));
			e.printStackTrace();
		}
	}
 
	 
	/**
	 * Same intent as openFile, but always shown through a chooser. Only ActivityNotFoundException
	 * is caught here; other exceptions reach the caller.
	 */
	public static void openFileWithChooser(final Activity activity, final String path) {
		Intent shareIntent = new Intent(Intent.ACTION_VIEW);
 		OkyFile oFile = new OkyFile(path, activity, false);
 		Uri uri = oFile.getUri();
 		String extension = FileUtils.getPathExtension(path);
 	    shareIntent.setDataAndType(uri, MimeTypeTable.getInstance(activity).getMimeType(extension, false));
 	    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
 	    try {
 	    	activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.openWithPeriods)));
 	    } catch (ActivityNotFoundException activityNotFound) {
 	    	UiUtils.showLongCenterToast(activity, activity.getResources().getString(R.string.noApplicationFound));
        }
	}
 
 	
	/**
	 * Replaces any existing content, since the stream is not opened in append mode. Errors are
	 * logged and swallowed, so the caller cannot tell whether the write happened. The stream is
	 * closed in finally on both paths.
	 */
	public static void writeBytesToFile(byte[] bytes, File file) {

		OutputStream outputStream = null;

		try {
			
			outputStream = new FileOutputStream(file);
			outputStream.write(bytes);

		} catch (Exception e) {
			UiUtils.logError("FileUtils", "Could not Save Bytes to File="+file);
			e.printStackTrace();
		} finally {
			 if (outputStream != null) {
				 try { 
					 outputStream.close();
				 } catch (IOException ioe) { ioe.printStackTrace(); }
			 }
		}
	}
	

	/**
	 * With raw set, fileName is a resource name looked up in this package's "raw" type. Otherwise
	 * it is an asset path. The buffer is sized from available() and filled by one read. The bytes
	 * are turned into text with the platform default charset.
	 */
	public static String readTextResource(Context context, String fileName, boolean raw) throws IOException {
		InputStream is = null;
		
		if (raw) {
			// getIdentifier returns 0 for an unknown name, and openRawResource then throws, which
			// reaches the caller.
			int resId = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());
			is = context.getResources().openRawResource(resId);//Get from resource
		} else {
        	is = context.getResources().getAssets().open(fileName);
		}
		byte[] b = new byte[is.available()];
        is.read(b);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(b);
        outputStream.close();
        is.close();

        return outputStream.toString();
	}
	
 
	/**
	 * Chooses a locale-specific EULA and decodes it as UTF-8 through readRawResource.
	 */
	public static String readEula(Context context) throws UnsupportedEncodingException { 
	    int resourceId = getEulaResourceId(context);
	    return readRawResource(context, resourceId);
	}

	/**
	 * Only the saved locale's prefix counts, so "pt_BR" selects eula_pt. A locale with no branch,
	 * such as "de", keeps AppConfig.eulaResourceId.
	 */
	private static int getEulaResourceId(Context context) {
	    int resourceId = AppConfig.eulaResourceId;
        String LocaleLang = UiUtils.getSavedLocale(context);
        if (LocaleLang.startsWith("es")) {
        	resourceId = R.raw.eula_es;
        } else if (LocaleLang.startsWith("pt")) {
        	resourceId = R.raw.eula_pt;
        } else if (LocaleLang.startsWith("fr")) {
        	resourceId = R.raw.eula_fr;
        } else if (LocaleLang.startsWith("it")) {
        	resourceId = R.raw.eula_it;
        }
	    
	    return resourceId;
	}

	/**
	 * Reads the whole resource into memory and decodes it as UTF-8. The stream is not closed here.
	 */
	public static String readRawResource (Context context, int id) throws UnsupportedEncodingException { 
		InputStream stream = context.getResources().openRawResource(id);
	    return readStreamAsString(stream);
	}
 
	/**
	 * Reads from an InputStream and adds it to a new String object.
	 */
	public static String readStreamToString(final InputStream ins, final int maxBytes) {
		// maxBytes only sizes the char buffer for each read. The whole stream is still read until
		// the end, so 32768 with a 100 KB text takes about four reads. Encoding and I/O errors are
		// swallowed, and the text read before the error is returned. Closing the reader also
		// closes ins.
		UiUtils.logDebug("FileUtils","Attempt to readInputStream into a string");
		final char[] buffer = new char[maxBytes];
		final StringBuilder out = new StringBuilder();
		
		try {
			final Reader in = new InputStreamReader(ins, "UTF-8");
			try {
				// read returns -1 only at end of stream. Each chunk is appended using its real
				// length rsz, not the buffer length.
				for (; ; ) {
					int rsz = in.read(buffer, 0, buffer.length);
					if (rsz < 0) {
						break;
					}
					out.append(buffer, 0, rsz);
				}
			}
			finally {
				in.close();
			}
		}
		catch (UnsupportedEncodingException ex) {
		}
		catch (IOException ex) {
		}
		
		return out.toString();
	}

/**
 * Reads the text of an asset, a file or a raw resource into a new String object.
 */
public static String readTextFromSource(final Context context, final String srcPath, final StorageLocation src, final int res_id) {	

		// Returns "" when the source cannot be opened, src matches no branch, or reading fails.
		// The stream is read in 32*1024 = 32768-char chunks. Closing it again in finally follows
		// readStreamToString's own close.
		String content = "";
		InputStream is = null;
		try {
			if (src==StorageLocation.ASSETS) {
				is = context.getResources().getAssets().open(srcPath);
			} else if (src==StorageLocation.FILESYSTEM) {
				UiUtils.logDebug("FileUtils","Trying to get Input Stream from: "+srcPath);
				is = new FileInputStream(srcPath);
			} else if (src==StorageLocation.RESOURCES) {
				// A missing raw resource is caught here, so is stays null and the null branch logs
				// it instead of the outer catch.
				try {
					is = context.getResources().openRawResource(res_id);
				} catch (Exception e) {e.printStackTrace();}
			}
	
			if (is!=null) {
				content = readStreamToString(is, 32*1024);
			} else {
				UiUtils.logError("FileUtils","Input Stream is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			 if (is != null) {
				 try { 
					 is.close();
				 } catch (IOException ioe) { ioe.printStackTrace(); }
			 }
		}
		return content;

	}


	/**
	 * Drops the first skipLines lines and returns the rest in order. With skipLines 2 and lines
	 * "h1","h2","a","b", the result is ["a","b"]. It returns an empty list if no stream could be
	 * opened, or the lines read so far if an exception occurs. The platform default charset is
	 * used.
	 */
	public static ArrayList<String> readLines(final Context context, final String srcPath, final StorageLocation src, final int res_id, final int skipLines) {	
		InputStream ins = null;
		InputStreamReader reader = null;
		BufferedReader buffreader = null;
		ArrayList<String> lines = new ArrayList<String>();	
		
		try {	
			if (src==StorageLocation.ASSETS) {
				ins = context.getResources().getAssets().open(srcPath);
			} else if (src==StorageLocation.FILESYSTEM) {
				ins = new FileInputStream(srcPath);
			} else if (src==StorageLocation.RESOURCES) {
				try {
					ins = context.getResources().openRawResource(res_id);
				} catch (Exception e) {e.printStackTrace();}
			}
			
			if (ins==null) {
				return lines;
			}
			reader = new InputStreamReader(ins);
			buffreader = new BufferedReader(reader);		
		
			String line = "";
			int count = 0;
			// line starts as "" so the first pass runs. count rises once per readLine, including
			// the final call that returns null.
			while (line!=null) {
				count++;
	            line = buffreader.readLine();
	            if (count<=skipLines || line==null)
	            	continue;
	            if (line!=null)
	            	lines.add(line);
			}
		} catch (Exception e) { 
			e.printStackTrace(); 
		} finally {
			 // reader is only set after ins and buffreader were created, so all three close calls
			 // here have a stream to close.
			 if (reader != null) {
				 try { 
					 reader.close();
				 } catch (IOException ioe) { ioe.printStackTrace(); }
				 try { 
					 buffreader.close();
				 } catch (IOException ioe) { ioe.printStackTrace(); }
				 try { 
					 ins.close();
				 } catch (IOException ioe) { ioe.printStackTrace(); }
			 }
		}
		return lines;
	}	
	 
	
	/**
	 * True if OkyFile reports that the path exists. Which path forms are accepted depends on
	 * OkyFile.
	 */
	public static boolean canAccess(final Context context, final String path) {
		OkyFile file = new OkyFile(path, context, false);
        return file.exists();
	}

	
	/**
	 * Returns the boolean result of OkyFile.moveTo for the given mode.
	 */
	public static boolean canAccessWith(final Context context, final String path, final String mode) {
		OkyFile file = new OkyFile(path, context, false);
        return file.moveTo(context, mode);
	}

	public static void uninstallApp(Activity context) {
		// The installed app's own package, whatever Java package the activity's class lives in.
		Uri packageUri = Uri.fromParts("package", context.getPackageName(), null);
		// ACTION_DELETE with a package: URI asks the system to show its uninstall prompt. Launch
		// errors are not caught here.
		Intent uninstallIntent =new Intent(Intent.ACTION_DELETE, packageUri);
		context.startActivity(uninstallIntent);   
	}

    /**
     * Despite its name, ext holds the whole trimmed, lowercased path, so " Clip.MP4 " is true and
     * "mp4" without a dot is false.
     */
    public static boolean isVideoFile(final String path) {
        String ext = path.trim().toLowerCase();
        return (ext.endsWith(".mp4") || ext.endsWith(".3gp"));
    }

    
    /**
     * Only the .mp3 suffix is recognised, tested on the trimmed, lowercased path.
     */
    public static boolean isAudioFile(final String path) {
        String ext = path.trim().toLowerCase();
        return (ext.endsWith(".mp3"));
    }

    
    /**
     * Suffix test on the trimmed, lowercased path. ".jpeg" and ".webp" are not listed, so they
     * give false.
     */
    public static boolean isImageFile(final String path) {
        String ext = path.trim().toLowerCase();
        return (ext.endsWith(".jpg") || ext.endsWith(".png") || ext.endsWith(".bmp") || ext.endsWith(".gif"));
    }

    
    /**
     * Writes the bitmap as PNG, replacing any existing file. Failures are only logged, so the
     * caller gets no signal.
     */
    public static void saveBitmap(Bitmap bm, File file) {
    	try {
	        FileOutputStream out = new FileOutputStream(file);
	        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
	        	  // PNG is a lossless format, the compression factor (100) is ignored
	        out.close();
    	} catch (Exception e) {
    		UiUtils.logError("FileUtils", "Exception while writing Bitmap file: "+file.getPath()+": "+e.getMessage());
    	}	      
    }

    
    /**
     * Decodes at full size as ARGB_8888. BitmapFactory returns null when the file is missing or
     * cannot be decoded.
     */
    public static Bitmap loadBitmap(File thumbFile) {
    	Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmap = BitmapFactory.decodeFile(thumbFile.getPath(), options);
        return bitmap;
    }

    
	/**
	 * Text after the last '/': "/sdcard/a/b.txt" gives "b.txt", a path with no slash is returned
	 * unchanged, and "a/" gives "".
	 */
	public static String getFileName(String path) {
        String fname = path;
        int li = path.lastIndexOf("/");
        if (li >= 0) {
            fname = path.substring(li + 1);
        }
        return fname;
	}
	
	/**
	 * Text after the last '.': "archive.tar.gz" gives "gz" and ".hidden" gives "hidden". No dot or
	 * null gives "".
	 */
	public static String getExtension(String fname) {
        String ext = "";
        if (fname == null) {
            ext = "";
        } else {
  	      	int i = fname.lastIndexOf(".");
	        if (i >= 0) {
	            ext = fname.substring(i + 1);
	        }
        }
        return ext;
	}


	/**
	 * "/a/b" gives "/a", "/a" gives "/" because the slash is at index 0, and "a" with no slash
	 * gives null.
	 */
	public static String getParentPath(String path) {
		String parentPath = null;

         int i = path.lastIndexOf("/");
         if (i < 0) {
              return null;
         } else if (i==0) {
            parentPath = "/";
         } else {
            parentPath = path.substring(0, i);
         }
         return parentPath;

	}
	
	/**
	 * Takes the extension from the file name only, so "/dir.v2/readme" gives "" rather than
	 * "v2/readme".
	 */
	public static String getPathExtension(String path) {
        String ext = "";
        if (path == null) {
            ext = "";
        } else {
            String fname = FileUtils.getFileName(path);
            if (fname!=null) {
            	ext = FileUtils.getExtension(fname);
            }
        }
        return ext;
	}

	
	/**
	 * Reads the whole stream via readStreamBytes and decodes it as UTF-8.
	 */
	public static String readStreamAsString(InputStream stream) throws UnsupportedEncodingException {
	     byte[] bytes = readStreamBytes(stream);
	     return new String(bytes, "UTF-8");
	}

	/**
	 * Returns null for a null stream. Otherwise it copies the stream in 1024-byte chunks until
	 * read returns -1. The stream is left open for the caller to close.
	 */
	public static byte[] readStreamBytes(InputStream stream) {
		byte[] bytes = null;
		int bytesRead;
		if (stream != null) {
			 try {
				 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			     byte[] buffer = new byte[1024];
			     while ((bytesRead = stream.read(buffer)) != -1) {
			          baos.write(buffer, 0, bytesRead);
			     }
			     bytes = baos.toByteArray();
			 } catch (IOException ioe) {
			      // read errors reach the caller without being declared
			      throw rethrowUnchecked(ioe);
			 }
		}
		return bytes;
	}

	/**
	 * Type erasure makes the cast to T unchecked, so the original IOException is thrown unchanged
	 * without being declared. The RuntimeException return type only lets callers write "throw
	 * rethrowUnchecked(...)"; the method never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

	
	public static void scanMediaFile(final Context context, String path) {
    	// The file is opened with mode "r" only to decide between its content URI and its plain
    	// file. It is closed after the broadcast.
    	OkyFile oFile =new OkyFile(path,"r", context, false);
    	if (oFile.isContentUri()) {
	    	Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			scanIntent.setData(oFile.getUri());
			context.sendBroadcast(scanIntent);		    	
    	} else {
			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			scanIntent.setData(Uri.fromFile(oFile.file));
			context.sendBroadcast(scanIntent);
    	}		
    	oFile.close();
	}


	// Appends inPath from position start to outPath; end is passed on as the byte count
	public static void copyFileRange(String inPath, long start, long end, String outPath) throws IOException {
		// try-with-resources closes both channels. The output is opened in append mode, and moving
		// its position to its current size keeps new bytes after the existing content. With start
		// 100 and end 50, 50 bytes from offset 100 are appended. A negative end passes the source
		// size as the count, and transferTo stops at end of file, so the rest of the file is
		// copied.
		try (FileChannel srcChannel = new FileInputStream(inPath).getChannel();
	    FileChannel dstChannel = new FileOutputStream(outPath,true).getChannel()) {
	    
	    dstChannel.position(dstChannel.size());
	    if (end>=0)
	    	srcChannel.transferTo(start, end, dstChannel);
	    else
	    	srcChannel.transferTo(start, srcChannel.size(), dstChannel);
	    
		}
	}


	
/**
 * Gets the path of a documentfile
 * @param file - the DocumentFile instance
 * @return - the SDCARD:/ path of the DocumentFile. An empty string ("") if it cannot be built
 */
public static String getDocumentPath(final DocumentFile file) {
	// Any exception, such as a null file, leaves path as "". For example, a URI ending in
	// "primary%3AMusic%2Fa.mp3" decodes to "primary:Music/a.mp3", and toSdcardPath turns that into
	// "SDCARD:/Music/a.mp3".
	String path = "";
    String uri = "";
    try {
    	uri = file.getUri().toString();
    	uri = Uri.decode(uri);
    	path = toSdcardPath(uri);
    } catch (Exception ex) {}
	return path;
}

public static String toSdcardPath(final String uri) {
	// Keeps only the text after the last colon, so "primary:Music/a.mp3" becomes
	// "SDCARD:/Music/a.mp3".
	return "SDCARD:/"+getDocumentName(uri);
}


/**
 * Decodes first, then keeps the text after the last ':'. With no colon, lastIndexOf gives -1, so
 * the +1 keeps the whole decoded string. Any exception yields "".
 */
public static String getDocumentName(final String uri) {
	String name = "";
	try {
		String decoded = Uri.decode(uri);
	    name = decoded.substring(decoded.lastIndexOf(":") + 1);
	} catch (Exception e) {}
	return name;
}

/**
 * Keeps what follows the last ':' and then the last '/', so "primary:Music/a.mp3" gives "a.mp3".
 * Any exception, such as a null uri, leaves it null.
 */
public static String getDocumentFileName(final String uri) {
	String name = null;
	try {
		String uri_str = Uri.decode(uri);
		uri_str = uri_str.substring(uri_str.lastIndexOf(":") + 1);
	    name = uri_str.substring(uri_str.lastIndexOf("/")+1);
	} catch (Exception e) {}
	return name;
}


/**
 * The "SDCARD:/" prefix guarantees a slash, so "primary:Music/a.mp3" gives "SDCARD:/Music" and
 * "primary:a.mp3" gives "SDCARD:".
 */
public static String getParentDocumentPath(String filePath) {
	String path = "";
	try {
		filePath = Uri.decode(toSdcardPath(filePath));
		path = filePath.substring(0,filePath.lastIndexOf("/"));
	} catch (Exception e) {}
	return path;
}

/**
 * Works on the still-encoded form and cuts at the last "%2F", so "tree/primary%3AMusic%2Fa.mp3"
 * gives "tree/primary%3AMusic". The match is case-sensitive. Without "%2F", substring gets -1 and
 * throws, and the result is null.
 */
public static String trimToParent(String uri) {
	String trim_path = null;
	try {
		trim_path = uri.substring(0,uri.lastIndexOf("%2F"));
	} catch (Exception e) {}
	return trim_path;
}

/**
 * Creates or truncates target_path and copies at most bytesToRead bytes into it. It closes the
 * input stream as well as the file, so the caller gives up is. Errors are only printed.
 */
public static void copyStreamToFile(final InputStream is, final String target_path, final Context context, final long bytesToRead) {
    FileOutputStream os = null;
    try {
        File response_file = new File(target_path);            	
		long readBytes = 0;	            			            	
        os = new FileOutputStream(response_file);
	    byte[] buf = new byte[4096];
	    int len;
	    // is.read runs before the count test, so one extra chunk is consumed and discarded once
	    // the limit is reached. The last chunk is cut at the limit, so with 5000 and full
	    // 4096-byte reads, 5000 bytes are written. If bytesToRead is zero or less, the file is
	    // still created or truncated but left empty.
	    while((len=is.read(buf)) != -1 && readBytes<bytesToRead) {
	    	os.write(buf, 0, (int) Math.min(len, bytesToRead - readBytes));
	    	// The count adds the full chunk length, not the truncated amount written, because it
	    	// only has to reach the limit to end the loop.
	    	readBytes+=len;
	    }

    } catch (Exception ex) { 
    	ex.printStackTrace();
    } finally {
	     try {
		     if (is != null) {
		    	 is.close();
		     }
		     if (os!=null) {
		    	 try {
		    		 os.flush();
		    	 } catch (IOException ioe) {};
		    	 os.close();
		     }
	     } catch (IOException ioe) {};
	     
	} 
}

/***
 * Scales a bitmap to a width of 64 pixels, keeping its aspect ratio.
 * @param src - original Bitmap instance
 * @param dstHeight - not used
 * @return Scaled bitmap object
 */
public static Bitmap createThumbnail(final Bitmap src, int dstHeight) {
    // Width is fixed at 64 and height is 64 divided by width/height, truncated. A 200x100 source
    // gives 64x32, and 100x300 gives 64x192.
    return Bitmap.createScaledBitmap(src,
                                    64, (int) (64.0F / ((float) src.getWidth() / src.getHeight())), false);
}
	
}
