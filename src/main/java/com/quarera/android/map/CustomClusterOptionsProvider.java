package com.quarera.android.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.g.f_2;

import com.a.a_2;
import com.a.b_2;
import com.a.g;
import com.quarera.cardprint.R;

import java.util.List;

/**
 * Builds cluster markers whose pin image shows the number of markers in the cluster; rendered
 * images are cached per marker count.
 */
public class CustomClusterOptionsProvider implements b_2 {

    private Resources mResources;
    private Bitmap mBaseBitmap;
    /**
     * Keyed by marker count, so each distinct count is drawn only once.
     */
    private f_2<Integer, com.google.android.gms.maps.model.a_2> cache = new f_2<>(128);
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect bounds = new Rect();
    private a_2 clusterOptions = new a_2().a(0.5f, 1.0f);

    public CustomClusterOptionsProvider(Resources resources) {
        mResources = resources;
        // Decoded once here and never drawn on; every cluster image starts as a copy of it.
        mBaseBitmap = BitmapFactory.decodeResource(mResources, R.drawable.selectstore_mappin_cluster);
        paint.setColor(mResources.getColor(R.color.map_cluster_text_color));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(mResources.getDimension(R.dimen.receipt_numbers_size));
    }

    @Override
    public a_2 getClusterOptions(List<g> markers) {
        int markersSize = markers.size();

        com.google.android.gms.maps.model.a_2 descriptor = cache.a(markersSize);
        a_2 result;
        if (descriptor != null) {
            result = clusterOptions.a(descriptor);
        } else {
            // A mutable copy is needed because a Canvas can only draw on a mutable bitmap, and the
            // shared base bitmap must stay unmarked.
            Bitmap bitmap = mBaseBitmap.copy(Bitmap.Config.ARGB_8888, true);

            String text = String.valueOf(markersSize);
            paint.getTextBounds(text, 0, text.length(), bounds);

            float paddingTop = mResources.getDimension(R.dimen.cluster_padding);
            float x = bitmap.getWidth() / 2f - paddingTop;
            // bounds.top is negative, so subtracting it moves the baseline down. For example,
            // height 100, text height 20, top -20 and padding 5 give y = 40 + 20 - 5 = 55.
            float y = (bitmap.getHeight() - bounds.height()) / 2f - bounds.top - paddingTop;
            Canvas canvas = new Canvas(bitmap);
            canvas.drawText(text, x, y, paint);

            descriptor = com.google.android.gms.maps.model.b_2.a(bitmap);
            cache.a(markersSize, descriptor);

            result = clusterOptions.a(descriptor);
        }

        return result;
    }
}
