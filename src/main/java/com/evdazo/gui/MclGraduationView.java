package com.evdazo.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Tick marks under the voice settings gauges: ten equal steps across the view.
 */
public class MclGraduationView extends View {

	private static final int STEPS = 10;

	private final Paint paint = new Paint();

	public MclGraduationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GRAY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Width minus one keeps the last line inside the view. At 101 px each step is 10 px, and
		// the 11 lines fall at 0, 10, ... 100.
		float step = (getWidth() - 1) / (float) STEPS;
		for (int i = 0; i <= STEPS; i++) {
			canvas.drawLine(i * step, 0, i * step, getHeight(), paint);
		}
	}
}
