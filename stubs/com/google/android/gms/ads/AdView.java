// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): no ads are served here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** A banner view that loads no ad: every load tells the listener that none came (no fill). */
public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public void loadAd(AdRequest request) {
        final AdListener listener = adListener;
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL); }
        });
    }

    public void destroy() { adListener = null; }

    /** Takes the banner's size: its width in dp (or all there is), and 50 dp high. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = adSize == null || adSize.width < 0 ? MeasureSpec.getSize(widthMeasureSpec) : (int) (adSize.width * density);
        // Always 50 dp high here, even for SMART_BANNER, whose height in the SDK depends on the
        // screen's height.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize((int) (50 * density), heightMeasureSpec));
    }
}
