/*
 * Shows a value as a bar gauge with a draggable handle, optional min and max icons in the top
 * corners, and a text label that follows the handle. Setters, step helpers and touches all end in
 * setValue, which clamps the value to [min, max] and calls GaugeView.refresh. refresh turns the
 * value into the handle's pixel offset (currentSliderTranslation), moves the label by its left
 * margin, sets the label text and invalidates. The bAbsoluteStep flag decides whether mStep is in
 * value units or a fraction of the range, and computeStep turns it into the pixel distance a drag
 * must cover for one step. If a demoSpeechRunnable is set, it runs after a tap and at the end of a
 * drag.
 */
package com.evdazo.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdazo.android.common.util.R;

public class MclSpeechGauge extends RelativeLayout {

	private int currentSliderTranslation;
	/**
	 * Pixel distance that equals one step. During a drag the finger must move this far before the
	 * value changes by one step.
	 */
	private int sliderTranslationStep;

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

	private static final int ICON_MIN_ID = 456;
	private static final int ICON_MAX_ID = 123;

	private int sliderTranslationMax;
	private float value;
	/**
	 * When this is null the label shows the value as an int. Only the two-argument setValue
	 * changes it, so a label set there stays in place through later one-argument calls.
	 */
	private String valueLabel;

	ImageView iconMinView;
	ImageView iconMaxView;

	private int gaugeWidthPixel;
	private TextView textView;
	/**
	 * Callback that onTouchEvent runs after a tap beside the handle or when a drag ends.
	 */
	private Runnable demoSpeechRunnable;

	/**
	 * When true, mStep is added to or subtracted from the value directly. When false, it is a
	 * fraction of (max - min).
	 */
	boolean	bAbsoluteStep = false;
	
	
	/**
	 * Builds the gauge with default attributes, so no icons are shown.
	 */
	public MclSpeechGauge(Context context) {
		super(context);

		init(context, null);
	}

