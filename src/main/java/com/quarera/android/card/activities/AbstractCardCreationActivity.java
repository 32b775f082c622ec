/*
 * Base activity that only holds shared public state for card creation screens: the template pager,
 * touchable card image, card text box, photo bitmap and previously entered text.
 */
package com.quarera.android.card.activities;

import android.graphics.Bitmap;
import android.widget.EditText;

import com.quarera.android.card.view.CardTouchImageView;
import com.quarera.android.ui.AbstractActivity;
import com.quarera.android.widget.ViewPager;

public class AbstractCardCreationActivity extends AbstractActivity {
    // View
    public ViewPager mTemplatePager;
    public CardTouchImageView mImage;
    public EditText mTextCard;

    // Bitmap data
    public Bitmap mPhotoBitmap;

    // Keep track of previous string
    public String mPreviousText;
}
