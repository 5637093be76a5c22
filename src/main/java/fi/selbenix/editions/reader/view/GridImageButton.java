/*
 * Draws a white two-by-two square grid centred over the button's usual drawing, dimmed while
 * pressed.
 */
package fi.selbenix.editions.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import android.widget.ImageButton;

/**
 * The button that opens the thumbnail grid; draws a grid of four squares.
 */
public class GridImageButton extends ImageButton {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GridImageButton(Context context) {
        this(context, null);
    }

    public GridImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The grid covers half the shorter side; on a 100 x 80 view size is 40 at left 30, top 20,
        // each cell 16.8 with a 6.4 gap.
        float size = Math.min(getWidth(), getHeight()) * 0.5f;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        float cell = size * 0.42f;
        // Two cells of 0.42 leave 16 percent of the size as the gap between them.
        float gap = size - 2 * cell;
        // Half opacity while pressed, full otherwise.
        mPaint.setAlpha(isPressed() ? 0x80 : 0xFF);
        for (int row = 0; row < 2; row++) {
            for (int column = 0; column < 2; column++) {
                float x = left + column * (cell + gap);
                float y = top + row * (cell + gap);
                canvas.drawRect(x, y, x + cell, y + cell, mPaint);
            }
        }
    }
}
