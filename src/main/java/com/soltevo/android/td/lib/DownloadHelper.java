/*
 * Static helpers that connect the download screens to the background download service, plus the
 * HTTP plumbing that the downloaders use. User actions such as queue, pause, cancel, resume,
 * delete and exit become explicit service intents carrying the download's URL and local path, and
 * most of them are sent from low-priority threads. On the network side, openConnection builds a
 * configured HttpURLConnection, optionally through a chosen Network, and prepareConnection adds
 * the method and headers. getContentLength, fetchFileInfo, retryOnServerResponse and checkResponse
 * then read and judge the server's answer. The rest builds dialogs, maps settings to thumbnail and
 * progress display, and manages the repeating retry alarm, with shared state kept in static fields
 * and in flags on the Download objects passed around.
 */
package com.soltevo.android.td.lib;

import android.app.Activity;
import com.soltevo.android.udmpro.R;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltevo.android.config.AppConfig;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.RequestCodes;
import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.td.database.DownloadDatabase;
import com.soltevo.android.td.lib.service.DownloadService;
import com.soltevo.android.td.ui.DownloadQueueFragment;
import com.soltevo.android.td.ui.HistoryFragment;
import com.soltevo.android.td.ui.TabbedActivity;
import com.soltevo.android.ui.ByteUtils;
import com.soltevo.android.ui.CookieUtils;
import com.soltevo.android.ui.DisplayUtil;
import com.soltevo.android.ui.FileUtils;
import com.soltevo.android.ui.HelpDialog;
import com.soltevo.android.ui.ImageLoader;
import com.soltevo.android.ui.Md5Utils;
import com.soltevo.android.ui.Notifier;
import com.soltevo.android.ui.ParamMap;
import com.soltevo.android.ui.UiUtils;

