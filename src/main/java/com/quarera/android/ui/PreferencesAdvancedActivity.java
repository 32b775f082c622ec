/*
 * Shows the advanced settings: clearing the memory and disk caches, and choosing the disk cache's
 * maximum size with a seek bar. render refreshes both entries' summaries from the cache
 * directory's size and the stored maximum. It runs at creation, after a clear, and after a new
 * maximum is saved. The size dialog's SeekBar is kept in a field so the OK callback can read its
 * progress; the field is set right after show, in the same click handler.
 */
package com.quarera.android.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.android.tools.StorageManager;
import com.quarera.android.tools.ToastManager;
import com.quarera.android.tools.Users;
import com.quarera.android.tools.cache.DiskLruCache;
import com.quarera.android.tools.cache.MemoryCache;
import com.quarera.cardprint.R;
import com.quarera.common.tool.ToolString;

import java.io.File;

import org.androidannotations.api.BackgroundExecutor;

public class PreferencesAdvancedActivity extends AppCompatPreferenceActivity {

    private SeekBar mSeekBar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_advanced);

        getSupportActionBar().setTitle(R.string.advanced_preferences);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Clear cache
        //noinspection deprecation
        Preference p = findPreference("clear_cache");
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference p) {
                // Clearing happens only after the user confirms with the positive button; cancel
                // does nothing.
                new MaterialDialog.Builder(PreferencesAdvancedActivity.this)
                        .content(R.string.do_you_confirm_clearing_your_cache)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(final MaterialDialog dialog) {
                                // Clearing runs on a background executor. The summaries, the toast
                                // and the user persist follow once both caches are cleared; the
                                // summaries are set on the main thread.
                                BackgroundExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        MemoryCache.get().clear();
                                        DiskLruCache.clearCache();
                                        // The render call is posted, so the toast and the user
                                        // persist below may run before the summaries update.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                render();
                                            }
                                        });
                                        ToastManager.toast("Your cache has been cleared");
                                        Users.persistCurrentUser();
                                    }
                                });
                            }
                        }).show();

                return true;
            }
        });


        //noinspection deprecation
        p = findPreference("cache_size");
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference p) {
                // getUsableSpace returns 0 for a missing path. The clamp keeps maxCacheSize
                // between 1 byte and 1073741824 bytes (1 GiB), so it is never 0 when used as a
                // divisor.
                final long usableSpace = new File(StorageManager.getCachePath()).getUsableSpace();
                final long maxCacheSize = Math.min(1073741824L, Math.max(1, usableSpace));

                // The stored maximum is in bytes and held as a double, so the division at the
                // progress computation is floating point.
                final double currentMaxCacheSize = SharedPreferencesManager.getMaxCacheSize();

                final MaterialDialog dialog = new MaterialDialog.Builder(PreferencesAdvancedActivity.this)
                        .cancelable(false)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .customView(R.layout.view_preferences_cachesize, true)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(final MaterialDialog dialog) {
                                // The saved size is snapped up to the first of 2, 6, 10, ... MiB
                                // that reaches the seek bar's share of imax. For example, imax
                                // 1024 and progress 50 of 100 give 512; 510 falls short, so 514
                                // MiB is chosen.
                                final long start = 2;
                                final long step = 4;

                                // imax is the upper bound in MiB. Integer division truncates, so a
                                // maxCacheSize below 1 MiB gives 0, and the loop then picks 2.
                                long imax = maxCacheSize / 1048576L;
                                long goodCandidate = start;
                                long current = 0;
                                // If the loop ends without a match, goodCandidate keeps its
                                // initial 2.
                                while (current <= imax) {
                                    final long actualCandidate = current + start;
                                    final int progress = mSeekBar.getProgress();
                                    final int max = mSeekBar.getMax();
                                    // imax is a long, so progress is widened and the product is
                                    // computed in long arithmetic.
                                    final long computedValue = progress * imax / max;

                                    if (actualCandidate >= computedValue) {
                                        goodCandidate = actualCandidate;
                                        break;
                                    }
                                    current += step;
                                }

                                // The snapped MiB value is converted to bytes before it is stored.
                                SharedPreferencesManager.setMaxCacheSize(goodCandidate * 1024L * 1024L);

                                DiskLruCache.reset();
                                render();
                            }
                        })
                        .show();

                mSeekBar = (SeekBar) dialog.getCustomView().findViewById(R.id.size_seek_bar);
                final TextView sizeTv = (TextView) dialog.getCustomView().findViewById(R.id.current_size);

                // The initial position is the stored maximum as a fraction of maxCacheSize. For
                // example, 256 MiB of 1 GiB on a bar with max 100 gives 25.
                final int progress = (int) (currentMaxCacheSize / maxCacheSize * mSeekBar.getMax());
                mSeekBar.setProgress(progress);
                sizeTv.setText(getString(R.string.current_size, ToolString.formatFileSize((long) currentMaxCacheSize)));

                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {}

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // This repeats the OK callback's snapping, so the label previews the exact
                        // size that pressing OK will save.
                        final long start = 2;
                        final long step = 4;

                        long imax = maxCacheSize / 1048576L;

                        long current = 0;
                        long goodCandidate = start;
                        while (current <= imax) {
                            final long actualCandidate = current + start;
                            final int max = seekBar.getMax();
                            final long computedValue = progress * imax / max;

                            if (actualCandidate >= computedValue) {
                                goodCandidate = actualCandidate;
                                break;
                            }
                            current += step;
                        }

                        sizeTv.setText(getString(R.string.current_size, ToolString.formatFileSize(goodCandidate * 1024L * 1024L)));
                    }
                });

                return true;
            }
        });


        render();
    }


    /**
     * Called at creation, after a new maximum is saved, and from a runnable posted to the UI
     * thread. The cache directory's size is measured on the calling thread each time.
     */
    void render() {
        final Preference preference = findPreference("clear_cache");
        final String summary = getString(R.string.current_size,
                ToolString.formatFileSize(StorageManager.getDirSize(new File(StorageManager.getCachePath()))));
        preference.setSummary(summary);

        final Preference cacheSizePreference = findPreference("cache_size");
        final String maxCacheSizeSummary = getString(R.string.current_maximum_size,
                ToolString.formatFileSize(SharedPreferencesManager.getMaxCacheSize()));
        cacheSizePreference.setSummary(maxCacheSizeSummary);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        // Only the action-bar home item is handled, and it finishes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
        }

        return result;
    }

}
