/*
 * Lets the user pick a colour by touching a round colour image inflated from a layout, and draws a
 * marker image over it at the touch point. The touch listener on the range image records the
 * finger and moves the marker through move, which triggers a redraw. When the touch lies within
 * the circle's radius, it reads that pixel of the image's bitmap and passes the channels to the
 * listener. dispatchDraw then paints the marker on top of the children. The radius and centre stay
 * zero until the first touch, when they are read from the laid-out image.
 */
package com.pelvano.spiritlamp.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvano.spiritlamp.R;

/**
 * 颜色选择View
 */
public class ColorPickerView extends FrameLayout{

	/**
	 * Optional; every call site checks it for null, so colour events are dropped until one is set.
	 */
	private onColorChangedListener colorChangedListener;
	private Context context;
	// 中心坐标
	private int centreX;
	private int centreY;

	// 食指中心坐标
	private int finger_centreX;
	private int finger_centreY;

	public void setColorChangedListener(
			onColorChangedListener colorChangedListener) {
		this.colorChangedListener = colorChangedListener;
	}


	// 选择进度的图片
	private Bitmap progressMark;

	// 颜色选择图片坐标
	private float markPointX;
	private float markPointY;

	// 手指坐标
	int lastX;
	int lastY;
	int lastxX;
	int lastyY;

	public ColorPickerView(Context context) {
		super(context);
		this.context = context;
		init(context);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}

	private float bitmap_dx = 30;
	private float bitmap_dy = 30;
	private ImageView iv_color_picker;
	private ImageView iv_color_range;
	private RelativeLayout rl_root;
	private Bitmap bitmap;
	private int range_radius;

	public void initDrawable() {
		// 进度条图片
		progressMark =  ((BitmapDrawable) getResources().getDrawable(
				R.drawable.choice_icon)).getBitmap();
	}

	private void init(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.color_picker, this);
		iv_color_range = (ImageView) view.findViewById(R.id.iv_color_range);
		rl_root = (RelativeLayout) view.findViewById(R.id.rl_root);
		// Touch coordinates are used directly as pixel indices into this bitmap.
		bitmap = ((BitmapDrawable) iv_color_range.getDrawable()).getBitmap();
		bitmap_dx = iv_color_range.getX()+bitmap.getWidth()/2;
		bitmap_dy = iv_color_range.getY()+bitmap.getHeight()/2;
		initDrawable();

		// Needed because onTouch returns false: the event then goes on to the image's own
		// onTouchEvent, and a clickable view consumes the down, so the move events that follow
		// keep arriving here.
		iv_color_range.setClickable(true);
		iv_color_range.setOnTouchListener(new OnTouchListener() {

			@Override
			@SuppressLint("ClickableViewAccessibility") public boolean onTouch(View v, MotionEvent event) {
				int ea = event.getAction();
				// The size is read on the first touch because the width is 0 until layout, so a
				// zero radius means it is not measured yet. The centre is in the range's own
				// coordinates, as the touch is: at width 400 the radius and centreX are 200.
				if(range_radius==0) {
					range_radius = iv_color_range.getWidth() / 2;
					centreX = range_radius;
					centreY = iv_color_range.getHeight() / 2;
				}
				switch (ea) {
				case MotionEvent.ACTION_DOWN:
					// 手指坐标
					lastX = (int) event.getX();
					lastY = (int) event.getY();

					finger_centreX = (int) event.getX();
					finger_centreY = (int) event.getY();

					move(event.getX(), event.getY());
					// Distance from the centre. For example, centre (200,200) and touch (320,360)
					// give sqrt(120²+160²) = 200, which lies on the edge and still counts as
					// inside.
					float diff = FloatMath.sqrt((centreY - finger_centreY)* (centreY - finger_centreY) + (centreX - finger_centreX)* (centreX - finger_centreX));
					if(diff<=range_radius){
						// Clamps to the last column and row, so a touch past the bitmap's right or
						// bottom edge still reads a pixel.
						int pixel = bitmap.getPixel(Math.min(finger_centreX, bitmap.getWidth() - 1), Math.min(finger_centreY, bitmap.getHeight() - 1));
						if (colorChangedListener != null) {
							colorChangedListener.colorChanged(Color.red(pixel),Color.blue(pixel),Color.green(pixel));
						}
					}
					// Stops a scrolling parent from taking over the gesture once the finger is
					// down.
					ColorPickerView.this.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_MOVE:
					// 手指坐标
					finger_centreX = (int) event.getX();
					finger_centreY = (int) event.getY();
					move(event.getX(), event.getY());
					float difff = FloatMath.sqrt((centreY - finger_centreY)* (centreY - finger_centreY) + (centreX - finger_centreX)* (centreX - finger_centreX));
					if(difff<=range_radius){

						int h = bitmap.getHeight();
						int w = bitmap.getWidth();
						int pixel = bitmap.getPixel(
								finger_centreX<w?finger_centreX:w-1,
								finger_centreY<h?finger_centreY:h-1

						);
						// Unlike the down case, while dragging a pixel with any channel at 0 or 1
						// is ignored, so the listener hears nothing for such colours.
						if (colorChangedListener != null&& Color.red(pixel)>1 && Color.blue(pixel)>1 && Color.green(pixel)>1) {
							colorChangedListener.colorChanged(Color.red(pixel),Color.blue(pixel),Color.green(pixel));
						}
					}
					ColorPickerView.this.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				default:
					break;
				}
				return false;
			}
		});
	}


	/**
	 * Stores the raw touch point as the marker's top-left position and requests a redraw, which
	 * reaches drawMarkerAtProgress through dispatchDraw.
	 */
	private void move(float dx, float dy) {
		bitmap_dx = (int)dx;
		bitmap_dy = (int)dy;
		invalidate();
	}

	// 画进度条图片
	public void drawMarkerAtProgress(Canvas canvas) {
		canvas.drawBitmap(progressMark, bitmap_dx, bitmap_dy, null);
	}

	// Drawn after the children, so the marker shows over the colour range. A FrameLayout would
	// skip onDraw.
	@Override 
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		drawMarkerAtProgress(canvas);
	}

	/**
	 * The argument order is red, blue, green, and both call sites pass the channels in that order.
	 */
	public interface onColorChangedListener {
		public void colorChanged(int red, int blue, int green);
	}

	public onColorChangedListener getColorChangedListener() {
		return colorChangedListener;
	}

}
