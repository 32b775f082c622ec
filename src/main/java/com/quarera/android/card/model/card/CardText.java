package com.quarera.android.card.model.card;

import java.io.Serializable;

/**
 * Text box of a card template, read from the "texts" object of card.data. Position and size are
 * percentages of the card width (x, width) and height (y, height), the text size is a percentage
 * of the card height, rotation is in degrees and alignment is a Gravity value. A width of 0 means
 * the template has no text.
 */
public class CardText implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mDefaultText;
    private double mX;
    private double mY;
    private double mWidth;
    private double mHeight;
    private int mColor;
    private float mSize;
    private float mRotation;
    private int mMaxLines;
    private int mAlignment;
    private boolean mUnderlined;
    private boolean mBold;
    private boolean mItalic;
    private boolean mShadow;

    public void setDefaultText(String defaultText) {
        this.mDefaultText = defaultText;
    }

    public double getX() {
        return mX;
    }

    public void setX(double x) {
        this.mX = x;
    }

    public double getY() {
        return mY;
    }

    public void setY(double y) {
        this.mY = y;
    }

    public double getWidth() {
        return mWidth;
    }

    public void setWidth(double width) {
        this.mWidth = width;
    }

    public double getHeight() {
        return mHeight;
    }

    public void setHeight(double height) {
        this.mHeight = height;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public float getSize() {
        return mSize;
    }

    public void setSize(float size) {
        this.mSize = size;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        this.mRotation = rotation;
    }

    public int getMaxLines() {
        return mMaxLines;
    }

    public void setMaxLines(int maxLines) {
        this.mMaxLines = maxLines;
    }

    public int getAlignment() {
        return mAlignment;
    }

    public void setAlignment(int alignment) {
        this.mAlignment = alignment;
    }

    public boolean isUnderlined() {
        return mUnderlined;
    }

    public void setUnderlined(boolean underlined) {
        this.mUnderlined = underlined;
    }

    public boolean isBold() {
        return mBold;
    }

    public void setBold(boolean bold) {
        this.mBold = bold;
    }

    public boolean isItalic() {
        return mItalic;
    }

    public void setItalic(boolean italic) {
        this.mItalic = italic;
    }

    public boolean isShadow() {
        return mShadow;
    }

    public void setShadow(boolean shadow) {
        this.mShadow = shadow;
    }
}
