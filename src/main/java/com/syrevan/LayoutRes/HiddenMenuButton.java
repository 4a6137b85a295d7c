package com.syrevan.LayoutRes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A swipe button: a rectangle of one colour with its icon in the middle. The type tells the
 * screen which action the button stands for.
 */
public abstract class HiddenMenuButton implements SwipeControllerButtonHandler {
    private final Integer color;
    private final Bitmap icon;
    private final Integer type;

    public HiddenMenuButton(Integer color, Bitmap icon, Integer type) {
        this.color = color;
        this.icon = icon;
        this.type = type;
    }

    public Integer getType() {
        return type;
    }

    @Override
    public void draw(Canvas canvas, RectF rect) {
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(rect, paint);
        canvas.drawBitmap(icon, rect.centerX() - icon.getWidth() / 2f, rect.centerY() - icon.getHeight() / 2f, null);
    }
}
