/*
 * Shows a value as a horizontal bar gauge inside a RelativeLayout, reading colours, icons, range
 * and step from the MclSpeechGauge styleable and starting at the middle of the range. Every change
 * goes through setValue, directly or through the percent and step helpers, which clamps the value
 * to [min, max] and calls GaugeView.refresh. refresh turns the value into a fill width in pixels
 * (currentSliderTranslation, a field shared with the outer class) and invalidates, so onDraw
 * paints the border, the background and the filled level. There is no touch handling, so the gauge
 * only moves when code sets it.
 */
package com.evdazo.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.evdazo.android.common.util.R;

public class MclCalibrationGauge extends RelativeLayout {

	/**
	 * Fill width in pixels, from 0 to sliderTranslationMax; refresh writes it and drawProgress
	 * reads it.
	 */
	private int currentSliderTranslation;

	private Paint gaugeBackPaint = new Paint();
	private Paint gaugeLevelPaint = new Paint();
	private Paint gaugeBorderPaint = new Paint();
	private Paint sliderBorderPaint = new Paint();

	private int mGaugeBackgroundColor;
	private int mGaugeBorderColor;
	private int mGaugeColor;
	private Drawable mIconMin;
	private Drawable mIconMax;
	private float mMinValue;
	private float mMaxValue;
	private double mStep;

	private GaugeView gaugeView;

	/**
	 * Fixed view ids that the gauge's layout rules use as BELOW anchors.
	 */
	private static final int ICON_MIN_ID = 456;
	private static final int ICON_MAX_ID = 123;

	/**
	 * Equal to gauge_width in pixels; refresh maps the value range onto 0..this.
	 */
	private int sliderTranslationMax;
	private float value;

	/**
	 * Without attributes, init() falls back to the default colours, icons and range.
	 */
	public MclCalibrationGauge(Context context) {
		super(context);

		init(context, null);
	}

