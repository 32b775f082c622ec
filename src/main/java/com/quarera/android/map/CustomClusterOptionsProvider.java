/*
 * Gives each map cluster an icon that shows how many markers the cluster holds. The constructor
 * decodes the base cluster pin and sets up one shared paint. For each cluster size,
 * getClusterOptions either reuses a cached descriptor or copies the base bitmap, draws the count
 * on it and caches the result. The single ClusterOptions field, anchored at bottom centre, is then
 * given the icon for that size.
 */
package com.quarera.android.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.util.LruCache;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.quarera.cardprint.R;

import java.util.List;

public class CustomClusterOptionsProvider implements ClusterOptionsProvider {

    private Resources mResources;
    private Bitmap mBaseBitmap;
    /**
     * The key is the marker count. The default LruCache counts entries, so up to 128 distinct
     * cluster sizes are kept before the least recently used one is dropped.
     */
    private LruCache<Integer, com.google.android.gms.maps.model.BitmapDescriptor> cache = new LruCache<>(128);
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect bounds = new Rect();
    /**
     * An anchor of 0.5, 1.0 puts the bottom centre of the pin on the cluster position.
     */
    private ClusterOptions clusterOptions = new ClusterOptions().anchor(0.5f, 1.0f);

    public CustomClusterOptionsProvider(Resources resources) {
        mResources = resources;
        mBaseBitmap = BitmapFactory.decodeResource(mResources, R.drawable.selectstore_mappin_cluster);
        paint.setColor(mResources.getColor(R.color.map_cluster_text_color));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(mResources.getDimension(R.dimen.receipt_numbers_size));
    }

    @Override
    public ClusterOptions getClusterOptions(List<Marker> markers) {
        int markersSize = markers.size();

        com.google.android.gms.maps.model.BitmapDescriptor descriptor = cache.get(markersSize);
        ClusterOptions result;
        if (descriptor != null) {
            result = clusterOptions.icon(descriptor);
        } else {
            // The copy is made mutable because a Canvas can only draw onto a mutable bitmap, and
            // the decoded base stays unmarked for later sizes.
            Bitmap bitmap = mBaseBitmap.copy(Bitmap.Config.ARGB_8888, true);

            String text = String.valueOf(markersSize);
            paint.getTextBounds(text, 0, text.length(), bounds);

            float paddingTop = mResources.getDimension(R.dimen.cluster_padding);
            float x = bitmap.getWidth() / 2f - paddingTop;
            // The baseline is placed so the text's bounding box sits in the vertical middle, then
            // moved up by the padding. With height 100, bounds top -30, bounds height 30 and
            // padding 5, y = 35 + 30 - 5 = 60, so the text spans 30 to 60.
            float y = (bitmap.getHeight() - bounds.height()) / 2f - bounds.top - paddingTop;
            Canvas canvas = new Canvas(bitmap);
            canvas.drawText(text, x, y, paint);

            descriptor = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap);
            cache.put(markersSize, descriptor);

            result = clusterOptions.icon(descriptor);
        }

        return result;

    }
}