import lombok.SneakyThrows;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class DownloadHelper {

    /**
     * Used as the tag for every log call here, and checkResponse also puts it into the error and
     * response text it stores on downloads.
     */
    static String LOG_TAG = "TDLibCommon";

    public static int defaultValue = 1;
    /**
     * Compared with DownloadConfig.rateAppThreshold in checkRatingThreshold. It is refreshed from
     * the database there only when persistent state is enabled; otherwise it keeps whatever value
     * was last assigned.
     */
    public static int completedDownloadCount = 0;


    /**
     * Shared loader that updateImageLoaderMode reconfigures. It stays null until some caller
     * assigns it, and in that case updateImageLoaderMode only logs.
     */
    public static ImageLoader imageLoader;


    /**
     * One candidate local route for a connection. listNetworkInterfaces fills it with an IPv4
     * address and no Network, while listConnectedNetworks fills it with a Network and no address.
     * openConnectionForUrl reads address and the private network field, and NetworkSocketFactory
     * records the sockets it hands out in socket and boundSocket.
     */
    public static class LocalAddress
    {
        private Network network;
        public InetAddress address;
        public String remoteAddress;
        public String name;
        public NetworkType type;
        public String hostAddress;
        public String label;
        public Socket socket;
        public Socket boundSocket;


        public LocalAddress(InetAddress address, String remoteAddress, String name, NetworkType type, Network network) {
            this.network = network;
            this.address = address;
            // hostAddress stays null for entries built by listConnectedNetworks, because they pass
            // a null address.
            if (address != null) this.hostAddress = address.getHostAddress();
            this.remoteAddress = remoteAddress;
            this.name = name;
            this.type = type;

            // Only four types get a label. WiMax, Bluetooth, Vpn and Null leave label null, and
            // entries from listNetworkInterfaces always use Null, so display code must handle a
            // missing label.
            if (this.type == NetworkType.Ethernet) label = "Ethernet";
            else if (this.type == NetworkType.Cellular) label = "Mobile Data";
            else if (this.type == NetworkType.Wifi) label = "Wifi";
            else if (this.type == NetworkType.Other) label = "Other";
        }
    }

    public enum NetworkType {Ethernet, Wifi, Cellular, WiMax, Other, Null, Bluetooth, Vpn}


    /**
     * SSLSocketFactory that either creates unconnected sockets or layers over a socket the HTTPS
     * stack already connected. It delegates to the default plain factory until configureSsl
     * installs a TLS one. All direct-connect overloads throw, so callers must use createSocket()
     * followed by connect, or the layered createSocket(Socket, ...).
     */
    public static class NetworkSocketFactory extends SSLSocketFactory
    {
        private boolean useSsl;
        private Network network;
        private SocketFactory delegate;


        private LocalAddress localBinding = null;

        /**
         * Set once createSocket() has bound a socket to the local address. The layered
         * createSocket reads it to decide whether the socket it receives has to be replaced by a
         * bound one.
         */
        boolean bound = false;

        public static TrustManager[] trustManagers = null;

        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {

            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {

            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        public NetworkSocketFactory()
        {
            this.trustManagers = new TrustManager[]{trustManager};
            // The plain default factory remains the delegate until configureSsl(true, ...)
            // succeeds. If the TLS context cannot be built, the exceptions are only printed and
            // this plain factory stays in place.
            this.delegate = SocketFactory.getDefault();
        }

        /**
         * With useSsl false only the flag changes. With useSsl true it builds a TLS SSLContext
         * with no key managers and a fresh SecureRandom, and uses its factory as the delegate.
         * Passing null trust managers to init makes SSLContext fall back to the platform defaults.
         */
        public void configureSsl(boolean useSsl, boolean trustAll)
        {
            this.useSsl = useSsl;
            // get and initialize an SSLContext for TLS protocols
            if (useSsl) {
                try {
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, trustAll ? trustManagers : null, new SecureRandom());
                    delegate = sslContext.getSocketFactory();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Both cipher-suite methods cast the delegate, so they expect configureSsl to have
            // installed a TLS factory first; the plain default factory is not an SSLSocketFactory.
            return ((SSLSocketFactory)delegate).getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return ((SSLSocketFactory)delegate).getSupportedCipherSuites();
        }

        /**
         * Creates an unconnected socket and gives it a 5000 ms read timeout. It then binds the
         * socket to localBinding's address when one is set, attaches it to network, and records it
         * on localBinding. HttpURLConnection connects the returned socket itself.
         */
        @Override
        public Socket createSocket() throws IOException {
            Socket s = null;
            if (!this.useSsl) s = delegate.createSocket();
            else if (this.useSsl) s = ((SSLSocketFactory)delegate).createSocket();
            else s = delegate.createSocket();
            // With SO_TIMEOUT at 5000 ms, a blocking read that gets no data for 5 seconds throws
            // SocketTimeoutException.
            s.setSoTimeout(5000);
            if (this.localBinding != null) {
                // Port 0 lets the system pick a free ephemeral port; only the local address is
                // fixed. Binding has to happen before connect, which is why this factory offers
                // only unconnected sockets.
                s.bind(new InetSocketAddress(localBinding.address, 0));
                bound = true;
            }
            try {
                // A failure to attach the socket to the network is logged and rethrown, so the
                // caller's connection attempt fails at this point.
                this.network.bindSocket(s);
            } catch (IOException e) {
                e.printStackTrace();
                UiUtils.logError(LOG_TAG, "Could not set Network in socket: " + e);
                throw e;
            }

            // boundSocket keeps the raw socket created here. The layered method stores the socket
            // it finally returns in socket, and that one can differ when TLS wraps it.
            if (this.localBinding != null) this.localBinding.boundSocket = s;
            return s;
        }

        /**
         * These four overloads would return sockets that are already connected, which is too late
         * to bind a local address, so they refuse with UnsupportedOperationException.
         */
        @Override
        public Socket createSocket(String host, int port) {
            throw new UnsupportedOperationException("On unconnected sockets are supported");
        }

        @Override
        public Socket createSocket(InetAddress host, int port) {
            throw new UnsupportedOperationException("On unconnected sockets are supported");
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
            throw new UnsupportedOperationException("On unconnected sockets are supported");
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
            throw new UnsupportedOperationException("On unconnected sockets are supported");
        }


        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            Socket retSocket = null;
            if (!bound && (this.localBinding != null)) {
                s.close();
                SocketFactory sf = NetworkSocketFactory.this;
                Socket newSocket = sf.createSocket();

                // No connect timeout is passed here, so only the operating system limits how long
                // this connect blocks.
                newSocket.connect(new InetSocketAddress(host, port));

                retSocket = newSocket;
            }

            else if (this.useSsl == true) {
                SSLSocketFactory ssf = (SSLSocketFactory) this.delegate;
                // autoClose is passed through, so when it is true, closing the returned TLS socket
                // also closes s.
                SSLSocket sslSocket = (SSLSocket) ssf.createSocket(s, null, s.getPort(), autoClose);
                retSocket = sslSocket;
            }

            else {
                retSocket = s;
            }

            if (this.localBinding != null) this.localBinding.socket = retSocket;

            return retSocket;
        }

    }


    /**
     * When errorMsg is null or only whitespace, the result is the instructions text alone.
     * Otherwise the text is appended directly with no separator, unlike appendFullSystemInfo.
     */
    public static String appendSystemInfo(Context context, String errorMsg)
    {
        String addedText = DownloadConfig.getInstructionsText(context);
        if (errorMsg != null && !errorMsg.trim().equals("")) errorMsg += addedText;
        else errorMsg = addedText;
        return errorMsg;
    }

    /**
     * Follows the same rule as appendSystemInfo, but uses the error instructions and puts a blank
     * line between. Example: "Timeout" and text T give "Timeout", two line breaks, then T.
     */
    public static String appendFullSystemInfo(Context context, String errorMsg)
    {
        String addedText = DownloadConfig.getErrorInstructions(context);
        if (errorMsg != null && !errorMsg.trim().equals("")) errorMsg += "\n\n" + addedText;
        else errorMsg = addedText;
        return errorMsg;
    }


    /**
     * Creates the shared helper on the first call and returns the same object afterwards. The
     * public instance field can also be assigned directly, which changes what later calls return.
     */
    public static DownloadHelper getInstance() {
        if (instance == null) instance = new DownloadHelper();
        return instance;
    }

    public static DownloadHelper instance;


    /**
     * When downloads are running (or modeSet is true) and either the exit-action setting is 1 or
     * initiateExit is true, a dialog asks first: Yes pauses everything and then exits, Cancel only
     * closes the dialog. In all other cases the setting decides: 1 exits, 2 pauses then exits, 3
     * moves the task to the back unless initiateExit is set, and any other value pauses then
     * exits.
     */
    public  void confirmExit(final Activity context, boolean initiateExit, String alertMsg, boolean modeSet)
    {
        // modeSet forces the same handling as active downloads, even when the service reports
        // nothing running.
        if (getActiveDownloadCount() > 0 || modeSet == true)
        {
            if (SettingsActivity.getExitAction(context) != 1
                    && initiateExit == false)
            {
                if (SettingsActivity.getExitAction(context) == 1)
                {
                    exitApp(context, DownloadConfig.exitProcessOnExit);
                }
                else if (SettingsActivity.getExitAction(context) == 2)
                {
                    pauseAllAndExit(context, DownloadConfig.exitProcessOnExit);
                }
                else if (SettingsActivity.getExitAction(context) == 3 && initiateExit == false)
                {
                    workInBackground(context);
                }
                else
                    pauseAllAndExit(context, DownloadConfig.exitProcessOnExit);
            }
            else {
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle(context.getResources().getString(R.string.exit));
                alertDialog.setMessage(alertMsg);

                String neutralButtonTxt = context.getResources().getString(R.string.pause);
                if (DownloadConfig.playSoundOnComplete && !SettingsActivity.isCookiesEnabled(context))
                    neutralButtonTxt = context.getResources().getString(R.string.cancel);

                // Yes does not exit at once. pauseAllAndExit waits on a background thread until
                // the service reports no active downloads.
                alertDialog.setButton(alertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.yes), new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pauseAllAndExit(context, DownloadConfig.exitProcessOnExit);
                    }
                });

                alertDialog.setButton(alertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel), new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                    }
                });
                alertDialog.show();
            }
        }
        else if (SettingsActivity.getExitAction(context) == 1)
        {
            exitApp(context, DownloadConfig.exitProcessOnExit);
        }
        else if (SettingsActivity.getExitAction(context) == 2)
        {
            pauseAllAndExit(context, DownloadConfig.exitProcessOnExit);
        }
        else if (SettingsActivity.getExitAction(context) == 3 && initiateExit == false)
        {
            workInBackground(context);
        }
        else
            pauseAllAndExit(context, DownloadConfig.exitProcessOnExit);
    }

    /**
     * Delegates to DownloadService.countActive(). pauseAllAndExit polls this to know when pausing
     * has finished.
     */
    public int getActiveDownloadCount()
    {
        return DownloadService.countActive();
    }

    /**
     * Runs on a minimum-priority thread so the caller is not blocked. It sends the pause-all
     * intent, checks the active count once per second, and calls exitApp only once the count
     * reaches 0. An interrupt is printed and the loop keeps waiting, so the thread ends only when
     * the count drops to 0.
     */
    private void pauseAllAndExit(final Activity context, final boolean exitProcess)
    {
        UiUtils.logDebug(LOG_TAG, "pauseAllAndExit()");
        final DownloadHelper helper = this;
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The pause-all intent is sent directly from this thread, so it goes out before
                // polling starts.
                sendPauseAllAction(context);

                // wait until all active downloads have stopped
                while (helper.getActiveDownloadCount() > 0) {
                    try {
                        Thread.sleep(1000L);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                helper.exitApp(context, exitProcess);
            }
        };
        Thread thread = new Thread(runnable);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }


    /**
     * Moves the task to the back without stopping any download. Like exitApp, it acts through the
     * parent activity when the activity is embedded in one.
     */
    public static void workInBackground(Activity context)
    {
        UiUtils.logDebug(LOG_TAG, "workInBackground()");
        if (context != null && context.getParent()!= null) context.getParent().moveTaskToBack(true);
        else context.moveTaskToBack(true);
    }


    /**
     * The steps run in order: notifications are cleared, the service is shut down, and the task
     * moves to the back. Only then, and only if exitProcess is true, does System.exit(0) end the
     * process; without it the process stays alive in the background.
     */
    private void exitApp(Activity context, boolean exitProcess)
    {
        UiUtils.logDebug(LOG_TAG, "exit()");
        Notifier.cancelAll2(context.getApplicationContext());
        stopDownloadService(false);

        if (context.getParent() != null) context.getParent().moveTaskToBack(true);
        else context.moveTaskToBack(true);

        if (exitProcess == true)
            System.exit(0);
    }

    private void stopDownloadService(boolean areDownloadsActive)
    {
        UiUtils.logDebug(LOG_TAG, "stopService()");
        // The flag is passed on to the service unchanged; exitApp always passes false.
        DownloadService.shutdownService(areDownloadsActive);
    }

    /**
     * Carries no extras, so the cancel-all action alone covers every download. The intent is
     * started from a minimum-priority thread so the caller returns at once.
     */
    public static void sendCancelAllAction(final Activity activity)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = createServiceIntent(activity, DownloadConfig.cancelAllIntentAction);

                activity.startService(intent);
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Unlike the other send methods, this runs on the caller's thread. pauseAllAndExit calls it
     * from its own background thread.
     */
    public static void sendPauseAllAction(final Activity activity)
    {
        Intent intent = createServiceIntent(activity, DownloadConfig.pauseAllIntentAction);
        activity.startService(intent);
    }



    /**
     * Only url and localPath are sent, so the action plus these two strings are all the service
     * receives about the download. The intent is started from a minimum-priority thread.
     */
    public static void sendCancelAction(final Activity activity, final Download download)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = createServiceIntent(activity, DownloadConfig.cancelIntentAction);

                Bundle bundle = new Bundle();
                bundle.putString("url", download.urlPath);
                bundle.putString("localPath", download.getFilePath());
                intent.putExtras(bundle);

                activity.startService(intent);
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Same layout as sendCancelAction but with the pause action. The log line is written on the
     * caller's thread before the worker thread starts.
     */
    public static void sendPauseAction(final Activity activity, final Download download)
    {
        UiUtils.logDebug(LOG_TAG, "Sending Pause action for: " + download.urlPath);
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = createServiceIntent(activity, DownloadConfig.pauseIntentAction);

                Bundle bundle = new Bundle();
                bundle.putString("url", download.urlPath);
                bundle.putString("localPath", download.getFilePath());
                intent.putExtras(bundle);

                activity.startService(intent);
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }


    /**
     * Starts the queue action directly on the caller's thread. auto and batch travel as boolean
     * extras for the service to read.
     */
    public static void startBatchService(Context context, boolean auto, boolean batch) {
        Intent serviceIntent = createServiceIntent(context, DownloadConfig.startQueueIntentAction);
        Bundle bundle = new Bundle();


        bundle.putBoolean("auto", auto);
        bundle.putBoolean("batch", batch);


        serviceIntent.putExtras(bundle);
        context.startService(serviceIntent);
    }

    /**
     * autoRetry is written onto the shared Download object from the worker thread rather than
     * added as an extra; only url and localPath travel in the intent.
     */
    public static void startResumeService(final Context context, final Download download, final boolean autoRetry) {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                download.autoRetry =  autoRetry;
                Intent intent = createServiceIntent(context, DownloadConfig.resumeIntentAction);

                Bundle bundle = new Bundle();
                bundle.putString("url", download.urlPath);
                bundle.putString("localPath", download.getFilePath());
                intent.putExtras(bundle);

                context.startService(intent);
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

    }

    /**
     * deleteFromDisk carries deleteFile, so the same remove action is used whether or not the file
     * itself should go.
     */
    public static void sendDeleteAction(final Context context, final Download download, final boolean deleteFile)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = createServiceIntent(context, DownloadConfig.removeIntentAction);

                Bundle bundle = new Bundle();

                bundle.putString("url", download.urlPath);
                bundle.putString("localPath", download.getFilePath());
                bundle.putBoolean("deleteFromDisk", deleteFile);
                intent.putExtras(bundle);

                context.startService(intent);
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }


    /**
     * Builds an explicit intent: the action string names the command, DownloadConfig.serviceClass
     * is the target, and the data URI is null. Every command built here therefore reaches the same
     * configured service.
     */
    public static Intent createServiceIntent(Context context, String intentActionString) {
        return new Intent(intentActionString, null, context, DownloadConfig.serviceClass);
    }


    public static void onDownloaderUpdate(Downloader downloader)
    {

    }

    /**
     * Copies the thumbnail on/off setting to the shared loader and maps thumbnail quality to
     * ImageLoader.thumbnailKind: quality 1 gives kind 3, quality 2 gives kind 1, quality 3 gives
     * kind 2. The cache is cleared only when the kind actually changes, so repeated calls with
     * unchanged settings keep cached images. Any other quality value leaves the kind as it is.
     */
    public static void updateImageLoaderMode(Activity activity)
    {
        if (imageLoader == null)
            UiUtils.logDebug(LOG_TAG, "Image Loader not intantiated, please instantiate before using");
        else {
            if (SettingsActivity.isThumbnailsEnabled(activity))
                imageLoader.thumbnails = true;
            else
                imageLoader.thumbnails = false;

            if (SettingsActivity.getThumbnailQuality(activity) == 1) {
                if (ImageLoader.thumbnailKind != 3) {
                    imageLoader.clearCache();
                    ImageLoader.thumbnailKind = 3;
                }
            } else if (SettingsActivity.getThumbnailQuality(activity) == 2) {
                if (ImageLoader.thumbnailKind != 1) {
                    imageLoader.clearCache();
                    ImageLoader.thumbnailKind = 1;
                }
            } else if (SettingsActivity.getThumbnailQuality(activity) == 3) {
                if (ImageLoader.thumbnailKind != 2) {
                    imageLoader.clearCache();
                    ImageLoader.thumbnailKind = 2;
                }
            }
        }
    }

    /**
     * The activity argument is not read; each of these three methods returns a fixed layout
     * resource.
     */
    public static int getHistoryRowLayout(Activity activity) {
        return R.layout.history_file_row;
    }

    public static int getGridRowLayout(Activity activity) {
        return R.layout.grid_row_item;
    }

    public static int getQueueRowLayout(Activity activity)
    {
        return R.layout.queue_file_row;
    }


    /**
     * Returns a new loader whose placeholder image is the blank_file drawable.
     */
    public static ImageLoader createBlankFileLoader(Context activity) {
        return new ImageLoader(activity, R.drawable.blank_file);
    }

    /**
     * Starts at 48 dp and changes only when thumbnails are enabled. Icon size 1 to 5 then selects
     * 32, 48, 72, 96 or 128 dp; for example, icon size 4 gives 96 dp. The value is converted to
     * pixels by DisplayUtil.dpToPx, and any other icon size, or thumbnails off, keeps 48 dp.
     */
    public static int getThumbnailSize(Activity activity) {
        int size = DisplayUtil.dpToPx(activity, 48);
        if (SettingsActivity.isThumbnailsEnabled(activity))
            if (SettingsActivity.getIconSize(activity) == 1)
                size = DisplayUtil.dpToPx(activity, 32);
            else if (SettingsActivity.getIconSize(activity) == 2)
                size = DisplayUtil.dpToPx(activity, 48);
            else if (SettingsActivity.getIconSize(activity) == 3)
                size = DisplayUtil.dpToPx(activity, 72);
            else if (SettingsActivity.getIconSize(activity) == 4)
                size = DisplayUtil.dpToPx(activity, 96);
            else if (SettingsActivity.getIconSize(activity) == 5)
                size = DisplayUtil.dpToPx(activity, 128);

        return size;
    }


    /**
     * Lets the user edit the download's file name. Without cancelAll the dialog holds only the
     * text field; with it, a RelativeLayout adds an auto-rename check box and an apply-to-all
     * check box under the field. OK either renames an existing file on disk (queueMode false) or
     * stores the new name and queues the download (queueMode true with a handler). Every way of
     * closing also finishes the activity when finishIt is true.
     */
    public static void showRenameDialog(final Download download, final Activity activity,
                                        final SimpleAdapter adapter,
                                        final boolean finishIt, final boolean queueMode,
                                        final Handler handler, final boolean cancelAll)
    {

        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        final EditText fileNameView = new EditText(activity);
        RelativeLayout relativeLayout = new RelativeLayout(activity);
        // The fixed ids set in this method are what the RelativeLayout rules refer to, and each
        // view gets its id before any rule names it.
        relativeLayout.setId(1005);

        final TextView textView = new TextView(activity);

        if (download.isUpload)
            textView.setText(activity.getResources().getString(R.string.newFileName));
        else
            textView.setText(activity.getResources().getString(R.string.auto_rename));

        final CheckBox checkBox = new CheckBox(activity);
        final TextView cancelAllTxt = new TextView(activity);
        cancelAllTxt.setText(activity.getResources().getString(R.string.applyActionToAllFiles));
        final CheckBox cancelAllChkBox = new CheckBox(activity);



        // In the plain layout the two check boxes and their labels are created but never added to
        // the dialog.
        if (cancelAll == false)
            alertDialog.setView(fileNameView);
        else
        {

            //add search box
            RelativeLayout.LayoutParams fileNameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            fileNameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relativeLayout.addView(fileNameView, fileNameParams);
            fileNameView.setId(1022);

              // add check box
              RelativeLayout.LayoutParams checkBoxParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
              checkBoxParams.addRule(RelativeLayout.BELOW, fileNameView.getId());
              checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
              relativeLayout.addView(checkBox, checkBoxParams);
              checkBox.setId(1023);
              // add label for check box
              RelativeLayout.LayoutParams checkBoxLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
              checkBoxLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
              // Baseline alignment puts each label on the same text line as its check box, with
              // the label on the left and the box on the right.
              checkBoxLabelParams.addRule(RelativeLayout.ALIGN_BASELINE, checkBox.getId());
              relativeLayout.addView(textView, checkBoxLabelParams);

            // add check box
            RelativeLayout.LayoutParams cancelAllBoxParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cancelAllBoxParams.addRule(RelativeLayout.BELOW, checkBox.getId());
            cancelAllBoxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            relativeLayout.addView(cancelAllChkBox, cancelAllBoxParams);
            cancelAllChkBox.setId(1015);

            // add label for check box
            RelativeLayout.LayoutParams cancelAllLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cancelAllLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            cancelAllLabelParams.addRule(RelativeLayout.ALIGN_BASELINE, cancelAllChkBox.getId());
            relativeLayout.addView(cancelAllTxt, cancelAllLabelParams);

            relativeLayout.setPadding(5, 5, 5, 5);
            alertDialog.setView(relativeLayout);
        }



        alertDialog.setTitle(activity.getResources().getString(R.string.renameFile));

        // The current fileName is shown first, so a name already changed earlier is what the user
        // edits.
        fileNameView.setText(download.fileName);


        fileNameView.setEnabled(true);
        fileNameView.setVisibility(View.VISIBLE);
        fileNameView.setSingleLine();
        try {
            // The first check uses queueMode as strict. In queue mode, a name that already exists
            // therefore shows the overwrite title and red text at once; outside queue mode the
            // first check never flags anything. Errors are only printed.
            updateRenameStatus(fileNameView, download, alertDialog, queueMode, null, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checked: the download goes to DownloadService.addDownload, and the field then
                // shows whatever fileName holds afterwards. Unchecked: fileName reverts to
                // originalFileName, undoing any earlier change.
                if (((CheckBox) v).isChecked()) {
                    DownloadService.addDownload(download, activity);
                    fileNameView.setText(download.fileName);
                } else {
                    download.fileName = download.originalFileName;
                    fileNameView.setText(download.fileName);
                }
            }
        });


        fileNameView.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                try {
                    // Each edit re-checks with strict true whatever queueMode is, so the warning
                    // follows the typed name as it changes.
                    updateRenameStatus(fileNameView, download, alertDialog, true, null, activity);
                } catch (Exception e) {
                    UiUtils.logError(LOG_TAG, e.toString());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        alertDialog.setButton(alertDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.ok), new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {

                    // Concatenating with "" turns the Editable into a String that is never null.
                    String newFileName  = "" + fileNameView.getText();

                    if (queueMode == false) {
                        // The name changes only when FileUtils.canAccessWith accepts moving from
                        // the current path to localDir plus the new name; otherwise nothing
                        // changes. On success, the new base name is written to the database and
                        // the adapter, if given, is refreshed.
                        if (FileUtils.canAccessWith(activity, download.getFilePath(), (download.localDir + "/" + newFileName) )) {

                            download.fileName = newFileName;

                            DownloadService.dbHelper.updateBaseFileName(download);

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Without a handler nothing is queued and the typed name is dropped. Both
                        // branches end in startDownloadService; isUpload only chooses which
                        // wrapper is called.
                        if (handler != null) {
                            download.fileName = newFileName;



                            if (download.isUpload == true) {
                                DownloadHelper.enqueueDownload(activity, download, false);
                            }
                            else
                                DownloadHelper.queueDownload(activity, download, false);



                            // if resumeApp switch to queue tab
                            if (SettingsActivity.isSwitchToQueueEnabled(activity) == true) {
                                // These static flags are set before the home activity is opened,
                                // so they are already in place when it starts.
                                TabbedActivity.resumeFromExit = true;
                                HistoryFragment.pendingTabReset = true;
                                DownloadQueueFragment.scrollToEndPending = true;
                                DownloadHelper.openHomeActivity(activity);
                            }

                        }
                    }

                    if (finishIt == true) {
                        activity.finish();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any failure, including one from the database update, is shown as a toast
                    // with the exception's message. finishIt is skipped for that click because the
                    // finish call sits inside the try.
                    UiUtils.showShortBottomToast(activity, activity.getResources().getString(R.string.failureRename) + ": " + ex.getMessage());
                }
            }
        });

        alertDialog.setButton(alertDialog.BUTTON_NEUTRAL, activity.getResources().getString(R.string.cancel), new AlertDialog.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (alertDialog != null)
                    alertDialog.dismiss();

                if (finishIt == true) {
                    activity.finish();
                }
            }
        });

        // The cancel-all button is added only with the check-box layout, and its handler does the
        // same as Cancel: it dismisses the dialog and optionally finishes the activity.
        if (cancelAll == true)
            alertDialog.setButton(alertDialog.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancelAll), new AlertDialog.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    if (alertDialog != null)
                        alertDialog.dismiss();

                    if (finishIt == true) {
                        activity.finish();
                    }
                }
            });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog) {
                if (alertDialog != null)
                    alertDialog.dismiss();
                if (finishIt == true) {
                    activity.finish();
                }
            }
        });
        // Outside touches are ignored, so the dialog closes only through a button or Back, and
        // both paths honour finishIt.
        alertDialog.setCanceledOnTouchOutside(false);
        // A dialog shown for an activity that is finishing can fail to attach to a window, so the
        // dialog is not shown in that case; finishIt is then never applied.
        if (!activity.isFinishing()) alertDialog.show();
    }

    public static void openHomeActivity(Activity activity)
    {
        activity.startActivity(createHomeIntent(activity));
    }

    /**
     * Builds the intent from the activity's base context and the configured home activity class,
     * with no flags added.
     */
    public static Intent createHomeIntent(Activity activity)
    {
        return new Intent(activity.getBaseContext(), DownloadConfig.homeActivityClass);
    }

    /**
     * Checks localDir + "/" + the typed name on disk through FileUtils.canAccess, and, when
     * processingDownloads is given, against its keys built the same way. Only with strict true
     * does a hit set the overwrite title and red text and return true. Otherwise the title reads
     * new file name, the text gets the default colour, and the method returns false, even when the
     * file exists.
     */
    public static boolean updateRenameStatus(EditText fileNameView, Download download, AlertDialog alertDialog, boolean strict, Hashtable<String, String> processingDownloads, Context activity)
    {
        UiUtils.logDebug(LOG_TAG, "checkFileExists: download.localfilename=" + download.fileName + ", fileNameView.getText()=" + fileNameView.getText());

        boolean isRenamed = false;

        boolean fileExists = FileUtils.canAccess(activity, download.localDir + "/" + fileNameView.getText());
        boolean alreadyPending = (processingDownloads != null && processingDownloads.containsKey(download.localDir + "/" +fileNameView.getText()));
        if ((fileExists || alreadyPending) && strict == true)
        {
            alertDialog.setTitle(activity.getResources().getString(R.string.fileExistsOverwrite_q));
            fileNameView.setTextColor(Color.RED);
            isRenamed = true;
        } else {
            alertDialog.setTitle(activity.getResources().getString(R.string.newFileName));

            fileNameView.setTextColor(DownloadConfig.defaultWhiteColor);
        }
        return isRenamed;
    }

    /**
     * Sets fileName to a free numbered variant of originalFileName and returns true whenever a
     * name comes back. That includes the case where every numbered name is taken and the original
     * name is returned.
     */
    public static boolean autoRenameDownload(Download download, Hashtable<String, Download> processingDownloads)
    {
        String uniqueName = DownloadHelper.findUniqueFileName(download.localDir, download.originalFileName, processingDownloads);
        boolean renamed = false;
        if (!uniqueName.equals(""))
        {
            download.fileName = uniqueName;
            renamed = true;
        }
        return renamed;
    }



    /**
     * Splits filename at its last dot and inserts a three-digit counter before the extension,
     * trying 001 to 999 in order. A candidate is taken when no file exists at dir/candidate and
     * processingDownloads, if given, has no key for that path. Example: dir "downloads/" and
     * "movie.mp4" try "downloads/movie (001).mp4", then "(002)", and so on; a name with no dot
     * such as "readme" becomes "readme (001)". A free name always gets a counter, and if all 999
     * are taken, filename is returned unchanged.
     */
    public static String findUniqueFileName(String dir, String filename, Hashtable<String, Download> processingDownloads)
    {
        String returnFilename = filename;
        String ext = "";

        int index = filename.lastIndexOf(".");
        if (index < 0)
            index = filename.length();



        // One trailing slash is removed so the path joins with exactly one separator. Keys in
        // processingDownloads must use the same form to match.
        if (dir.endsWith("/")) dir = dir.substring(0, dir.length()-1);
        String baseName = filename.substring(0, index);
        ext = filename.substring(index);


        int i;
        String path = "";
        for (i = 1; i < 1000; i++) {


            // %03d pads the counter to three digits, so the names sort correctly as text: " (009)"
            // comes before " (010)".
            String candidate = baseName + (String.format(" (%03d)", i)) + ext;

            path = dir + "/" + candidate;

            if (new File(path).exists() == false
                    && (processingDownloads == null || processingDownloads.containsKey(path) == false)) {
                returnFilename = candidate;
                break;
            }

        }

        return returnFilename;
    }

    /**
     * The toast is posted to the handler's thread, while the service start happens right away on
     * the caller's thread. The toast can therefore appear after the intent has already been sent.
     */
    public static void queueDownloadWithToast(final Activity activity, final Download download, final Handler handler, final boolean autoRetry) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                UiUtils.showShortBottomToast(activity.getApplicationContext(), activity.getResources().getString(R.string.queueing_download) + ": " + download.fileName);
            }
        });
        startDownloadService(activity, download, autoRetry);
    }

    /**
     * queueDownload and enqueueDownload are identical pass-throughs to startDownloadService;
     * showRenameDialog chooses between them only by isUpload.
     */
    public static void queueDownload(Activity activity, Download download, boolean autoRetry) {
        startDownloadService(activity, download, autoRetry);
    }



    public static void enqueueDownload(Activity activity, Download download, boolean autoRetry) {
        startDownloadService(activity, download, autoRetry);
    }


    /**
     * Copies the listed Download fields into extras for the URL action and starts the service.
     * Fields not listed, such as auth credentials, extra headers and post parameters, are not put
     * in the intent. Being static and synchronized, concurrent callers build and send their
     * intents one at a time.
     */
    public static synchronized void startDownloadService(Activity activity, Download download, boolean autoRetry) {
        Intent intent = null;

        // autoRetry is written onto the object but is not added to the bundle.
        download.autoRetry = autoRetry;




        intent = createServiceIntent(activity, DownloadConfig.urlIntentAction);

        Bundle bundle = new Bundle();

        bundle.putString("url", download.urlPath);
        bundle.putString("filebasename", download.fileName);
        bundle.putString("localDir", download.localDir);
        // The "from" extra is always an empty string here.
        bundle.putString("from", "");
        // add upload bundles
        bundle.putBoolean("upload", download.isUpload);
        bundle.putString("uploadUrlPath", download.uploadUrl);


        // Several keys differ from the field names: "mode" carries normalMode, "queueOnly" carries
        // isQueued, and "filebasename" carries fileName.
        bundle.putBoolean("mode", download.normalMode);
        bundle.putBoolean("restart", download.restartFlag);
        bundle.putString("fileID", download.fileId);
        bundle.putString("remoteFileName", download.remoteFileName);
        bundle.putString("parentFolderID", download.folderId);
        bundle.putString("parentFolderName", download.folderName);
        bundle.putString("referer", download.referrerUrl);
        bundle.putBoolean("queueOnly", download.isQueued);
        bundle.putBoolean("overwrite", download.overwrite);
        bundle.putLong("contentLength", download.contentLength);

        intent.putExtras(bundle);

        activity.startService(intent);
        UiUtils.logDebug(LOG_TAG, "startDownloadService: " + download.fileName);
    }



    /**
     * Default hook that always allows a retry; its parameters are not read.
     */
    public boolean shouldRetry(Context context, Handler handler, final Download download, boolean doOnMain)
    {
        return true;
    }

    /**
     * Default hook that supplies no extra header.
     */
    public String getExtraHeader(Context context)
    {
        return null;
    }

    /**
     * Shows an indeterminate progress dialog and hashes the file in the AsyncTask's background
     * step. On the main thread it then dismisses the dialog and opens showMd5Dialog with the
     * upper-cased result. If hashing throws, the error is printed and hashResult stays empty, so
     * the dialog shows a blank computed hash.
     */
    public static void computeAndVerifyMd5(final Download download, final Activity context, final Handler optionsHandler)
    {

        final ProgressDialog progressDialog = ProgressDialog.show(context, "Please Wait", "Calculating MD5 Hash", true);
        class Md5Task extends AsyncTask<Void, Void, Void> {

            private String hashResult = "";

            @Override
            protected Void doInBackground(Void... url) {
                try {
                    hashResult = Md5Utils.computeMd5(context, download.getFilePath()).toUpperCase();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Dismissing can fail when the window is already gone; that failure is ignored and
                // the result dialog is still attempted.
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                }
                showResult(result);
            }

            protected void showResult(Void result)
            {
                showMd5Dialog(download, context, optionsHandler, hashResult);
            }

        }
        Md5Task fetchTask = new Md5Task();
        fetchTask.execute();
    }

    /**
     * Lays out the computed hash, a field for the expected hash, and a status line. Both values
     * are trimmed and upper-cased before comparison, so "ab12 " and "AB12" match. The equality
     * test comes first, so when both fields are empty the status reads that the hash matches
     * rather than showing the paste prompt.
     */
    public static void showMd5Dialog(final Download download, final Activity context, final Handler optionsHandler, final String hashResult)
    {

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setId(1005);

        final EditText outputHash = new EditText(context);
        final EditText expectedHash = new EditText(context);
        expectedHash.setHint(context.getResources().getString(R.string.enterMD5Hash));

        final TextView statusMsg = new TextView(context);



        // computed hash
        RelativeLayout.LayoutParams outputHashParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        outputHashParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relativeLayout.addView(outputHash, outputHashParams);
        outputHash.setId(1022);


        // expected hash
        RelativeLayout.LayoutParams expectedHashParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        expectedHashParams.addRule(RelativeLayout.BELOW, outputHash.getId());
        relativeLayout.addView(expectedHash, expectedHashParams);
        expectedHash.setId(1023);


        // match status
        RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        statusParams.addRule(RelativeLayout.BELOW, expectedHash.getId());
        statusMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        relativeLayout.addView(statusMsg, statusParams);


        relativeLayout.setPadding(5, 5, 5, 5);
        alertDialog.setView(relativeLayout);


        alertDialog.setTitle("Validate MD5 Hash");

        outputHash.setText(hashResult);

        outputHash.setSingleLine();
        // TYPE_NULL offers no keyboard input type for the computed hash field, so the user is not
        // prompted to type into it.
        outputHash.setInputType(InputType.TYPE_NULL);

        expectedHash.setSingleLine();
        if (download.md5 != null && !download.md5.equals(""))
        {
            // When the download already has an MD5, the expected field is locked and filled with
            // it. The watcher is attached before setText, so setText itself triggers the
            // comparison and the status appears at once.
            expectedHash.setEnabled(false);

            expectedHash.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {

                    String outputHashStr = ("" + outputHash.getText()).trim().toUpperCase();
                    String expectedHashStr = ("" + expectedHash.getText()).trim().toUpperCase();

                    if (outputHashStr.equals(expectedHashStr))
                        statusMsg.setText("MD5 hash matches");
                    else if (expectedHashStr.equals(""))
                        statusMsg.setText("Paste the MD5 hash above");
                    else
                        statusMsg.setText("MD5 hash does not match");
                }

                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
            });

            expectedHash.setText(download.md5.toUpperCase());
        }
        else {
            // Without a known MD5 the field starts empty and editable, and the status line stays
            // blank until the first edit fires the watcher.
            expectedHash.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {

                    String outputHashStr = ("" + outputHash.getText()).trim().toUpperCase();
                    String expectedHashStr = ("" + expectedHash.getText()).trim().toUpperCase();

                    if (outputHashStr.equals(expectedHashStr))
                        statusMsg.setText("MD5 hash matches");
                    else if (expectedHashStr.equals(""))
                        statusMsg.setText("Paste the MD5 hash above");
                    else
                        statusMsg.setText("MD5 hash does not match");
                }

                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
            });
        }


        alertDialog.setButton(alertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.ok), new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog) {
                if (alertDialog != null)
                    alertDialog.dismiss();

            }
        });
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.show();

    }


    @SneakyThrows
    public static HttpURLConnection retryOnServerResponse(HttpURLConnection urlConnection, Download download, Context context, LocalAddress binding)
    {
        // Exponential backoff: each retry waits 2^attempt seconds plus up to one second of random jitter
        int attempt = 0;
        Random random = new Random();
        String filename = "";
        if (download != null) filename = download.fileName;

        boolean isDone = false;
        boolean retryAuth = true;
        while ((attempt < DownloadConfig.maxRetryCount) && !isDone)
        {
            urlConnection.connect();
            // Example: attempt 0 waits 1000 to 2000 ms, attempt 1 waits 2000 to 3000 ms, and
            // attempt 3 waits 8000 to 9000 ms, since nextInt(1001) yields 0 to 1000 inclusive.
            // Only the 403 case actually sleeps.
            int nextInterval = (int) ((Math.pow(2, attempt)) * 1000) + random.nextInt(1001);
            int responseCode = urlConnection.getResponseCode();



            String errorString = null;
            String errorMessage = urlConnection.getResponseMessage();
            switch (responseCode)
            {
                case HttpURLConnection.HTTP_OK:
                    UiUtils.logDebug(LOG_TAG, "filename:" + filename + " Transaction retry #" + (attempt + 1) + " scheduled in " + nextInterval + " msec Success: " + responseCode + ":" + errorMessage + " : " + errorString );
                    isDone = true;
                    break;

                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    download.urlPath = urlConnection.getHeaderField("Location");
                    download.setError("URL redirection, please check URL and resubmit");
                    isDone = true;
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    // On the first 401, WWW-Authenticate is split at its first space into the
                    // scheme and the text before the first "=". needsAuth is set only for a Basic
                    // scheme whose parameter is realm, compared in lower case; for example, Basic
                    // realm="files" gives "Basic" and "realm". A missing or malformed header
                    // throws inside the try, and the connection is returned. Otherwise the loop
                    // repeats on the same connected connection, sees the same 401, and returns
                    // because retryAuth is now false.
                    if (retryAuth) {
                        try {
                            String authenticate = urlConnection.getHeaderField("WWW-Authenticate");
                            int spaceIndex = authenticate.indexOf(" ");
                            String method = authenticate.substring(0, spaceIndex);
                            String realm = authenticate.substring(spaceIndex + 1).split("=")[0];
                            authenticate.split("=")[1].replace("\"", "");
                            if (realm.toLowerCase().equals("realm") && method.toLowerCase().equals("basic"))
                            {
                                download.needsAuth = true;
                            }
                            retryAuth = false;

                        } catch (Exception e){
                            e.printStackTrace();
                            return urlConnection;
                        }
                    } else {
                        return urlConnection;
                    }
                    break;

                case HttpURLConnection.HTTP_FORBIDDEN:
                    // The error body is read and logged before the connection is disconnected
                    // below.
                    byte[] response = FileUtils.readStreamBytes(urlConnection.getErrorStream());
                    String errorBody = new String(response, "UTF-8");
                    UiUtils.logDebug(LOG_TAG, "Error Response: " + errorBody);
                    UiUtils.logDebug(LOG_TAG, "filename:" + filename + " Transaction retry #" + (attempt + 1) + " scheduled in " + nextInterval + " msec due to " + responseCode + ":" + errorMessage + "\n" + "Body: " + "\n" + errorString);
                    Thread.sleep(nextInterval); // Millisecond
                    // A connected connection keeps its answer: the retry sends a new request.
                    urlConnection.disconnect();
                    // The fresh connection uses the download's current urlPath and the same
                    // binding, and prepareConnection reapplies the method and headers. No
                    // downloader is passed, so nothing thread-specific is applied. The next pass
                    // connects it.
                    urlConnection = openConnection(context, download.urlPath, download.useTurbo, download.wifiOnly, download.sslTrustAll, true, download.isUpload, download.mobileAllowed, binding);
                    prepareConnection(urlConnection, download, null);
                    break;

                default:
                    return urlConnection;
            }

            attempt++;
        }
        // When every pass ended in a 403, the last reopened connection is returned without being
        // connected here; the caller's next status read connects it implicitly.
        return urlConnection;
    }


    /**
     * Shows the rating request once the count exceeds DownloadConfig.rateAppThreshold and the app
     * is not yet marked rated. Both buttons mark it rated, so after either choice it is never
     * asked again. Closing with Back or an outside touch leaves it unrated, so the check runs
     * again next time. Any exception, including one from the database, is only logged.
     */
    public static void checkRatingThreshold(final Activity activity)
    {
        if (SettingsActivity.isRated(activity))
            return;


        try {
            DownloadDatabase downloadDbHelper = new DownloadDatabase(activity);

            if (downloadDbHelper == null) {
                UiUtils.logError(LOG_TAG, "getCompletedDownloads Could not get DB");
                return;
            }
            if (DownloadConfig.persistentStateEnabled) {
                UiUtils.logDebug(LOG_TAG, "getCompletedDownloads enable_persistent_state enabled");
                // The count comes from countActiveDownloads; without persistent state, the static
                // value is used as it stands.
                completedDownloadCount = downloadDbHelper.countActiveDownloads();
            }



            // The comparison is strictly greater: with a threshold of 10, the dialog appears only
            // once the count reaches 11.
            if (completedDownloadCount > DownloadConfig.rateAppThreshold)
            {
                final DialogInterface.OnClickListener rateListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SettingsActivity.setRated(activity, true);
                        FileUtils.openUrl(activity, FileUtils.getMarketUrl(activity), null);
                    }
                };

                final DialogInterface.OnClickListener noThanksListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SettingsActivity.setRated(activity, true);
                    }
                };


                String msgStr = activity.getResources().getString(R.string.thanksForUsing) + " " + AppConfig.appDisplayName + ".\n" + activity.getResources().getString(R.string.pleaseRateAppToShowSupport);
                String okStr = activity.getResources().getString(R.string.rate);
                String cancelStr = activity.getResources().getString(R.string.nothanks);
                TextView textView = new TextView(activity);
                textView.setText(msgStr, TextView.BufferType.SPANNABLE);
                Spannable html = (Spannable) textView.getText();
                String title = activity.getResources().getString(R.string.rateApp);
                String subtitle = "\u2605\u2605\u2605\u2605\u2605";
                // UiUtils.showLayoutDialog builds and returns the dialog, and the cancel listener
                // and outside-touch setting are applied to it afterwards.
                final AlertDialog dialog = UiUtils.showLayoutDialog(title, subtitle, html, activity, okStr, rateListener, cancelStr, noThanksListener, false);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface canceledDialog)
                    {
                        if (dialog != null)
                            dialog.dismiss();
                    }
                });
                dialog.setCanceledOnTouchOutside(true);


            }
        } catch (Exception e) {
            UiUtils.logError(LOG_TAG, "Could not check Rating App Threshold: " + e);
        }
    }


    /**
     * Below KitKat it shows a toast and then the app's own folder picker. On Lollipop and later
     * with useSystemFolderPicker it shows a toast and the system document-tree picker. Everything
     * else, including KitKat itself, opens the app's picker without a toast. Results arrive with
     * request code 10004 from the system picker and 10001 from the app's picker.
     */
    public static void requestStorageAccess(Activity context)
    {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            UiUtils.showLongCenterToast(context, context.getResources().getString(R.string.deviceSupportsWriteSD));
            openFileManagerActivity(context);
        }
        else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AppConfig.useSystemFolderPicker)
        {
            UiUtils.showLongCenterToast(context, context.getResources().getString(R.string.deviceSupportsWriteSD));
            openDocumentTree(context);
        }
        else
        {
            openFileManagerActivity(context);
        }

    }

    private static void openDocumentTree(Activity context)
    {
        Intent dirIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            // When no app can handle ACTION_OPEN_DOCUMENT_TREE, the resulting exception is caught
            // and shown as a toast.
            context.startActivityForResult(dirIntent, 10004);
        } catch (Exception e) {
            UiUtils.showLongTopToast(context, context.getResources().getString(R.string.noApplicationFound));
            e.printStackTrace();
        }
    }

    /**
     * Always returns true, whether or not the picker actually started.
     */
    protected static boolean openFileManagerActivity(Activity context)
    {
        openFileManager(context, DownloadHelper.createFileManagerIntent(context));
        return true;
    }

    public static Intent createFileManagerIntent(Context context)
    {
        return new Intent(context, DownloadConfig.directoryManagerClass);
    }


    /**
     * When the promptOpenFile preference is set, or forcePrompt is true, a one-button explanation
     * is shown first. Its button clears that preference and then opens the file, so later calls
     * open the file directly. Otherwise the file opens at once. chooser selects the system chooser
     * instead of the default handler. Returns the dialog, or null when no dialog was shown;
     * dismissing the dialog without the button leaves the preference set.
     */
    public static Dialog openFileDialog(final Activity context, final boolean forcePrompt, final String fileName, final boolean chooser)
    {
        Dialog resumeDialog = null;

        if (UiUtils.getBooleanPreference(context, "promptOpenFile") || forcePrompt) {
            String title = context.getResources().getString(R.string.openExternalApp);
            String subText = context.getResources().getString(R.string.ifFileDoesnotOpenTryFromWithinApp);
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    UiUtils.clearPreferenceFlag(context, "promptOpenFile");
                    if (chooser == true)
                        FileUtils.openFileWithChooser(context, fileName);
                    else
                        FileUtils.openFile(context, fileName);
                }
            };
            TypedValue outValue = new TypedValue();
            // The alert dialog theme is looked up so the message view is created with the dialog's
            // styling. With resolveRefs false, data holds the theme's resource id.
            context.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, outValue, false);
            int theme = outValue.data;
            Context cwt = new ContextThemeWrapper(context, theme);
            TextView textView = new TextView(cwt);
            textView.setText(subText, TextView.BufferType.SPANNABLE);
            Spannable html = (Spannable) textView.getText();
            resumeDialog = UiUtils.showSingleButtonDialog(title, html, context, context.getResources().getString(R.string.gotIt), listener, true);
        } else {
            if (chooser == true)
                FileUtils.openFileWithChooser(context, fileName);
            else
                FileUtils.openFile(context, fileName);

        }
        return resumeDialog;
    }

    /**
     * Requires mounted external storage; otherwise it only shows a toast. It builds an intent for
     * the configured directory manager class, with the last directory from settings as the lastDir
     * extra, and starts it with request code 10001. A failure to start is only logged.
     */
    public static void openFileManager(Activity context, Intent intent)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            UiUtils.showLongBottomToast(context.getApplicationContext(), context.getResources().getString(R.string.sd_card_not_mounted));
        } else {
            String lastDir = SettingsActivity.getLastDir(context);

            try {
                Intent intentPref = new Intent(context, DownloadConfig.directoryManagerClass);
                Bundle bundle = new Bundle();
                bundle.putString("lastDir", lastDir);
                intentPref.putExtras(bundle);

                context.startActivityForResult(intentPref, 10001);

            } catch (Exception e) {
                UiUtils.logError(LOG_TAG, "Error while starting Filemanager: " + e.getMessage());
            }

        }
    }


    /**
     * OK replaces urlPath on the download and persists it through DownloadService.dbHelper;
     * nothing is restarted or queued. Cancel and Back only close the dialog.
     */
    public static void showUpdateUrlDialog(final Download download, final Activity activity, final DownloadListAdapter adapter, final Handler uiHandler)
    {

        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();


        final EditText searchView = new EditText(activity);
        RelativeLayout relativeLayout = new RelativeLayout(activity);
        relativeLayout.setId(1005);


        alertDialog.setView(searchView);



        alertDialog.setTitle(activity.getResources().getString(R.string.updateURL));

        searchView.setText(download.urlPath);


        searchView.setEnabled(true);
        searchView.setVisibility(View.VISIBLE);


        alertDialog.setButton(alertDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.ok), new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {


                String updateUrl = "" + searchView.getText();

                download.urlPath = updateUrl;

                DownloadService.dbHelper.updateUrlPath(download);
            }
        });

        alertDialog.setButton(alertDialog.BUTTON_NEUTRAL, activity.getResources().getString(R.string.cancel), new AlertDialog.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (alertDialog != null)
                    alertDialog.dismiss();

            }
        });


        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog) {
                if (alertDialog != null)
                    alertDialog.dismiss();
            }
        });
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.show();
    }

    /**
     * Chooses one of five displays. A null download resets the bar. An allocating download gets
     * one yellow segment from 0 to the file's current length. A completed download shows a full
     * cyan bar. A single-threaded download gets one cyan segment from 0 to bytesDone. A
     * multithreaded download gets one segment per live downloader from startOffset to
     * currentOffset, or, with no local downloaders, one per chunk in remoteViewChunks. Segments
     * are scaled against contentLength and skipped in the multithreaded case when it is 0.
     */
    public static void updateProgressBar(Download download, SegmentedDownloadProgressBar progressBar, TextView summaryTextView, boolean useMultiThreading) {
        if (download == null)
            progressBar.reset();
        else {
            if (download.isAllocating) {
                long downloadOffset = download.allocatedBytes;
                File f = new File(download.getFilePath());
                // The on-disk length replaces allocatedBytes whenever the file exists. Example:
                // allocatedBytes 0 and a 50 MB file on disk give a segment ending at 50 MB.
                if (f.exists())
                    downloadOffset = f.length();
                ArrayList<ProgressSegment> currentValues = new ArrayList<>();
                currentValues.add(new ProgressSegment(0, downloadOffset, download.contentLength));
                progressBar.progressPaint.setColor(DownloadConfig.defaultYellowColor);
                progressBar.setSegments(currentValues);
            } else if (download.currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED) {
                progressBar.progressPaint.setColor(DownloadConfig.defaultCyanColor);

                progressBar.showComplete();
            } else if (!useMultiThreading) {
                progressBar.progressPaint.setColor(DownloadConfig.defaultCyanColor);
                ArrayList<ProgressSegment> currentValues = new ArrayList<>();
                currentValues.add(new ProgressSegment(0, download.bytesDone, download.contentLength));
                progressBar.setSegments(currentValues);
            } else {
                ArrayList<ProgressSegment> currentValues = new ArrayList<>();
                Downloader downloader = null;
                progressBar.progressPaint.setColor(Color.CYAN);

                if (download.downloaders != null) {

                    for (int i = 0; i < download.downloaders.length; i++) {
                        downloader = download.downloaders[i];
                        if (downloader != null && download.contentLength !=0)
                            currentValues.add(new ProgressSegment(downloader.startOffset, downloader.currentOffset, download.contentLength));
                    }
                } else if (download.remoteViewChunks != null) {

                    Iterator e= download.remoteViewChunks.iterator();
                    // Runs exactly maxDownloaders times: chunks beyond that count are not drawn,
                    // and fewer chunks simply leave fewer segments.
                    for (int i = 0; i < download.maxDownloaders; i++) {
                        ChunkRange chunk = null;
                        if (e.hasNext())
                            chunk  = (ChunkRange) e.next();


                        if (chunk != null && download.contentLength !=0)
                            currentValues.add(new ProgressSegment(chunk.startOffset, chunk.currentOffset, download.contentLength));
                    }
                }
                progressBar.setSegments(currentValues);
            }
        }
    }

    /**
     * Returns the text of the first clip item, or null when the clipboard is empty, holds no text,
     * or the call fails. Honeycomb and later use the content ClipboardManager, older versions the
     * text-only one. Concatenating with "" turns the CharSequence into a plain String.
     */
    public static String getClipboardText(Context context)
    {
        String clipBoardText = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);

                ClipData clipData = clipboard.getPrimaryClip();
                if (clipData != null) {
                    ClipData.Item item = clipData.getItemAt(0);
                    if (item != null && item.getText() != null)
                        clipBoardText = "" + item.getText();
                }
            } else {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);

                if (clipboard != null && clipboard.getText() != null)
                    clipBoardText = "" + clipboard.getText();
            }
        } catch (Exception e) {
            UiUtils.logError(LOG_TAG, "Could not get Text from Clipboard: " + e);
        }

        return clipBoardText;
    }

    /**
     * An upload is committed once every byte of the file was sent.
     */
    public boolean commitUpload(Context context, Handler handler, Download download, boolean commitOption)
    {
        // Example: with contentLength 1000, 999 bytes sent gives false and 1000 gives true. With
        // contentLength 0, any non-negative bytesDone counts as committed.
        return download.bytesDone >= download.contentLength;
    }

    /**
     * Builds a single-page HelpDialog from the instructions text, starting at page 0 with the
     * show-again option always off.
     */
    public static void showInstructions(Context context, boolean showAgain)
    {
        int NUM_ITEMS = 1;


        int defaultIndex = 0;

        boolean showDialogAgain = false;


        String[] msgs = new String[NUM_ITEMS];
        Integer[] images = new Integer[NUM_ITEMS];

        msgs[0] = appendSystemInfo(context, "");
        images[0] = null;


        HelpDialog dialog = new HelpDialog(context, msgs, images, defaultIndex, showDialogAgain, context.getResources().getString(R.string.InstructionsTitle));


        dialog.show();
    }



    /**
     * Adds two threads for 1, 2 or 4 processors and keeps any other count: 1 gives 3, 2 gives 4
     * and 4 gives 6, while 3 stays 3 and 8 stays 8.
     */
    public static int getThreadCount()
    {
        int cpuCount = Runtime.getRuntime().availableProcessors();

        if (cpuCount == 1) cpuCount += 2;
        else if (cpuCount == 2) cpuCount += 2;
        else if (cpuCount==4) cpuCount += 2;

        return cpuCount;
    }

    /**
     * DownloadConfig.listConnectivityNetworks chooses the source. ConnectivityManager entries
     * carry a Network handle but no address, while interface entries carry an IPv4 address but no
     * Network. openConnectionForUrl routes only through the Network handle.
     */
    public static ArrayList<LocalAddress> getNetworkInterfaces(Context context)
    {
        if (DownloadConfig.listConnectivityNetworks)
            return listConnectedNetworks(context);
        else
            return listNetworkInterfaces();
    }

    /**
     * Collects each IPv4 address of every non-loopback interface, so an interface with two IPv4
     * addresses yields two entries; IPv6, wildcard and loopback addresses are dropped. An error on
     * one interface is swallowed so the others are still listed. A failure while enumerating
     * interfaces returns what was collected so far.
     */
    public static ArrayList<LocalAddress> listNetworkInterfaces()
    {
        ArrayList<LocalAddress> iNetAddresses = new ArrayList<>();

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                try {

                    if (intf.isLoopback() == false) {

                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                            InetAddress inetAddress = enumIpAddr.nextElement();

                            if (!inetAddress.isAnyLocalAddress() && !inetAddress.isLoopbackAddress()) {
                                if (inetAddress instanceof Inet4Address)
                                {
                                    UiUtils.logDebug(LOG_TAG, "NetworkInterface: " + intf.getDisplayName() + ", Address: " + inetAddress.getHostAddress());
                                    NetworkType type = NetworkType.Null;
                                    LocalAddress addr = new LocalAddress(inetAddress, null, intf.getDisplayName(), type, null);
                                    iNetAddresses.add(addr);
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iNetAddresses;
    }

    /**
     * Creates one entry per network known to ConnectivityManager, mapping the legacy type to
     * NetworkType; unmatched types become Other. Each entry gets a null address, a null
     * remoteAddress, and the type name as its name. Networks are listed whatever their state,
     * since the state values read below are not used to filter.
     */
    public static ArrayList<LocalAddress> listConnectedNetworks(Context context)
    {
        ArrayList<LocalAddress> iNetAddresses = new ArrayList<>();

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);


        Network[] networks = connectivityManager.getAllNetworks();



        for (Network n : networks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(n);


            UiUtils.logDebug(LOG_TAG, "Network: " + networkInfo.getTypeName());
            NetworkInfo.State networkState = networkInfo.getState();
            NetworkInfo.DetailedState networkDetailedState = networkInfo.getDetailedState();
            String extraInfo = networkInfo.getExtraInfo();
            int type = networkInfo.getType();

            String remoteAddress = null;
            NetworkType networkType = NetworkType.Other;
            if (type == ConnectivityManager.TYPE_ETHERNET) {
                networkType = NetworkType.Ethernet;
            } else if (type == ConnectivityManager.TYPE_MOBILE)
                networkType = NetworkType.Cellular;
            else if (type == ConnectivityManager.TYPE_WIFI) {
                networkType = NetworkType.Wifi;

            } else if (type == ConnectivityManager.TYPE_WIMAX)
                networkType = NetworkType.WiMax;
            else if (type == ConnectivityManager.TYPE_BLUETOOTH)
                networkType = NetworkType.Bluetooth;
            else if (type == ConnectivityManager.TYPE_VPN)
                networkType = NetworkType.Vpn;

            String name = networkInfo.getTypeName();
            LocalAddress addr = new LocalAddress(null, remoteAddress, name, networkType, n);
            iNetAddresses.add(addr);
        }


        return iNetAddresses;
    }

    /**
     * Rotates the mirror list by threadIndex modulo its size, so parallel downloaders start on
     * different mirrors. Example: mirrors A, B, C with threadIndex 4 give offset 1 and the list B,
     * C, A. An empty mirror list or a null downloader leaves nothing assigned.
     */
    public static void assignMirrors(Download download, Downloader downloader)
    {
        if (download.mirrors.size() > 0 && downloader != null) {
            // rotate the mirror list so each downloader starts at a different mirror
            int offset = downloader.threadIndex % download.mirrors.size();
            ArrayList mirrorList = new ArrayList<>();
            for (int i = offset; i < download.mirrors.size(); i++) {
                mirrorList.add(download.mirrors.get(i));
            }
            for (int i = 0; i < offset; i++) {
                mirrorList.add(download.mirrors.get(i));
            }
            downloader.setMirrors(mirrorList);
        }
    }

    public static class AllowAllHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }


    /**
     * Accepts plain http always, and https only when useTurbo is true; anything else throws.
     * Example: https with useTurbo false fails because the second condition is then true. On
     * Lollipop and later, when the binding carries a Network, the host is resolved and the
     * connection opened through that Network; otherwise the default route is used. For https over
     * the default route a NetworkSocketFactory configured with trustAll is always installed, and
     * over a Network only when trustAll is set.
     */
    private static HttpURLConnection openConnectionForUrl(final Context context, URL url, boolean useTurbo, final boolean wifiOnly, boolean trustAll, final boolean isInfoRequest, boolean isFeed, LocalAddress binding) throws Exception
    {
        Network network = null;
        InetAddress address = null;

        if (binding != null)
        {
            address = binding.address;
            network = binding.network;
        }

        if  (network != null)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
        }
        String protocol = url.getProtocol();


        HttpURLConnection urlConnection = null;
        NetworkSocketFactory socketFactory = null;

        if (!protocol.equals("http") && (!useTurbo || !protocol.equals("https"))) {
            throw new Exception("Protocol " + protocol + " not supported");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && network != null) {
            // open the connection through the bound network

            try {
                // Resolving the host through the chosen Network first means a name-lookup failure
                // on that network is logged and rethrown before any connection object exists.
                network.getByName(url.getHost());

            } catch (Exception ex)
            {
                UiUtils.logError(LOG_TAG, "Could not access host: " + url.getHost());
                throw ex;
            }
            urlConnection = (HttpURLConnection) network.openConnection(url);
            if (protocol.equals("https") && trustAll)
            {
                // if trustAll then trust all by providing custom socket factory
                socketFactory = new NetworkSocketFactory();
                socketFactory.configureSsl(true, trustAll);
                ((HttpsURLConnection)urlConnection).setSSLSocketFactory(socketFactory);
                ((HttpsURLConnection)urlConnection).setHostnameVerifier(new AllowAllHostnameVerifier());
            }

        } else {
            socketFactory = new NetworkSocketFactory();

            if (protocol.equals("http")) {
                urlConnection = (HttpURLConnection) url.openConnection();
            } else if (protocol.equals("https")) {
                urlConnection = (HttpsURLConnection) url.openConnection();
                socketFactory.configureSsl(true, trustAll);
                if (trustAll)
                    ((HttpsURLConnection)urlConnection).setHostnameVerifier(new AllowAllHostnameVerifier());
                ((HttpsURLConnection)urlConnection).setSSLSocketFactory(socketFactory);
            }

            else {
                urlConnection = null;
            }
        }

        return urlConnection;



    }

    @SneakyThrows
    public static HttpURLConnection openConnection(final Context context, final String urlString, boolean useTurbo, final boolean wifiOnly, boolean trustAll, boolean isInfoRequest, boolean isFeed, final boolean useMobileAllowed, final LocalAddress binding)
    {
        HttpURLConnection urlConnection = null;

        URL url;

        String urlPath = urlString;

        // A null urlString becomes the text "null", which fails as a malformed URL rather than
        // with a NullPointerException.
        url = new URL("" + urlPath);


        urlConnection = openConnectionForUrl(context, url, useTurbo, wifiOnly, trustAll, isInfoRequest, isFeed, binding);

        if (useMobileAllowed)
            applyCookies(context, urlConnection);


        int prefConnTimeout = SettingsActivity.getConnTimeout(context);

        if (prefConnTimeout > 0) {
            UiUtils.logDebug(LOG_TAG, "Setting connTimeout=" + prefConnTimeout);
            urlConnection.setConnectTimeout(prefConnTimeout);
        } else {
            UiUtils.logDebug(LOG_TAG, "Skipping connTimeout");
        }



        if (prefConnTimeout > 0) {
            UiUtils.logDebug(LOG_TAG, "Setting readTimeout=" + prefConnTimeout);
            urlConnection.setReadTimeout(prefConnTimeout);
        } else {
            UiUtils.logDebug(LOG_TAG, "Skipping readTimeout");
        }


        if (SettingsActivity.isKeepAliveEnabled(context)) {
            urlConnection.setRequestProperty("Connection", "keep-alive");
        } else {
            urlConnection.setRequestProperty("Connection", "close");
        }

        return urlConnection;
    }

    /**
     * Runs only when cookies are enabled in settings and DownloadConfig.httpsOnly is set. It looks
     * up the cookie for the full URL and sets it when non-empty; a failure is logged and the
     * request goes out without a cookie.
     */
    protected static void applyCookies(final Context context, HttpURLConnection urlConnection) {
        if (SettingsActivity.isCookiesEnabled(context) && DownloadConfig.httpsOnly) {
            try {
                String url = urlConnection.getURL().toString();

                String cookie = null;


                cookie = CookieUtils.getCookie2(url);

                if (cookie != null && !cookie.equals(""))
                    urlConnection.setRequestProperty("Cookie", cookie);
            } catch (Exception e) {
                UiUtils.logError(LOG_TAG, "Could not set Cookie: " + e);
            }


        }
    }


    /**
     * With HTTP authentication off in settings, only a toast is shown. Otherwise the login dialog
     * is prefilled from the download, and OK copies both fields back to authUser and authPassword
     * before closing. addBasicAuthHeader uses those values on later requests that have needsAuth.
     * Cancel closes without changes, and the dialog starts no retry itself.
     */
    public static void showAuthenticationDialog(final Context context, final Download download)
    {
        if (!SettingsActivity.isHttpAuthEnabled(context))
        {
            String msgStr = context.getResources().getString(R.string.HTTPAuthenticationDisabledCheckSettings);
            UiUtils.showLongCenterToast(context, msgStr);
        }
        else {
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.login_dialog);
            dialog.setTitle("User Authentication");
            dialog.setCancelable(true);

            // get dialog view
            final EditText usernameEt = (EditText) dialog.findViewById(R.id.username);
            usernameEt.setText(download.authUser);
            final EditText passwordEt = (EditText) dialog.findViewById(R.id.passwd);
            passwordEt.setText(download.authPassword);
            final TextView bodyTv = (TextView) dialog.findViewById(R.id.body);
            bodyTv.setText(download.urlPath + " Requires Authentication");
            final Button pwdOk = (Button) dialog.findViewById(R.id.OK);
            final Button pwdCancel = (Button) dialog.findViewById(R.id.CANCEL);

            pwdOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    download.authUser = "" + usernameEt.getText();
                    download.authPassword = "" + passwordEt.getText();
                    dialog.cancel();
                }
            });

            pwdCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }


    /**
     * Needs both user and password to be non-null; an empty password still sends a header.
     * Example: user "u" and password "p" give "u:p", encoded as "dTpw", so the header is "basic
     * dTpw". NO_WRAP keeps the encoded value on one line.
     */
    public static void addBasicAuthHeader(HttpURLConnection urlConnection, Download download) {
        if (download.authUser != null && download.authPassword != null)
        {
            String userpass = download.authUser + ":" + download.authPassword;
            byte[] auth = userpass.getBytes();
            String basicAuth = "basic " + Base64.encodeToString(auth, Base64.NO_WRAP);
            urlConnection.setRequestProperty("Authorization", basicAuth);
        }
    }


    /**
     * Turns postParams into a form body by removing double quotes and replacing commas with
     * ampersands, so "a=1","b=2" becomes a=1&b=2. Content-Length is the byte count of that string
     * in the default charset. The method, length and stream flags are set before the output stream
     * is requested.
     */
    protected static void writePostBody(HttpURLConnection urlConnection, Download download) throws IOException
    {
        UiUtils.logDebug(LOG_TAG, "Preparing POST conn");

        DataOutputStream  wr;
        urlConnection.setRequestMethod("POST");

        String urlParameters = download.postParams.replaceAll("\"", "").replaceAll(",", "&");
        urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));

        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);

        wr = new DataOutputStream(urlConnection.getOutputStream ());
        wr.writeBytes(urlParameters);
        wr.flush ();
        wr.close ();

    }


    /**
     * Uses POST with a body when postParams is non-empty, else GET. It then disables caching, asks
     * for Connection: close, applies the download's extra headers, adds the Referer and, when
     * needsAuth is set, the Basic Authorization header. Redirects are followed automatically.
     * Extra headers come after the fixed ones, so a custom Cache-Control or Connection header
     * replaces them.
     */
    @SneakyThrows
    public static void prepareConnection(HttpURLConnection urlConnection, Download download, Downloader downloader)
    {
        if (download.postParams != null && !download.postParams.equals(""))
            writePostBody(urlConnection, download);
        else {
            UiUtils.logDebug(LOG_TAG, "Preparing GET conn");
            urlConnection.setRequestMethod("GET");
        }

        // disable cache
        try {
            urlConnection.setUseCaches(false);
        } catch (Exception e) {
            UiUtils.logError(LOG_TAG, "Error: Could not set cache: " + e);
        }
        urlConnection.setDefaultUseCaches(false);
        urlConnection.setRequestProperty("Cache-Control", "no-cache");

        urlConnection.setRequestProperty("Connection", "close");

        addCustomHeaders(urlConnection, download);

        addReferer(urlConnection, download);


        if (download.needsAuth == true)
        {
            addBasicAuthHeader(urlConnection, download);
        }

        urlConnection.setInstanceFollowRedirects(true);
    }

    /**
     * Keys starting with "+" are added with the "+" removed, keeping any earlier value; other keys
     * replace it. Example: "+Accept" adds a second Accept value, while "Accept" overwrites it.
     * extraHeaders must not be null.
     */
    public static void addCustomHeaders(HttpURLConnection urlConnection, Download download) {


        Enumeration<String> keys = download.extraHeaders.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();


            String value = download.extraHeaders.get(key);

            // a leading "+" adds the header instead of replacing it
            if (key.startsWith("+"))
                urlConnection.addRequestProperty(key.substring(1), value);
            else
                urlConnection.setRequestProperty(key, value);

        }


        return;
    }

    /**
     * Uses add rather than set, so a Referer already set from the extra headers is kept alongside
     * this one.
     */
    public static void addReferer(HttpURLConnection urlConnection, Download download) {

        if (download.referrerUrl != null)
        {
            UiUtils.logInfo(LOG_TAG, "Adding Referer: " + download.referrerUrl + " for: " + download.urlPath);
            urlConnection.addRequestProperty("Referer",  download.referrerUrl);
        }
    }


    /**
     * Requests an open-ended range from resumeOffset: an offset of 1048576 gives "bytes=1048576-",
     * meaning everything from there to the end. endOffset and threadIndex appear only in the log.
     */
    public static void setRangeHeader(HttpURLConnection urlConnection, Downloader downloader)
    {
        urlConnection.setRequestProperty("Range", "bytes=" + downloader.resumeOffset + "-");
        UiUtils.logDebug(LOG_TAG, "Requesting Range: bytes=" + downloader.resumeOffset + "<(" + downloader.threadIndex + ")<" + downloader.endOffset);
    }


    /**
     * instance names the downloader; a negative value means a whole-file check with no tag suffix.
     * A status of 400 or higher appends an error and throws DownloadException. For 401 it first
     * tries to set needsAuth from a Basic realm, but every path still throws. A downloader
     * resuming from a non-zero offset that does not get 206 sets rangeUnsupported and throws a
     * plain Exception if resumeFlag is set, else DownloadStateException. Any other response is
     * appended to responseText and the method returns true.
     */
    @SneakyThrows
    static boolean checkResponse(HttpURLConnection urlConnection, Download download, int instance)
    {

        String instanceStr = "";
        if (instance >= 0)
            instanceStr = ":Downloader(" + instance + ")";


        if (urlConnection.getResponseCode() >= 400) {
            UiUtils.logError(LOG_TAG + instanceStr, "Received Error Code: " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                try {
                    String authenticate = urlConnection.getHeaderField("WWW-Authenticate");
                    String method =authenticate.substring(0,authenticate.indexOf(" "));
                    String realm = authenticate.substring(authenticate.indexOf(" ") + 1).split("=")[0];
                    String realmval = authenticate.split("=")[1].replace("\"", "");

                    if (realm.toLowerCase().equals("realm") && method.toLowerCase().equals("basic"))
                        download.needsAuth = true;
                    String errorMsg = urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage() + " : "  + "Authentication=" + method + " : Realm = " + realmval;
                    download.appendError(LOG_TAG + instanceStr + ":" + errorMsg);

                    throw new DownloadException("Error: " + errorMsg);

                } catch (Exception e) {
                    UiUtils.logError(LOG_TAG, "Could not parse Auth Response Header: " + e);
                    String errorMsg = urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
                    download.appendError(LOG_TAG + instanceStr + ":" + errorMsg);
                    throw new DownloadException("Error: " + errorMsg);
                }
            }
            else {
                String errorMsg = urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
                download.appendError(LOG_TAG + instanceStr + ":" + errorMsg);
                throw new DownloadException("Error: " + errorMsg);
            }

        } else if (instance >= 0 && download.downloaders[instance].resumeOffset > 0 && urlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            download.responseText = urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();

            if (DownloadConfig.debugEnabled)
                download.appendError(LOG_TAG + instanceStr + "Server doesn't support Multithreaded Connections or Resume.\nTap on Item and Choose \"Restart (Normal Mode)\": Expecting code: 206 but Received Code: " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                download.rangeUnsupported = true;
            UiUtils.logError(LOG_TAG + instanceStr, "Server doesn't support Multithreaded Connections or Resume.\nTap on Item and Choose \"Restart (Normal Mode)\"");

            if (download.resumeFlag)
                throw new Exception("Server doesn't support Multithreaded Connections or Resume.\nTap on Item and Choose \"Restart (Normal Mode)\"");
            else
                throw new DownloadStateException("Server doesn't support Multithreaded Connections or Resume.\nTap on Item and Choose \"Restart (Normal Mode)\"");

        }

        String errorMsg = "Received Code: " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
        download.responseText = download.responseText + LOG_TAG + instanceStr + ":" + errorMsg;
        UiUtils.logDebug(LOG_TAG + instanceStr, errorMsg);
        return true;
    }

    /**
     * Opens, prepares and connects a request, using retryOnServerResponse when
     * DownloadConfig.retryServerResponses is set, and checks it with checkResponse. The size comes
     * from getContentLength(), then the raw header, then download.totalBytes; if all are
     * non-positive, Long.MAX_VALUE marks the size as unknown. A timeout adds a message and is
     * rethrown as is. Other failures are rethrown as the original in debug mode, or as a new
     * Exception carrying the download's error text. The connection is always disconnected.
     */
    public static long getContentLength(final Context context, Download download, LocalAddress binding) throws Exception
    {
        UiUtils.logDebug(LOG_TAG, "getContentLength start");

        UiUtils.logDebug(LOG_TAG, "getContentLength url=" + download.urlPath);
        long contentLength = 0;
        HttpURLConnection urlConnection = null;

        try {
            UiUtils.logDebug(LOG_TAG, "********* Get Content Length *********** ");
            urlConnection = openConnection(context, download.urlPath, download.useTurbo, download.wifiOnly, download.sslTrustAll, true, download.isUpload, download.mobileAllowed, binding);
            prepareConnection(urlConnection, download, null);
            if (DownloadConfig.retryServerResponses)
                urlConnection = retryOnServerResponse(urlConnection, download, context, binding);
            else
                urlConnection.connect();

            if (!checkResponse(urlConnection, download, -1)) {
                download.appendError("Could not Connect");
                UiUtils.logError(LOG_TAG, download.errorText);
                contentLength = -1;
            } else
                contentLength = urlConnection.getContentLength();

            if (DownloadConfig.logResponseHeaders) {
                Map<String, List<String>> map = urlConnection.getHeaderFields();

                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    UiUtils.logDebug(LOG_TAG, "Response Header Key : " + entry.getKey()
                            + " ,Value : " + entry.getValue());
                }
            }

            // The header is parsed as a long because HttpURLConnection.getContentLength returns an
            // int and gives -1 above Integer.MAX_VALUE, so a 3 GB file's size is found only here.
            if (contentLength <= 0) {
                contentLength = getContentLengthHeader(urlConnection);
            }

            if (contentLength <= 0 && download.totalBytes != 0)
                contentLength = download.totalBytes;

        } catch (SocketTimeoutException se)
        {
            download.appendError("Connection Timeout, could not connect to server");
            UiUtils.logError(LOG_TAG, "getContentLength SocketTimeoutException: " + download.errorText);
            throw se;
        } catch (Exception e) {
            if (DownloadConfig.debugEnabled)
                download.appendError("Downloader Exception: " + e);
            else
                download.appendError("Downloader Exception: Could not get File Size: " + download.contentLength);
            if (DownloadConfig.debugEnabled)
                throw e;
            throw new Exception(download.errorText);
        } finally {


            // Runs even when an exception is thrown, but the value only matters on the normal
            // return below.
            if (contentLength <= 0) contentLength = Long.MAX_VALUE; // size unknown


            if (urlConnection != null) {
                UiUtils.logDebug(LOG_TAG, "getContentLength attempt Closing Conn");
                HttpUtils.disconnectQuietly(urlConnection, null, null);
            }
        }
        UiUtils.logDebug(LOG_TAG, "getContentLength end");
        return contentLength;
    }

    /**
     * Returns null when the header is absent, an empty header value as is, and otherwise the name
     * parsed by ByteUtils.parseContentDispositionName.
     */
    public static String parseContentDisposition(HttpURLConnection urlConnection) {
        String val = urlConnection.getHeaderField("Content-Disposition");

        if (val != null && !val.equals(""))
            val = ByteUtils.parseContentDispositionName(val);
        return val;
    }

    /**
     * Sends a HEAD request to learn the suggested name, size, MIME type and any redirect target
     * without downloading the body. It always allows https (useTurbo true) and passes trustAll
     * false, and timeout applies to both connect and read. A 301, 302 or 303 that still reaches
     * this point records Location as resolvedUrl; any other code except 200 throws. Failures are
     * logged and rethrown, and the connection is always disconnected.
     */
    public static ContentDispositionInfo fetchFileInfo(final Context context, String urlString, int timeout, LocalAddress binding, String referrerUrl) throws Exception
    {
        UiUtils.logDebug(LOG_TAG, "getContentDisposition start");

        UiUtils.logDebug(LOG_TAG, "getContentDisposition url=" + urlString);
        ContentDispositionInfo fileInfo = null;
        HttpURLConnection urlConnection = null;

        String resolvedUrl = null;
        try {
            boolean wifiOnly = false;
            UiUtils.logDebug(LOG_TAG, "********* Get Content Disposition *********** ");
            // The cookie setting is passed in the useMobileAllowed position, which is the flag
            // openConnection uses to decide whether to add cookies.
            urlConnection = openConnection(context, urlString, true, wifiOnly, false, true, false, SettingsActivity.isCookiesEnabled(context), binding);


            if (referrerUrl != null)
            {
                UiUtils.logInfo(LOG_TAG, "DownloadInfo: Adding referer: " + referrerUrl + " for: " + urlString);
                urlConnection.setRequestProperty("Referer",  referrerUrl);
            }

            urlConnection.setRequestMethod("HEAD");
            // disable cache
            urlConnection.setUseCaches(false);
            urlConnection.setDefaultUseCaches(false);
            urlConnection.setRequestProperty("Cache-Control", "no-cache");

            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            urlConnection.setInstanceFollowRedirects(true);

            urlConnection.connect();

            if (DownloadConfig.logResponseHeaders) {
                Map<String, List<String>> map = urlConnection.getHeaderFields();
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    UiUtils.logDebug(LOG_TAG, "Response Header Key : " + entry.getKey()
                            + " ,Value : " + entry.getValue());
                }
            }

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
                    || urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
                    || urlConnection.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER) {
                resolvedUrl = urlConnection.getHeaderField("Location");
            } else if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String errorMsg = urlConnection.getResponseCode() + ": " + urlConnection.getResponseMessage();
                UiUtils.logError(LOG_TAG, "Could not Connect to get Content Disposition: " + errorMsg);
                throw new Exception("NO content disposition: " + errorMsg);
            }

            // extract content disposition header from the http connection
            String contentDisposition = parseContentDisposition(urlConnection);
            long contentLength = getContentLengthHeader(urlConnection);
            String mimeType = urlConnection.getHeaderField("Content-Type");

            fileInfo = new ContentDispositionInfo(contentDisposition, resolvedUrl, contentLength, mimeType);
        } catch (SocketTimeoutException se) {
            UiUtils.logError(LOG_TAG, "getContentDisposition SocketTimeoutException: " + se);
            throw se;
        } catch (Exception e) {
            if (DownloadConfig.debugEnabled)
                UiUtils.logError(LOG_TAG, "Downloader Exception: " + e);
            else
                UiUtils.logError(LOG_TAG, "Downloader Exception: Could not get File Disposition: " + e);
            throw e;


        } finally {

            if (urlConnection != null) {
                UiUtils.logDebug(LOG_TAG, "getContentDisposition attempt Closing Conn");
                HttpUtils.disconnectQuietly(urlConnection, null, null);
            }
        }
        UiUtils.logDebug(LOG_TAG, "getContentDisposition end");

        return fileInfo;
    }

    /**
     * Returns -1 when the header is absent or not a number, so "123abc" gives -1. "5000000000"
     * gives 5000000000, a value beyond the int range. The first log line always shows the starting
     * value of -1.
     */
    public static long getContentLengthHeader(HttpURLConnection urlConnection)
    {
        long contentLength = -1;
        UiUtils.logDebug(LOG_TAG, "getContentLengthHeader getContentLength() = " + contentLength);
        String fileSize = urlConnection.getHeaderField("Content-Length");

        if (fileSize != null) {
            try {
                contentLength = Long.parseLong(fileSize);
            }
            catch (Exception e)
            {
                UiUtils.logError(LOG_TAG, "getContentLengthHeader getHeaderField(Content-Length) = " + e);
            }
        }
        UiUtils.logDebug(LOG_TAG, "getContentLengthHeader getHeaderField(Content-Length) = " + contentLength);

        return contentLength;
    }

    /**
     * Same parsing as getContentLengthHeader, differing only in the log text.
     */
    public static long getRangeLengthHeader(HttpURLConnection urlConnection)
    {
        long contentLength = -1;
        UiUtils.logDebug(LOG_TAG, "getRangeLengthHeader getContentLength() = " + contentLength);
        String fileSize = urlConnection.getHeaderField("Content-Length");

        if (fileSize != null) {
            try {
                contentLength = Long.parseLong(fileSize);
            }
            catch (Exception e)
            {
                UiUtils.logError(LOG_TAG, "getRangeLengthHeader getHeaderField(Content-Length) = " + e);
            }

        }
        UiUtils.logDebug(LOG_TAG, "getRangeLengthHeader getHeaderField(Content-Length) = " + contentLength);

        return contentLength;
    }


    /**
     * Sets a multipart form content type with a fixed boundary, POST, and both stream directions,
     * and writes postParams as a form body when present. It then disables caching, sets
     * Connection: close, and applies the extra headers. No multipart parts are written here.
     */
    public void setupMultipartPost(HttpURLConnection urlConnection, Download download) throws IOException
    {

        urlConnection.setRequestProperty("Charset", "UTF-8");
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****++++++************++++++++++++");
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod("POST");

        if (download.postParams != null && !download.postParams.equals(""))
            writePostBody(urlConnection, download);


        urlConnection.setUseCaches(false);
        urlConnection.setDefaultUseCaches(false);
        urlConnection.setRequestProperty("Cache-Control", "no-cache");
        urlConnection.setRequestProperty("Connection", "close");

        addCustomHeaders(urlConnection, download);
        urlConnection.setInstanceFollowRedirects(true);
    }

    /**
     * Both properties methods read the Download stored under "download" in the adapter row's
     * ParamMap and show its toString in an edit dialog; they differ only in the last argument
     * passed to showEditDialog.
     */
    public static void showDownloadProperties(Activity context, SimpleAdapter adapter, int position) {
        Download download = (Download) ((ParamMap) adapter.getItem(position)).get("download");
        String description = download.toString();
        String title = context.getResources().getString(R.string.properties);
        UiUtils.showEditDialog(title, description, context, 20);
    }

    public static void showDownloadPropertiesShort(Activity context, SimpleAdapter adapter, int position) {
        Download download = (Download) ((ParamMap) adapter.getItem(position)).get("download");
        String description = download.toString();
        String title = context.getResources().getString(R.string.properties);
        UiUtils.showEditDialog(title, description, context, 12);
    }




    /**
     * Default hook with no effect; the event is ignored.
     */
    public void onDownloadEvent(Context context, Downloader downloader, String state) {
        // Do Nothing here
    }

    /**
     * Always cancels the previous alarm first, then sets a new one only when a download is pending
     * and interval retry is on. The alarm wakes the device and repeats on elapsed time, so changes
     * to the wall clock do not shift it. Example: 15 minutes gives 900000 ms for both the first
     * delay and the period. Nothing is set when no receiver class is configured. Being
     * synchronized on the class, scheduling and cancelling never interleave.
     */
    public static synchronized void scheduleRetryAlarm(Context context)
    {
        cancelRetryAlarm(context);

        if (DownloadService.isDownloadPending(context, true) == false) {
            UiUtils.logDebug(LOG_TAG, "There are no downloads pending, skipping alarm set");
            return;

        } else if (!SettingsActivity.isAutoRetryOnInterval(context)) {
            UiUtils.logDebug(LOG_TAG, "Alarm Retry on time Interval settings off, skipping alarm set");
            return;

        }

        AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        // set alarm

        Intent alarmIntent = createRetryIntent(context);

        if (alarmIntent == null)
            return;

        // Request code 0 and the same explicit intent let cancelRetryAlarm rebuild an equal
        // PendingIntent. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent instead of reusing
        // it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        am.cancel(pendingIntent);


        long mins = SettingsActivity.getAutoRetryInterval(context);

        long time = mins * (60 * 1000); // convert minutes to milliseconds
        UiUtils.logDebug(LOG_TAG, "Setting next Alarm after " + mins + " mins");

        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, time, pendingIntent);

    }

    /**
     * Returns null when no receiver class is configured, and both alarm methods then return
     * without doing anything.
     */
    public static Intent createRetryIntent(Context context)
    {
        Intent alarmIntent = null;
        if (DownloadConfig.alarmReceiverClass != null)
          alarmIntent = new Intent(context, DownloadConfig.alarmReceiverClass);
        return alarmIntent;
    }

    public static synchronized void cancelRetryAlarm(Context context)
    {
        UiUtils.logDebug(LOG_TAG, "Canceling Alarm");

        AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        // cancel alarm

        Intent alarmIntent = createRetryIntent(context);

        if (alarmIntent == null)
            return;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
    }




    public static boolean isSupportedUrl(Context context, String urlString, boolean prompt)
    {
        boolean prefsValid = true;
        if (DownloadConfig.httpSupported == true && urlString.toUpperCase().startsWith("HTTP:"))
        {
        }
        else if (DownloadConfig.httpsSupported == true && urlString.toUpperCase().startsWith("HTTPS:"))
        {
        }
        else if (DownloadConfig.ftpSupported == true && urlString.toUpperCase().startsWith("FTP:"))
        {
        }
        else if (DownloadConfig.ftpsSupported == true && urlString.toUpperCase().startsWith("FTPS:"))
        {
        }
        else if (urlString.toUpperCase().startsWith("FTP:")) {
            if (prompt == true) UiUtils.showLongCenterToast(context, context.getResources().getString(R.string.ftpLinksNotSupported));
            prefsValid = false;

        }
        else if (urlString.toUpperCase().startsWith("FTPS:")) {
            if (prompt == true)  UiUtils.showShortCenterToast(context, context.getResources().getString(R.string.ftpsLinksNotSupported));
            prefsValid = false;
        }
        else if (urlString.toUpperCase().startsWith("HTTPS:")) {
            if (prompt == true)  UiUtils.showShortCenterToast(context, context.getResources().getString(R.string.httpsLinksNotSupported));
            prefsValid = false;
        }
        else {
            if (prompt == true)
                UiUtils.showLongTopToastAgain(context, context.getResources().getString(R.string.notValidURL) + " \"" + urlString + "\"");
            prefsValid = false;
        }
        return prefsValid;
    }

    /**
     * Counts running and the pausing, cancelling and failing transitions as active, so a download
     * that is still winding down is treated as busy. A null download is never active.
     */
    public static boolean isDownloadActive(Download download)
    {
        return (download != null &&
                (download.currentStatus == RequestCodes.DownloadState.DOWNLOAD_RUNNING
                        || download.currentStatus == RequestCodes.DownloadState.DOWNLOAD_CANCELING
                        || download.currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILING || download.currentStatus == RequestCodes.DownloadState.DOWNLOAD_PAUSING)
        );
    }


}