	public MclSpeechGauge(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs);
	}

	public MclSpeechGauge(Context context, AttributeSet attrs, int defStyle) {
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

			// The defaults give a 1..100 range with a step of 1.
			this.mMinValue = styledAttributes.getFloat(R.styleable.MclSpeechGauge_min_value, 1);
			this.mMaxValue = styledAttributes.getFloat(R.styleable.MclSpeechGauge_max_value, 100);
			// Read before computeStep runs, because that method branches on it.
			this.bAbsoluteStep = styledAttributes.getBoolean(R.styleable.MclSpeechGauge_absolute_step, false);
			this.mStep = styledAttributes.getFloat(R.styleable.MclSpeechGauge_step, 1);

			// With the defaults, (100 + 1) / 2 = 50.5.
			this.value = (mMaxValue + mMinValue) / 2;

			this.gaugeLevelPaint.setColor(mGaugeColor);
			this.gaugeLevelPaint.setStyle(Paint.Style.FILL);

			this.gaugeBackPaint.setColor(mGaugeBackgroundColor);
			this.gaugeBackPaint.setStyle(Paint.Style.FILL);

			this.gaugeBorderPaint.setColor(mGaugeBorderColor);
			this.gaugeBorderPaint.setStyle(Paint.Style.STROKE);

			this.sliderBorderPaint.setColor(mGaugeColor);
			this.sliderBorderPaint.setStyle(Paint.Style.STROKE);

			// The handle's travel is the gauge width minus its own width, so its right edge stays
			// inside the gauge, e.g. 300 - 20 = 280 px.
			this.sliderTranslationMax = getResources().getDimensionPixelSize(R.dimen.gauge_width)
					- getResources().getDimensionPixelSize(R.dimen.slider_width);

			// Needs sliderTranslationMax, the range and the step to be set, which is why it runs
			// after them.
			computeStep();

			this.currentSliderTranslation = sliderTranslationMax / 2;
			this.gaugeWidthPixel = getResources().getDimensionPixelSize(R.dimen.gauge_width);
		} finally {
			styledAttributes.recycle();
		}

		// Each icon gets a fixed id so the gauge and the label can anchor to it.
		if (mIconMin != null) {
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(ALIGN_PARENT_LEFT);
			params.addRule(ALIGN_PARENT_TOP);

			iconMinView = new ImageView(context);
			iconMinView.setId(ICON_MIN_ID);
			iconMinView.setImageDrawable(mIconMin);

			addView(iconMinView, params);
		}

		if (mIconMax != null) {
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(ALIGN_PARENT_RIGHT);
			params.addRule(ALIGN_PARENT_TOP);

			iconMaxView = new ImageView(context);
			iconMaxView.setId(ICON_MAX_ID);
			iconMaxView.setImageDrawable(mIconMax);

			addView(iconMaxView, params);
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

		textView = new TextView(context);
		final RelativeLayout.LayoutParams textViewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The label aligns with the min icon only when icon_min is set.
		if (iconMinView != null) {
			textViewLayoutParams.addRule(ALIGN_BOTTOM, iconMinView.getId());
		}

		// The label starts at the midpoint offset; refresh moves it each time the value changes.
		textViewLayoutParams.leftMargin = adjustedTextViewTranslation();
		addView(textView, textViewLayoutParams);
	}

	/**
	 * Keeps the label clear of the icons. Below the min icon's width it snaps to that width. Past
	 * gauge_width minus 2.5 max-icon widths it clamps there, e.g. 300 - 2.5*40 = 200. The second
	 * branch applies only when iconMaxView exists. Before layout, getWidth() is 0.
	 */
	private int adjustedTextViewTranslation() {

		if (iconMinView != null && currentSliderTranslation < iconMinView.getWidth()) {
			return iconMinView.getWidth();
		} else if (iconMaxView != null && currentSliderTranslation > gaugeWidthPixel - iconMaxView.getWidth() * 2.5) {
			return (int) (gaugeWidthPixel - iconMaxView.getWidth() * 2.5);
		} else {
			return currentSliderTranslation;
		}
	}

	public void setDemoSpeechRunnable(Runnable demoSpeechRunnable) {
		this.demoSpeechRunnable = demoSpeechRunnable;
	}

	public void setValue(float value) {

		if (value > mMaxValue)
			value = mMaxValue;

		else if (value < mMinValue)
			value = mMinValue;

		this.value = value;

		gaugeView.refresh();
	}

	public void setValue(float value, String valueLabel) {

		if (value > mMaxValue)
			value = mMaxValue;

		else if (value < mMinValue)
			value = mMinValue;

		this.value = value;
		this.valueLabel = valueLabel;

		gaugeView.refresh();
	}

	public void increaseByPercent(double percent) {
		setValue((float) (value + (mMaxValue - mMinValue) * percent));
	}

	public void decreaseByPercent(double percent) {
		setValue((float) (value - (mMaxValue - mMinValue) * percent));
	}

	public void increaseOneStep() {
		// Absolute mode: 50.5 + 1 = 51.5. Relative mode with mStep 0.05 on 1..100: 50.5 + 99 *
		// 0.05 = 55.45. setValue clamps both results.
		if(bAbsoluteStep)
			setValue((float) (value + mStep) );
		else
			increaseByPercent(mStep);
	}

	public void decreaseOneStep() {
		if(bAbsoluteStep)
			setValue((float) (value - mStep) );
		else
			decreaseByPercent(mStep);
	}

	public float getValue() {
		return value;
	}

	/**
	 * Recomputes the pixel step, but the current value is not re-clamped and the handle is not
	 * redrawn until the next setValue.
	 */
	public void setMinValue(float minValue) {
		this.mMinValue = minValue;
		computeStep();
	}

	public void setMaxValue(float maxValue) {
		this.mMaxValue = maxValue;
		computeStep();
	}

	private void computeStep() {
		// Absolute: 1 / (100 - 1) * 280 is about 2.83, truncated to 2 px. Relative: 0.05 * 280 =
		// 14 px. A step smaller than one pixel truncates to 0.
		if(bAbsoluteStep)
			sliderTranslationStep = (int) (mStep / (mMaxValue - mMinValue) * sliderTranslationMax);
		else
			sliderTranslationStep = (int) (mStep * sliderTranslationMax);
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
		private RectF sliderBorder;
		private RectF sliderBack;

		private int startDragX;
		private int sliderWidthPixels;

		private GaugeView(Context context) {
			super(context);

			// Vertical inset that centres a gauge_height bar inside a view that is slider_height
			// tall.
			gaugeVerticalOffset = (getResources().getDimensionPixelSize(R.dimen.slider_height) -
					getResources().getDimensionPixelSize(R.dimen.gauge_height)) / 2;

			sliderWidthPixels = getResources().getDimensionPixelSize(R.dimen.slider_width);
		}

		public void refresh() {

			// E.g. value 50.5 on 1..100 with 280 px of travel gives 280 * 49.5 / 99 = 140 px.
			currentSliderTranslation = (int) (sliderTranslationMax * (
					(value - mMinValue) / (mMaxValue - mMinValue)
			));

			// Changing leftMargin and then setting the params again makes the RelativeLayout lay
			// the label out again at its new offset.
			final RelativeLayout.LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
			layoutParams.leftMargin = adjustedTextViewTranslation();
			textView.setLayoutParams(layoutParams);
			if (valueLabel == null)
				textView.setText("" + (int) value);
			else
				textView.setText(valueLabel);

			invalidate();

		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// The rectangles are built on the first draw, when the canvas size is known, and are
			// reused without being rebuilt afterwards.
			if (border == null) {
				border = new RectF(0, gaugeVerticalOffset, canvas.getWidth() - 1, canvas.getHeight() - gaugeVerticalOffset - 1);
				back = new RectF(1, gaugeVerticalOffset + 1, canvas.getWidth() - 2, canvas.getHeight() - gaugeVerticalOffset - 2);

				// The handle rectangles sit at x = 0; drawSlider moves the canvas so the same
				// shapes can be drawn at any offset.
				sliderBorder = new RectF(0, 1, getResources().getDimensionPixelSize(R.dimen.slider_width),
						getResources().getDimensionPixelSize(R.dimen.slider_height) - 1);
				sliderBack = new RectF(1, 2, getResources().getDimensionPixelSize(R.dimen.slider_width) - 1,
						getResources().getDimensionPixelSize(R.dimen.slider_height) - 2);
			}

			canvas.drawRoundRect(border, 2, 2, gaugeBorderPaint);
			canvas.drawRoundRect(back, 2, 2, gaugeBackPaint);

			// The fill is drawn before the handle, so the handle covers the end of the fill.
			drawProgress(canvas);
			drawSlider(canvas);
		}

		private void drawSlider(Canvas canvas) {

			// save and restore keep the translation from reaching anything drawn after the handle.
			canvas.save();

			// At the far end the handle is pulled back one pixel, e.g. 280 becomes 279.
			final int translateX = currentSliderTranslation >= sliderTranslationMax ? sliderTranslationMax - 1 : currentSliderTranslation;

			canvas.translate(translateX, 0);

			canvas.drawRoundRect(sliderBorder, 2, 2, sliderBorderPaint);
			canvas.drawRoundRect(sliderBack, 2, 2, gaugeBackPaint);

			canvas.restore();
		}

		private void drawProgress(Canvas canvas) {
			// The fill ends two pixels past the handle's left edge, under the handle.
			final RectF gaugeLevel = new RectF(1, gaugeVerticalOffset + 1, currentSliderTranslation + 2, canvas.getHeight() - gaugeVerticalOffset - 1);

			canvas.drawRoundRect(gaugeLevel, 2, 2, gaugeLevelPaint);
		}

		private boolean isDragging = false;

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int x;
			int action = event.getAction();

			x = (int) event.getX();
			
			// Masking drops the pointer index bits, so pointer-specific variants of an action
			// match the plain constants.
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:

				// The hit zone is the handle widened by 20 px on each side: with an offset of 140
				// and a 20 px handle, x from 120 to 180 starts a drag.
				if( x + 20 >= currentSliderTranslation && x - 20 <= currentSliderTranslation + sliderWidthPixels)
				{
					isDragging = true;
					startDragX = x;
					return true;
				}
				else
				{
					// Tap beside the slider: move one step toward the touch point
					if(x < currentSliderTranslation)
						decreaseOneStep();
					else
						increaseOneStep();
					if(demoSpeechRunnable != null)
						demoSpeechRunnable.run();

					return true;
				}

			case MotionEvent.ACTION_UP:

				// Releasing the finger ends a drag and runs the callback once. An up event with no
				// drag in progress is not consumed.
				if(isDragging)
				{
					isDragging = false;
					
					if(demoSpeechRunnable != null)
						demoSpeechRunnable.run();
					
					return true;
				}
				else
					return false;

			// Cancel and outside events fall through to the final return false; isDragging keeps
			// its current value.
			case MotionEvent.ACTION_CANCEL:
				break;
			case MotionEvent.ACTION_OUTSIDE:
				break;
			case MotionEvent.ACTION_MOVE:

				// Only a drag that began on the handle moves the value.
				if(isDragging)
				{
					// Each move event changes the value by at most one step. startDragX is then
					// reset to x, so the next step needs another sliderTranslationStep of travel.
					// E.g. with 14 px steps, a drag from 100 steps once at 114 and again at 128.
					if(startDragX + sliderTranslationStep <= x)
					{
						// increase
						increaseOneStep();
						startDragX = x;
					}
					else if(startDragX - sliderTranslationStep >= x)
					{
						// decrease
						decreaseOneStep();
						startDragX = x;
					}

					return true;
				}
				
				return false;

			default:
				break;
			}

			return false;
		}
	}
}
