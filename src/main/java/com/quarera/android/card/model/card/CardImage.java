package com.quarera.android.card.model.card;

import java.io.Serializable;

/**
 * Photo window of a card template, read from the "images" object of card.data. Position and size
 * are percentages of the card width (x, width) and height (y, height); rotation is in degrees.
 */
public class CardImage implements Serializable {
    private static final long serialVersionUID = 1L;

    private double mX;
    private double mY;
    private double mWidth;
    private double mHeight;
    private float mRotation;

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

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        this.mRotation = rotation;
    }
}
