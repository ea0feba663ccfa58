/*
 * Draws text with an optional outline: when the stroke attribute is set, onDraw paints the text
 * once as a stroke in strokeColor, then again filled in its normal colors on top.
 */
package com.solvino.movie.english.lite;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class OutlineTextView extends AppCompatTextView {
    private boolean stroke = false;
    private float strokeWidth = 0.0f;
    private int strokeColor;

    /**
     * This constructor reads no attributes, so stroke stays off.
     */
    public OutlineTextView(Context context) {
    super(context);
}

    public OutlineTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context, attrs);
}

    public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView(context, attrs);
}

    private void initView(Context context, AttributeSet attrs) {
    // When an attribute is unset the defaults are no stroke, width 0 and white; the TypedArray
    // must be recycled after reading.
    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OutlineTextView);
    stroke = a.getBoolean(R.styleable.OutlineTextView_stroke, false);
    strokeWidth = a.getFloat(R.styleable.OutlineTextView_strokeWidth, 0.0f);
    strokeColor = a.getColor(R.styleable.OutlineTextView_strokeColor, Color.WHITE);
    a.recycle();
}

    @Override
    protected void onDraw(Canvas canvas) {
    if (stroke) {
    // The original colors are saved first because setTextColor replaces them for the stroke pass,
    // and they are restored for the fill pass.
    ColorStateList states = getTextColors();
    getPaint().setStyle(Paint.Style.STROKE);
    getPaint().setStrokeWidth(strokeWidth);
    setTextColor(strokeColor);
    super.onDraw(canvas);

    getPaint().setStyle(Paint.Style.FILL);
    setTextColor(states);
}

    super.onDraw(canvas);
}
}
