/*
 * Creates flakes with a random size, horizontal position, speed and spin for a particle effect.
 * createFlake sizes each flake from the source bitmap's aspect ratio and takes its image from the
 * static bitmapMap, which keeps one scaled bitmap per width for all flakes to share.
 */
package com.quarera.android.card.model;

import android.graphics.Bitmap;

import java.util.HashMap;

public class Flake {
    public static HashMap<Integer, Bitmap> bitmapMap = new HashMap<>();

    public float x, y;
    public float speed;
    public float rotation;
    public float rotationSpeed;
    public float xRange;
    public int width;
    public int height;
    public Bitmap bitmap;

    public static Flake createFlake(float maxX, Bitmap flakeBitmap) {
        Flake flake = new Flake();

        flake.xRange = maxX;
        flake.width = (int)(5 + (float)Math.random() * 50);
        // Height keeps the source's aspect ratio: a 100x200 source and width 30 give height 60.
        flake.height = (int)((float)flakeBitmap.getHeight()/flakeBitmap.getWidth() * flake.width);

        flake.x = (float)Math.random() * (maxX - flake.width);
        // Starts between one and two heights above y = 0; height 40 gives y from -80 to -40.
        flake.y = 0 - (flake.height + (float)Math.random() * flake.height);

        flake.speed = 50 + (float)Math.random() * 150;
        flake.rotation = -90 + (float)Math.random() * 180;
        flake.rotationSpeed = -45 + (float)Math.random() * 90;

        // Scaled bitmaps are shared between flakes of the same width
        flake.bitmap = bitmapMap.get(flake.width);
        if(flake.bitmap == null) {
            flake.bitmap = Bitmap.createScaledBitmap(flakeBitmap, flake.width, flake.height, true);
            bitmapMap.put(flake.width, flake.bitmap);
        }

        return flake;
    }


}
