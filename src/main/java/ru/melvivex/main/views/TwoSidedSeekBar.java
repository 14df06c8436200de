package ru.melvivex.main.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar whose range may start below zero. The bar itself runs from 0 to max - min, and
 * setProgress takes a position on that offset scale, while the listener gets the value, that is
 * the position plus min. For example, with setMax(125) and setMin(-55), setProgress(55) stands at
 * 0, and the ends give -55 and 125. ProgressBar's own setMin (API 26 on) is never used, so this
 * works the same on every API level.
 */
public class TwoSidedSeekBar extends SeekBar {
    // No initialisers: ProgressBar's constructor calls setMin and setMax before they would run.
    private int min;
    private int max;

    public TwoSidedSeekBar(Context context) {
        super(context);
    }

    public TwoSidedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoSidedSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public synchronized void setMin(int min) {
        this.min = min;
        // The bar's own range is the span: max 125 and min -55 give 180.
        super.setMax(max - min);
    }

    @Override
    public synchronized void setMax(int max) {
        this.max = max;
        // Both setters recompute the span, so setMin and setMax may be called in either order.
        super.setMax(max - min);
    }

    @Override
    public void setOnSeekBarChangeListener(final OnSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shifts back to the value: position 0 with min -55 reports -55.
                listener.onProgressChanged(seekBar, progress + min, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(seekBar);
            }
        });
    }
}