	public MclCalibrationGauge(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs);
	}

	public MclCalibrationGauge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {

		final TypedArray styledAttributes = context.getTheme().
				obtainStyledAttributes(attrs, R.styleable.MclSpeechGauge, 0, 0);

		try {
			this.mGaugeBackgroundColor = styledAttributes.getColor(R.styleable.MclSpeechGauge_gauge_background, 0xffffffff);
			this.mGaugeColor = styledAttributes.getColor(R.styleable.MclSpeechGauge_gauge_color, 0xff0000ff);
			this.mGaugeBorderColor = styledAttributes.getInteger(R.styleable.MclSpeechGauge_gauge_border, 0xff888888);

			this.mIconMin = styledAttributes.getDrawable(R.styleable.MclSpeechGauge_icon_min);
			this.mIconMax = styledAttributes.getDrawable(R.styleable.MclSpeechGauge_icon_max);

			this.mMinValue = styledAttributes.getFloat(R.styleable.MclSpeechGauge_min_value, 0);
			this.mMaxValue = styledAttributes.getFloat(R.styleable.MclSpeechGauge_max_value, 100);
			// The step is a fraction of the range, not an amount: 0.05 on a 0..100 range moves the
			// value by 5.
			this.mStep = styledAttributes.getFloat(R.styleable.MclSpeechGauge_step, .05f);

			// With the defaults, (100 + 0) / 2 = 50.
			this.value = (mMaxValue + mMinValue) / 2;

			this.gaugeLevelPaint.setColor(mGaugeColor);
			this.gaugeLevelPaint.setStyle(Paint.Style.FILL);

			this.gaugeBackPaint.setColor(mGaugeBackgroundColor);
			this.gaugeBackPaint.setStyle(Paint.Style.FILL);

			this.gaugeBorderPaint.setColor(mGaugeBorderColor);
			this.gaugeBorderPaint.setStyle(Paint.Style.STROKE);

			this.sliderBorderPaint.setColor(mGaugeColor);
			this.sliderBorderPaint.setStyle(Paint.Style.STROKE);

			this.sliderTranslationMax = getResources().getDimensionPixelSize(R.dimen.gauge_width);

			// Half the width matches the midpoint value; refresh can't run here because gaugeView
			// doesn't exist yet.
			this.currentSliderTranslation = sliderTranslationMax / 2;
		} finally {
			// Recycling in finally releases the TypedArray even when reading an attribute throws.
			styledAttributes.recycle();
		}

		final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.slider_height));

		// Both rules use BELOW, and a later addRule with the same verb replaces the earlier
		// anchor, so with both icons set the min icon's id wins.
		if (mIconMax != null) {
			layoutParams.addRule(BELOW, ICON_MAX_ID);
		}

		if (mIconMin != null) {
			layoutParams.addRule(BELOW, ICON_MIN_ID);
		}

		this.gaugeView = new GaugeView(context);

		addView(gaugeView, layoutParams);
	}

	/**
	 * Out-of-range input is clamped, e.g. 120 on 0..100 becomes 100, before the fill is
	 * recomputed.
	 */
	public void setValue(float value) {

		if (value > mMaxValue)
			value = mMaxValue;

		else if (value < mMinValue)
			value = mMinValue;

		this.value = value;

		gaugeView.refresh();
	}

	public void increaseByPercent(double percent) {
		// percent is a fraction of the range: from 50 on 0..100, 0.05 gives 50 + 100 * 0.05 = 55,
		// then setValue clamps it.
		setValue((float) (value + (mMaxValue - mMinValue) * percent));
	}

	public void decreaseByPercent(double percent) {
		setValue((float) (value - (mMaxValue - mMinValue) * percent));
	}

	public void increaseOneStep() {
		increaseByPercent(mStep);
	}

	public void decreaseOneStep() {
		decreaseByPercent(mStep);
	}

	public float getValue() {
		return value;
	}

	/**
	 * Only stores the bound; the current value is not re-clamped and the fill is not recomputed
	 * until the next setValue.
	 */
	public void setMinValue(float minValue) {
		this.mMinValue = minValue;
	}

	public void setMaxValue(float maxValue) {
		this.mMaxValue = maxValue;
	}

	public float getMaxValue() {
		return mMaxValue;
	}

	public float getMinValue() {
		return mMinValue;
	}

	private class GaugeView extends View {

		private int gaugeVerticalOffset = 0;

		private RectF back;
		private RectF border;

		private boolean isDragging = false;
		private int startDragX;
		private int sliderWidthPixels;

		private GaugeView(Context context) {
			super(context);

			// Vertical inset that centres a gauge_calibration_height bar inside a view that is
			// slider_height tall.
			gaugeVerticalOffset = (getResources().getDimensionPixelSize(R.dimen.slider_height) -
					getResources().getDimensionPixelSize(R.dimen.gauge_calibration_height)) / 2;

			sliderWidthPixels = getResources().getDimensionPixelSize(R.dimen.slider_width);
		}

		public void refresh() {

			// Linear mapping, e.g. value 25 on 0..100 with a 300 px maximum gives 300 * 0.25 = 75
			// px.
			currentSliderTranslation = (int) (sliderTranslationMax * (
					(value - mMinValue) / (mMaxValue - mMinValue)
			));

			invalidate();

		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// The rectangles are built on the first draw, when the canvas size is known, and are
			// reused without being rebuilt afterwards.
			if (border == null) {
				border = new RectF(0, gaugeVerticalOffset, canvas.getWidth() - 1, canvas.getHeight() - (gaugeVerticalOffset + 1));
				back = new RectF(1, gaugeVerticalOffset + 1, canvas.getWidth() - 2, canvas.getHeight() - (gaugeVerticalOffset + 2));
			}

			canvas.drawRoundRect(border, 2, 2, gaugeBorderPaint);
			canvas.drawRoundRect(back, 2, 2, gaugeBackPaint);

			drawProgress(canvas);
		}

		private void drawProgress(Canvas canvas) {
			// The fill runs from x = 1 to the translation plus 2, inset from the border, and is
			// rebuilt on every draw because its width changes.
			RectF gaugeLevel = new RectF(1, gaugeVerticalOffset + 1, currentSliderTranslation + 2, canvas.getHeight() - gaugeVerticalOffset - 3);

			canvas.drawRoundRect(gaugeLevel, 2, 2, gaugeLevelPaint);
		}
	}
}
