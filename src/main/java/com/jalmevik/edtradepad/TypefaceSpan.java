package com.jalmevik.edtradepad;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

/**
 * To use a custom font in an activity title.
 */

public class TypefaceSpan extends MetricAffectingSpan {
    /**
     * An <code>LruCache</code> for previously loaded typefaces.
     */
    private static final LruCache<String, Typeface> sTypefaceCache = new LruCache<>(12);
    /**
     * Shared via the static cache, so spans for the same asset name reuse one Typeface object.
     */
    private Typeface mTypeface;

    /**
     * Load the {@link Typeface} and apply to a Spannable.
     */
    public TypefaceSpan(Context context, String typefaceName) {
        // The asset path is the cache key. Up to 12 fonts are kept, and the least recently used
        // one is evicted after that.
        mTypeface = sTypefaceCache.get(typefaceName);
        if (mTypeface == null) {
            // Throws if the asset path does not exist, so the name must match a file under assets.
            mTypeface = Typeface.createFromAsset(context.getAssets(), typefaceName);
            // Cache the loaded Typeface
            sTypefaceCache.put(typefaceName, mTypeface);
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mTypeface);

        // Enable subpixel text positioning.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);

        // Enable subpixel text positioning.
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
