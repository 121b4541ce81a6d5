/*
 * Renders a drawable resource into a new len×len ARGB_8888 bitmap. The drawable's bounds are
 * stretched over the whole square, so non-square drawables are scaled to fit.
 */
package com.obtazo.discover.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class MyViewUtil {

    public static Bitmap getBitmap(Context context, int resId, int len) {
        Drawable drawable = context.getDrawable(resId);
        // 将 Drawable 绘制到边长为 len 的正方形位图上
        Bitmap bitmap = Bitmap.createBitmap(len, len, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, len, len);
        drawable.draw(canvas);
        return bitmap;
    }

}
