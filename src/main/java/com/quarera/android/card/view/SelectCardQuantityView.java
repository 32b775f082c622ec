package com.quarera.android.card.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quarera.android.Quarera;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Choice of the card pack to order (1, 5, 10 or 20 cards) on the card checkout screen, one radio
 * button per card product of the app with its price. The first pack is chosen at start. With a
 * discount, each price is shown struck through, followed by the discounted price.
 */
public class SelectCardQuantityView extends RadioGroup {

    private final List<PrintProduct> mProducts = new ArrayList<>();
    private final List<RadioButton> mButtons = new ArrayList<>();
    private int mDiscountPercent = 0;

    public SelectCardQuantityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        if (isInEditMode()) {
            return;
        }
        for (PrintProduct product : PrintProduct.getAll(Config.getCountry(), "ANDROID", Quarera.getAppPackageName())) {
            if (product.getType() == PrintProduct.TYPE.card) {
                RadioButton button = new RadioButton(context);
                button.setId(generateViewId());
                mProducts.add(product);
                mButtons.add(button);
                addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }
        if (!mButtons.isEmpty()) {
            check(mButtons.get(0).getId());
        }
        renderPrices();
    }

    /**
     * The card product of the checked pack, or null if the app has no card product.
     */
    public PrintProduct getPrintProductSelected() {
        for (int i = 0; i < mButtons.size(); i++) {
            if (mButtons.get(i).getId() == getCheckedRadioButtonId()) {
                return mProducts.get(i);
            }
        }
        return null;
    }

    /**
     * A 20% discount shows a $10.99 pack as "$10.99 $8.79", the first price struck through.
     */
    public void setDiscountPercent(int discountPercent) {
        mDiscountPercent = discountPercent;
        renderPrices();
    }

    private void renderPrices() {
        for (int i = 0; i < mButtons.size(); i++) {
            PrintProduct product = mProducts.get(i);
            SpannableStringBuilder text = new SpannableStringBuilder(product.getSize()).append(" - ");
            String price = ToolString.getCurrencyPrice(product.getCountry(), product.getPrice());
            if (mDiscountPercent > 0) {
                int start = text.length();
                text.append(price);
                text.setSpan(new StrikethroughSpan(), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                double discounted = product.getPrice() * (1 - mDiscountPercent / 100.0);
                text.append(" ").append(ToolString.getCurrencyPrice(product.getCountry(), discounted));
            } else {
                text.append(price);
            }
            mButtons.get(i).setText(text);
        }
    }
}
