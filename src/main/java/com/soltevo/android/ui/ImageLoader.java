/*
 * Loads bitmaps into ImageView rows on one low-priority background thread and hands them back to
 * the main thread. load either shows the placeholder, reuses a bitmap from the synchronized
 * in-memory map, or pushes a task onto a shared stack. The thread pops the newest task and picks a
 * source: the map, a thumbnail cached on disk, a file-type icon, or an HTTP download. It stores
 * the result under the task's key and posts an ImageSetter through the main-thread Handler. The
 * thumbnail folder path is a static field set only by the constructor, so the static thumbnail
 * helpers rely on an instance having been built first.
 */
package com.soltevo.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.soltevo.android.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ImageLoader {

    /**
     * Size kind passed to ThumbnailUtils.createVideoThumbnail; it is static, so every instance
     * shares it.
     */
    public static int thumbnailKind = MediaStore.Images.Thumbnails.MICRO_KIND;
    /**
     * Read only by the loader thread's local-thumbnail branch. With it set, a local path goes to
     * the icon branch when showIcons is on, otherwise to the final getThumbnail branch.
     */
    public boolean forceRemote; // skip local thumbnails
    public boolean skipLocal;

    //the simplest in-memory cache implementation, shared by the loader thread and the main thread.
    private Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /**
     * Zero is replaced in the constructor by the system help icon. getIconBitmap decodes this id
     * again on each call when showIcons is off.
     */
    int placeholderRes = 0; // drawable resource id and the stub image
    /**
     * Decoded once in the constructor. It is shown when loading is off or the key is empty,
     * returned by fetchRemote when loadImages is false, and substituted by ImageSetter for a null
     * result.
     */
    private Bitmap placeholder = null;


    public boolean loadImages = true; // flag if you want to force images not to be loaded. 
    /**
     * When on, load replaces the key by the file's extension, so every file of one type shares one
     * map entry and one icon.
     */
    public boolean showIcons = false; // show icons for files?
    public boolean genericIcon = false; // use a generic icon for files?	
    /**
     * Also passed to getThumbnail as its create flag, so with it off only an existing up-to-date
     * disk thumbnail is used.
     */
    public boolean thumbnails = false; // use thumbnails for image and video files?
    /**
     * Static, so each new instance overwrites the directory used by the static helpers.
     */
    private static File _cacheDir; // where to write thumbnails and app-level cache
    private static String _thumbnailDir;


    /**
     * Bound to the main looper, because ImageView may only be changed on the UI thread.
     */
    private Handler mainHandler;
    ImageQueue queue = new ImageQueue();
    /**
     * One thread per loader. enqueue starts it on first use.
     */
    LoaderThread loaderThread = new LoaderThread(); // thread for loading images
    private final Context context;

    /**
     * The view's tag must later equal the key passed to enqueue, or a loaded bitmap is cached but
     * never shown.
     */
    public ImageLoader(Context c, int placeholderRes) {
        //Make background thread low priority
        loaderThread.setPriority(Thread.MIN_PRIORITY);
        this.placeholderRes = placeholderRes;
        if (this.placeholderRes == 0)
            this.placeholderRes = android.R.drawable.ic_menu_help;

        this.placeholder = BitmapFactory.decodeResource(c.getResources(), this.placeholderRes);

        //Find the directory to save cached images
        _cacheDir = c.getCacheDir();

        mainHandler = new Handler(c.getMainLooper());
        this.context = c;
        if (!_cacheDir.exists())
            _cacheDir.mkdirs();
        // Concatenating a File uses its path, giving "<cacheDir>/thumbnails".
        _thumbnailDir = _cacheDir + "/thumbnails";
    }

    public void load(String url, ImageView imageView, boolean isVideo) {
        String ext = "";

        if (url != null && !url.equals("")) {
            // Remote URLs take their extension from the result of ByteUtils.decodeFileName. If
            // that throws, ext stays empty and the key is left unchanged.
            if (url.startsWith("http:") || url.startsWith("https://")) {
                String decodedUrl;
                try {
                    decodedUrl = ByteUtils.decodeFileName(url);
                    ext = FileUtils.getExtension(decodedUrl);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ext = FileUtils.getPathExtension(url);
            }

            // The extension swap is skipped only when thumbnails is on, isVideo is true and the
            // key names an image or video file. For example, with thumbnails on and isVideo false,
            // "a.jpg" becomes the key "jpg" when showIcons is set.
            if (!thumbnails || !isVideo || (!FileUtils.isImageFile(url) && !FileUtils.isVideoFile(url))) {
                if (showIcons && ext != null && !ext.equals(""))
                    url = ext;
            }
        }
        // A map hit is shown on the calling thread without touching the queue. Only a miss reaches
        // the background thread.
        if (loadImages == false || url == null || url.equals("")) {
            imageView.setImageBitmap(this.placeholder);
        } else if (bitmapCache.containsKey(url)) {
            imageView.setImageBitmap(bitmapCache.get(url));
        } else {
            enqueue(url, imageView);
        }
    }

    /**
     * Cancelling first keeps at most one pending task per view, so a recycled view only waits for
     * its latest key.
     */
    private void enqueue(String url, ImageView imageView) {
        // This member removes the previous URL from the queue and adds this URL
        queue.cancel(imageView);
        LoadTask t = new LoadTask(url, imageView);

        // Pushing and notifying under the stack's monitor is what wakes the loader thread blocked
        // in wait on that same monitor.
        synchronized (queue.tasks) {
            queue.tasks.push(t);
            queue.tasks.notifyAll();
        }

        // start thread if it's not started yet
        if (loaderThread.getState() == Thread.State.NEW)
        {
            // Only a NEW thread is started. Once run has ended, the state is TERMINATED and no new
            // thread is made, so after stop() tasks are queued but never loaded.
            loaderThread.setName("ImageLoader");
            loaderThread.setPriority(Thread.MIN_PRIORITY);
            loaderThread.start();
        }
    }


    /**
     * Returns a downsampled bitmap for image files or a video frame for video files. It returns
     * null for other types, for non-200 responses and for any failure inside the try, which is
     * logged.
     */
    public Bitmap fetchRemote(String url) throws IOException {
        Bitmap bitmap = null;
        FileInputStream fs = null;

        if (!loadImages)
            return (placeholder);

        String url2 = getUrlPrefix() + url;
        // A malformed URL throws here, outside the try, so the exception reaches the caller
        // instead of being logged.
        URL imageUrl = new URL(url);

        if (isOnline() == false) // can't fetch remote, network is not available
            return (null);

        InputStream is = null;

        try {
            {
                HttpURLConnection c = (HttpURLConnection) imageUrl.openConnection();
                UiUtils.logDebug("ImageLoader", "Executing URL = " + url);
                c.setRequestProperty("User-Agent", AppConfig.imageUserAgent);
                c.connect();

                int response = c.getResponseCode();
                UiUtils.logDebug("ImageLoader", "Response Code = " + response);
                if (response == HttpURLConnection.HTTP_OK) {
                    is = c.getInputStream();

                    if (FileUtils.isImageFile(url)) {
                        // The body is copied to a fixed temp file so it can be read twice, once
                        // for bounds and once for pixels. An old copy is deleted first.
                        String tmpFile = context.getCacheDir() + "/tmpthumbweb.dat";
                        File f = new File(tmpFile);
                        if (f.exists()) f.delete();
                        FileUtils.copyStreamToFile(is, tmpFile, context, AppConfig.maxCacheBytes);
                        fs = new FileInputStream(tmpFile);
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true; //read only the bounds first
                        BitmapFactory.decodeStream(fs, null, o);
                        fs.close();
                        // Halving continues while both halves stay at least 70. For 1000x600:
                        // 500x300 gives scale 2, 250x150 gives 4, 125x75 gives 8, then 62 < 70
                        // stops it, so inSampleSize is 8.
                        int required_size = 70;
                        int width_tmp = o.outWidth;
                        int height_tmp = o.outHeight;

                        int scale = 1;
                        while (width_tmp / 2 >= required_size && height_tmp / 2 >= required_size) {
                            width_tmp /= 2;
                            height_tmp /= 2;
                            scale *= 2;
                        }
                        BitmapFactory.Options o2 = new BitmapFactory.Options();
                        o2.inSampleSize = scale;
                        fs = new FileInputStream(tmpFile);
                        bitmap = BitmapFactory.decodeStream(fs, null, o2);
                        // The early return still runs the finally block, which closes both
                        // streams.
                        return (bitmap);
                    } else if (FileUtils.isVideoFile(url))
                        bitmap = thumbnailFromStream(is, url, thumbnailKind);
                }
            }
        } catch (Exception e) {
            UiUtils.logError("ImageLoader", "Could not retrieve from web: " + e.getMessage());
            bitmap = null;
        } finally {
            // A failure while closing is not caught and leaves the method as an IOException.
            if (is != null)
                is.close();
            if (fs != null)
                fs.close();
        }

        return (bitmap);
    }

    private String getUrlPrefix() {
        return "";
    }

    public boolean isOnline() {
        return (true);
    }

    /**
     * Synchronized on the class, so thumbnail lookup and creation are serialized across all
     * instances. The disk file is named by cacheName and is reused only if it is newer than the
     * media.
     */
    public synchronized static Bitmap getThumbnail(String filename, boolean create, Context cx) {
        Bitmap bm = null;
        String imageName = cacheName(filename);

        OkyFile fMedia = new OkyFile(filename, cx, false);
        File fThumb;
        fThumb = new File(_thumbnailDir, imageName);

        Date dMedia = new Date(fMedia.lastModified());
        // File.lastModified is 0 for a missing file, so a thumbnail that does not exist never
        // counts as newer.
        Date dThumb = new Date(fThumb.lastModified());

        if (fThumb.exists()) {
            // file is there, compare with last modified date of the media file
            if (dThumb.compareTo(dMedia) > 0) {
                // A strictly later timestamp is required, so equal times lead to regeneration.
                UiUtils.logDebug("ImageLoader", "Found cached thumbnail with good date: " + fThumb.getPath());
                bm = FileUtils.loadBitmap(fThumb);
                return (bm);
            }
            UiUtils.logDebug("ImageLoader", "Found cached thumbnail with old date: " + fThumb.getPath());
        } else {
            // Creates the folder and an empty thumbnail file, which is either filled by saveBitmap
            // or deleted below.
            File dir = new File(_thumbnailDir);
            try {
                if (!dir.exists()) dir.mkdir();
                fThumb.createNewFile();
            } catch (Exception e) {
                UiUtils.logError("ImageLoader", "Could not create cached file: " + fThumb.getPath() + ": " + e.getMessage());
            }
        }


        // With create false, bm stays null, so a stale or missing thumbnail yields null and the
        // file is removed.
        if (create && FileUtils.isImageFile(filename)) {
            // Uses the same 70-pixel minimum side as fetchRemote.
            bm = decodeSampled(fMedia, 70, cx);
        } else if (create && FileUtils.isVideoFile(filename)) {
            bm = thumbnailFromMedia(fMedia, thumbnailKind, cx);
        }

        if (bm != null) {
            UiUtils.logDebug("ImageLoader", "Generating thumbnail: " + filename + " => " + fThumb.getPath());
            FileUtils.saveBitmap(bm, fThumb);
        } else {
            UiUtils.logError("ImageLoader", "Could not get a thumbnail: " + filename);
            bm = null;
            // An empty or old file would pass for a cached thumbnail next time.
            fThumb.delete();
        }

        return (bm);
    }

    /**
     * The same path always maps to the same name. A negative hash keeps its sign, as in
     * "-123.png".
     */
    public static String cacheName(String filename) {
        Integer hash = filename.hashCode();
        return hash.toString() + ".png";
    }

    /**
     * Returns null unless AppConfig.videoThumbnailsEnabled is true. createVideoThumbnail needs a file path, so
     * content URIs are first copied to a fixed temp file. If the copy fails, the original path is
     * passed instead.
     */
    public static Bitmap thumbnailFromMedia(OkyFile fMedia, int thumbKind, Context cx) {
        Bitmap bm = null;
        if (AppConfig.videoThumbnailsEnabled == false)
            return (null);
        String source;
        source = fMedia.getPath();
        if (fMedia.isContentUri()) {
            // copy the content to a temporary file so a path can be passed on
            InputStream in = null;
            try {
                in = fMedia.openInputStream();
                String tmpFile = cx.getCacheDir() + "/tmpthumb.mp4";
                File f = new File(tmpFile);
                if (f.exists()) f.delete();
                FileUtils.copyStreamToFile(in, tmpFile, cx, AppConfig.maxCacheBytes);
                // The source switches only if the copy left a file at the temp path.
                if (f.exists()) source = tmpFile;
            } catch (Exception e) {
                UiUtils.logError("ImageLoader", "Could not create thumbnail from content" + e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        bm = ThumbnailUtils.createVideoThumbnail(source, thumbKind);
        return (bm);
    }

    /**
     * Returns null unless AppConfig.videoThumbnailsEnabled is true. Writes only the start of the stream. The
     * limit is checked before each 32 KiB read, so at most about 3 MiB plus one buffer reaches
     * disk, and the thumbnail must be decodable from that prefix.
     */
    public static Bitmap thumbnailFromStream(InputStream in, String fileName, int thumbKind) throws IOException {

        Bitmap bm = null;
        if (AppConfig.videoThumbnailsEnabled == false)
            return (null);
        // The partial download sits in thumbnails/videos under the cacheName of the source name.
        String cacheName = cacheName(fileName);
        File videoDir = new File(_thumbnailDir + "/videos/");
        if (!videoDir.exists())
            videoDir.mkdirs();
        String videoFile = _thumbnailDir + "/videos/" + cacheName;


        // write the partial file to disk
        RandomAccessFile randomAccessFile = new RandomAccessFile(videoFile, "rw");
        byte[] buffer = new byte[32768];
        long downloadedSize = 0;
        int read;
        File wf = new File(videoFile);
        int limit = 3 * 1024 * 1024;
        // The limit is 3,145,728 bytes and is checked before each read. After 96 full buffers the
        // total equals the limit, so one more read runs, giving at most 3,178,496 bytes. A read
        // returning -1 or 0 ends the loop early.
        while (downloadedSize <= limit && (read = in.read(buffer)) > 0) {
            randomAccessFile.write(buffer, 0, read);
            downloadedSize += read;
            UiUtils.logDebug("ImageLoader", wf.getAbsolutePath() + " Bytes wrote=" + downloadedSize);
        }
        bm = ThumbnailUtils.createVideoThumbnail(wf.getAbsolutePath(), thumbKind);
        // deleteOnExit only deletes at VM exit, so the partial file stays on disk while the
        // process runs.
        wf.deleteOnExit();
        randomAccessFile.close();
        return (bm);
    }

    /**
     * minSize is the smallest side in pixels to keep, not a sample factor. The
     * power-of-two scale is derived from it as in fetchRemote. The stream is opened twice because
     * the bounds pass consumes it. Returns null when the file cannot be opened.
     */
    public static Bitmap decodeSampled(OkyFile f, int minSize, Context c) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true; //decode the bounds only
            BitmapFactory.decodeStream(f.openInputStream(), null, o);
            f.close();
            int required_size = minSize;
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;

            int scale = 1;
            // Example with minSize 70 and 4000x3000: scales 2, 4, 8, 16 and 32 bring it to 125x93,
            // then 93/2 = 46 stops it. If the bounds could not be read, the width is -1, the loop
            // is skipped and the scale stays 1.
            while (width_tmp / 2 >= required_size && height_tmp / 2 >= required_size) {
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            bitmap = BitmapFactory.decodeStream(f.openInputStream(), null, o2);
            f.close();
            return (bitmap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return (bitmap);

    }


    /**
     * File.delete does not remove a non-empty folder, so the videos subfolder and its partial
     * downloads survive. listFiles returns null for a missing folder, which the check below
     * covers.
     */
    public void clearCache() {
        File dir = new File(_thumbnailDir);
        bitmapCache.clear();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files)
                f.delete();
        }

    }

    /**
     * Ends the loader thread, for a screen that drops this loader; a thread not yet started
     * ends at its first wait.
     */
    public void stop() {
        // Interrupting makes a pending wait throw, and otherwise the flag is seen after the
        // current task, ending run.
        loaderThread.interrupt();
    }

    //Task for the queue
    private class LoadTask {
        /**
         * This is the cache key: the URL, or only its extension after load's swap.
         */
        public String url;
        public ImageView view;

        public LoadTask(String url, ImageView view) {
            this.url = url;
            this.view = view;
        }
    }

    /**
     * Runs until interrupted, taking tasks newest first from the shared stack.
     */
    class LoaderThread extends Thread {


        @Override
        public void run() {
            try {
                while (true) {

                    //Thread waits until there are images in the queue to be retrieved
                    synchronized (queue.tasks) {
                        // This uses an if, not a loop, so the size is re-read after waking and an
                        // empty stack simply goes round again.
                        if (queue.tasks.size() == 0) {
                            queue.tasks.wait();
                        }
                    }

                    // get next task
                    int count = queue.tasks.size();
                    if (count != 0) {
                        //Pull out the last task
                        LoadTask task;
                        synchronized (queue.tasks) {
                            try {
                                // Popping an empty stack throws EmptyStackException, and the catch
                                // then restarts the loop.
                                task = queue.tasks.pop();
                            } catch (Exception e) {
                                continue;
                            }
                        }
                        // Branches are tried in order: the map; a local thumbnail when thumbnails
                        // is on, the key is an image or video, forceRemote is off and it is not
                        // http; an icon for non-http keys when showIcons is on; an HTTP download;
                        // and finally getThumbnail for any other local key.
                        Bitmap bmp = null;

                        // Check the cache first
                        if (bitmapCache.containsKey(task.url))
                            bmp = bitmapCache.get(task.url);
                        else if (thumbnails && (FileUtils.isImageFile(task.url) || FileUtils.isVideoFile(task.url)) && !forceRemote && !task.url.startsWith("http")) {
                            bmp = ImageLoader.getThumbnail(task.url, thumbnails, context);
                            if (bmp == null) // not able to use local file to thumbnail it, fallback to icon
                                bmp = getIconBitmap(task.url);
                        } else if (showIcons && !task.url.startsWith("http"))
                            bmp = getIconBitmap(task.url);
                        else if (task.url.startsWith("http")) { // remote address: load thumbnail, else fall back to icon
                            // The finally block retries the icon after an exception as well as
                            // after a null result.
                            try {
                                bmp = fetchRemote(task.url);
                                if (bmp == null)
                                    bmp = getIconBitmap(task.url);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (bmp == null)
                                    bmp = getIconBitmap(task.url);
                            }

                        } else {
                            // Reached with thumbnails off or forceRemote set, so create is false
                            // unless forceRemote caused it. Without a fresh disk thumbnail this
                            // returns null and the icon is used.
                            bmp = ImageLoader.getThumbnail(task.url, thumbnails, context);
                            if (bmp == null) // not able to use local file to thumbnail it, fallback to icon
                                bmp = getIconBitmap(task.url);
                        }

                        // A null result is stored too, so that key is not fetched again until
                        // clearCache.
                        bitmapCache.put(task.url, bmp);
                        UiUtils.logDebug("ImageLoader", "Adding to cache: " + task.url);

                        // only set the image if the view still shows this url
                        String tag = (String) task.view.getTag();
                        // The view may have been recycled for another key while loading. The
                        // bitmap is then only cached, not shown. The tag must be a String.
                        if (tag.equals(task.url)) {
                            ImageSetter imgSet = new ImageSetter(bmp, task.view, task.url);
                            mainHandler.post(imgSet);
                        }
                    }
                    // Thread.interrupted also clears the flag.
                    if (Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {
                // Thrown by wait when stop() interrupts, which ends the thread.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the main thread through mainHandler and falls back to the placeholder for a null
     * bitmap.
     */
    class ImageSetter implements Runnable {
        Bitmap bitmap;
        ImageView view;
        String path;

        public ImageSetter(Bitmap bitmap, ImageView view, String path) {
            this.bitmap = bitmap;
            this.view = view;
            this.path = path;
        }

        @Override
        public void run() {
            if (bitmap == null)
                bitmap = placeholder;
            view.setImageBitmap(bitmap);
        }
    }


    /**
     * Task queue
     */
    class ImageQueue {
        /**
         * Also serves as the monitor for wait/notifyAll between enqueue and the loader thread.
         */
        private Stack<LoadTask> tasks = new Stack<LoadTask>();

        //removes all instances of this ImageView
        public void cancel(ImageView view) {
            if (tasks != null) {
                int i = 0;
                // After a removal i is not advanced, because the next task shifts into slot i. For
                // example, [A(v1), B(v1), C(v2)] cancelled for v1 removes A, then B, and keeps C.
                while (i < tasks.size()) {
                    LoadTask t = null;
                    try {
                        t = tasks.get(i);
                    } catch (Exception e) {
                        UiUtils.logError("ImageLoader", "Error while trying to clean image cache: " + e.toString());
                        // With t null, the matching test fails and i advances, so a failed read
                        // cannot loop forever.
                        t = null;
                    }
                    if (t != null && t.view == view) {
                        try {
                            tasks.remove(i);
                        } catch (Exception e) {
                            UiUtils.logError("ImageLoader", "Error while cleaning image cache: " + e.toString());
                        }
                        continue;
                    }
                    i++;
                }
            }
        }
    }

    /**
     * When showIcons is off, the placeholder resource is decoded fresh on each call.
     */
    private Bitmap getIconBitmap(String url) {
        Bitmap bitmap = null;
        if (showIcons) {
            // Takes the text after the last dot, or the whole key if there is none. The key "jpg"
            // from load's swap stays "jpg", and "/a/Photo.JPG" gives "jpg".
            String ext = url.substring(url.lastIndexOf(".") + 1).toLowerCase();
            String mimeType = MimeTypeTable.getInstance(context).getMimeType(ext, genericIcon);
            Drawable d = getFileIcon(context, new File(url), mimeType);
            if (d == null)
                bitmap = placeholder;
            else if (d instanceof BitmapDrawable)
                bitmap = ((BitmapDrawable) d).getBitmap();
            else {
                try {
                    // Other drawables are drawn onto a bitmap of their intrinsic size. A size of 0
                    // or -1 makes createBitmap throw, which yields null.
                    bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    d.draw(canvas);
                } catch (Exception e) {
                    bitmap = null;
                }

            }
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), placeholderRes);
        }
        return (bitmap);
    }

    /**
     * Uses the icon of the first activity that can open a file URI of this type with ACTION_VIEW.
     * Returns null when the type is null, when no activity matches or when loading the icon fails.
     */
    public static Drawable getFileIcon(Context context, File file, String mimeType) {
        if (mimeType == null)
            return (null);
        PackageManager pm = context.getPackageManager();
        Uri data = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(data, mimeType);

        List<ResolveInfo> appsList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (appsList != null && appsList.size() > 0) {
            ResolveInfo info = appsList.get(0);
            try {
                return (info.loadIcon(pm));
            } catch (Exception e) {
                Log.w("ImageLoader", "Could not get icon from program list");
                return (null);
            }
        } else {
            return (null);
        }
    }
}
