/*
 * A Button that paints three styled drawables instead of its own background: a background, an
 * optional border and a text image, each centred in the view. A touch-down tints the background
 * with the flame colour and keeps redrawing every 10 ms until an up or cancel clears the tint.
 * Clicks are passed on to the hosting context, which the constructor casts to ReversePhoneView, so
 * the view must be inflated inside that activity.
 */
package com.wp.callerid;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class CustomButton extends Button implements View.OnClickListener{

	
	/**
	 * Divisor of the fade in drawMagicFlame; onDraw always passes a delta of 0, so the tint is
	 * drawn fully opaque.
	 */
	static final int CLICK_FEEDBACK_DURATION = 350;
	static final int CLICK_FEEDBACK_INTERVAL = 10;

	Drawable mButton;

	int mClickFeedbackColor;

	long mAnimStart;

	Drawable mButtonText,mButtonBackground;
	
	View.OnClickListener mListener;
	
	boolean isBorder = true;
	
	/**
	 * Last touch action seen by onTouchEvent, or -1 when no press feedback is pending.
	 */
	int action=-1;

	float mTextX, mTextY;

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
		mListener = (ReversePhoneView)context;
		// Attributes are read by position in the CustomButton styleable: text drawable, background
		// drawable, then the border flag, defaulting to true.
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.CustomButton);

		mButtonText = a.getDrawable(0);
		mButtonBackground = a.getDrawable(1);
		isBorder = a.getBoolean(2, true);
		a.recycle();
		setOnClickListener(this);
	}

	public void onClick(View v) {
		mListener.onClick(this);
	}

	private void init() {
		// Clearing the stock background leaves only the drawables painted in onDraw.
		setBackgroundDrawable(null);
		Resources res = getResources();
		mButton = res.getDrawable(R.drawable.button);

		mClickFeedbackColor = res.getColor(R.color.magic_flame);
		getPaint().setColor(res.getColor(R.color.black));
		mAnimStart = -1;
	}

	@Override
	public void onSizeChanged(int w, int h, int ow, int oh) {
		
		//measure background button
		int x, y;
		// Centring example: width 100 and an intrinsic width of 60 give x = 20 and bounds 20 to
		// 80; a larger drawable gets a negative x and overhangs both sides equally.
		x = (w - mButtonBackground.getIntrinsicWidth()) / 2;
		y = (h - mButtonBackground.getIntrinsicHeight()) / 2;
		mButtonBackground.setBounds(x, y, x + mButtonBackground.getIntrinsicWidth(), y
				+  mButtonBackground.getIntrinsicHeight());
		
		//measure border button
		if(isBorder){
		x = (w - mButton.getIntrinsicWidth()) / 2;
		y = (h - mButton.getIntrinsicHeight()) / 2;
		mButton.setBounds(x, y, x + mButton.getIntrinsicWidth(), y
				+ mButton.getIntrinsicHeight());
		}
		//measure Text button
		int x1, y1;
		x1 = (w - mButtonText.getIntrinsicWidth()) / 2;
		y1 = (h - mButtonText.getIntrinsicHeight()) / 2;
		mButtonText.setBounds(x1, y1, x1 + mButtonText.getIntrinsicWidth(), y1
				+  mButtonText.getIntrinsicHeight());		

		measureText();
	}

	/**
	 * Baseline centring: height 40, ascent -12 and descent 4 give (40 + 12 - 4) / 2 = 24, because
	 * ascent is negative.
	 */
	private void measureText() {
		Paint paint = getPaint();
		mTextX = (getWidth() - paint.measureText(getText().toString())) / 2;
		mTextY = (getHeight() - paint.ascent() - paint.descent()) / 2;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int after) {
		measureText();
	}

	private void drawMagicFlame(int delta, Canvas canvas) {
		// Alpha fades linearly: delta 0 gives 255 and delta 175 gives 255 - 127 = 128. SRC_IN
		// paints this colour over the drawable's opaque pixels.
		int alpha = 255 - delta * 255 / CLICK_FEEDBACK_DURATION;
		int color = mClickFeedbackColor | (alpha << 24);
		mButtonBackground.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		mButtonBackground.draw(canvas);
	}

	@Override
	public void onDraw(Canvas canvas) {

		int delta = (int) (System.currentTimeMillis() - mAnimStart);

		// While down, the tinted background is drawn and a redraw is scheduled; an up or cancel
		// removes the filter and resets the press state.
		if (action == MotionEvent.ACTION_DOWN ) {
			drawMagicFlame(0, canvas);
			postInvalidateDelayed(CLICK_FEEDBACK_INTERVAL);
		} else {
			mButtonBackground.clearColorFilter();
			mAnimStart = -1;
			action = -1;
		}

		if(isBorder)
			mButton.draw(canvas);
		mButtonBackground.draw(canvas);
		
		mButtonText.draw(canvas);

	}

	/**
	 * Restarts the timer and redraws; action is not changed, so the tint shows only if a press is
	 * already down.
	 */
	public void animateClickFeedback() {
		mAnimStart = System.currentTimeMillis();
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		final int action = event.getAction();

		// Moves and other actions are ignored; calling super keeps normal click detection, which
		// ends in onClick and mListener.
		if(action == MotionEvent.ACTION_DOWN ||
				action ==  MotionEvent.ACTION_CANCEL || 
					action == 	MotionEvent.ACTION_UP){
			this.action = action;
			mAnimStart = System.currentTimeMillis();
			invalidate();
		}
		return super.onTouchEvent(event);
	}

	public void setBorder(boolean isBorder){
		this.isBorder = isBorder;
	}
	
	}
