/*
 * Draws seven colour swatches evenly around the view's centre and reports taps on them; each
 * swatch is a rounded square near the rim with a small radio image further in. onDraw computes the
 * layout from the width and caches the centre and radii, which the hit tests reuse, so touches
 * resolve only after a first draw. A down records which index and which part was hit. Moving out
 * of a pressed square cancels its grey highlight, and a release on the same index and part calls
 * OnItemCheck. Colours and selected flags come from the seven-element list given to setColors.
 */
package com.pelvano.spiritlamp.view.switchbutton;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelvano.bluetooth.entity.YimiColor;
import com.pelvano.bluetooth.utils.LogSDK;
import com.pelvano.spiritlamp.R;

import java.util.List;

public class ColorsCircleView extends View{
	onCheckChangeListener listner;
	//拉画笔
	private Paint mRingPaint;
	final static boolean mDebug  = false;
	//颜色点击后的攥填充色值
	private final int PREESED_COLOR  = 0x80A0A0A0;
	//颜色拉背景
	private Drawable mCircleBg  = null;
	//颜色拉背景
	private Drawable mCircleSeletedBg  = null;
	Context mContext;
	List<YimiColor>colors;
	private boolean mChanged  = false;
    private boolean isPressed  = false;
	private float marginTop = 0;//确定圆周按钮的起始位置
	private float recfSide = 0 ;//确定圆周按钮的边长
	private float recfR = 0;//确定特定颜色按钮的中心到view中心的长度
	private float circleR = 0;
	private int centerX =0;//view的x轴中心
	private int centerY =0 ;//vie的y轴 中心
	/**
	 * 100 is the sentinel for no item hit; real indices run from 0 to 6.
	 */
	int touchDownIndex= 100;
	int touchUpIndex = 100;
	boolean touchDownIsInRecf=false;
	boolean touchDownIsInCircle=false;
	boolean touchUPIsInRecf=false;
	boolean touchUPIsInCircle=false;
	private static String TAG="ColorsCircleView";
	public interface onCheckChangeListener{
		void OnItemCheck(int index,boolean isInRecf);
		void OnOutSide();
	}


	public ColorsCircleView(Context context){
		this(context,null);
	}

	public ColorsCircleView(Context context, AttributeSet attrs) {
		this(context, attrs,0 );
	}

	public ColorsCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initViewParameter(attrs);
	}
	/**
	 * Lists of any other size are ignored and the previous list is kept, because onDraw reads
	 * indices 0 to 6 without checks.
	 */
	public void setColors(List<YimiColor>yimiColors){
		if(yimiColors.size()==7){
			this.colors = yimiColors;
		}
	}
	private void initViewParameter(AttributeSet attrs) {
		mRingPaint  = new Paint();
		mRingPaint.setStyle(Paint.Style.FILL);
		mRingPaint.setAntiAlias(true);
		
        Resources res  = mContext.getResources();
		mCircleBg = res.getDrawable(R.drawable.radio);
		mCircleSeletedBg = res.getDrawable(R.drawable.radio_selet);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mChanged  = true;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int ViewWidth = getWidth();
		int ViewHeight = getHeight();
		//重绘时判断尺寸是否改变
		boolean changed = mChanged;
		if (changed) {
			mChanged = false;
		}
		// All sizes derive from a twelfth of the width, with integer division first. For a 600×600
		// view, side is 50 and the swatch is a 100-pixel square from y 33.3 to 133.3, centred on x
		// 300. recfR = 300-33.3-50 = 216.7, the distance from its centre to the view centre, and
		// circleR = 300-150-20 = 130.
		float side = ViewWidth/12;
		 centerX  =  ViewWidth/2;
		centerY  =  ViewHeight/2;
		RectF rectF =  new RectF(0 + ViewWidth/2-side, 0 + 2*side/3, side + ViewWidth/2, 2*side + 2*side/3);
		marginTop = 2*side/3;
		recfSide = 2*side;
		recfR = centerX - marginTop - side;
		circleR = centerX - 3*side - 2*side/5;
		//颜色值
		int colorRect0  = 0xFF888888;
		int colorRect1  = 0xFF888888;
		int colorRect2  = 0xFF888888;
		int colorRect3  = 0xFF888888;
		int colorRect4  = 0xFF888888;
		int colorRect5  = 0xFF888888;
		int colorRect6  = 0xFF888888;
		int colorRadio0  = 0;
		int colorRadio1  = 0;
		int colorRadio2  = 0;
		int colorRadio3  = 0;
		int colorRadio4  = 0;
		int colorRadio5  = 0;
		int colorRadio6  = 0;					

		// Without a list every swatch is grey and every radio shows the unselected image.
		if(colors!=null){
			colorRect0 = colors.get(0).RGB;
			colorRect1 = colors.get(1).RGB;
			colorRect2 = colors.get(2).RGB;
			colorRect3 = colors.get(3).RGB;
			colorRect4 = colors.get(4).RGB;
			colorRect5 = colors.get(5).RGB;
			colorRect6 = colors.get(6).RGB;
			
			colorRadio0 = colors.get(0).flag;
			colorRadio1 = colors.get(1).flag;
			colorRadio2 = colors.get(2).flag;
			colorRadio3 = colors.get(3).flag;
			colorRadio4 = colors.get(4).flag;
			colorRadio5 = colors.get(5).flag;
			colorRadio6 = colors.get(6).flag;
		}
		//画方框
		drawRoundRect(canvas, rectF, colorRect0, 0, centerX, centerY);
		drawRoundRect(canvas, rectF, colorRect1, 1, centerX, centerY);
		drawRoundRect(canvas, rectF, colorRect2, 2, centerX, centerY);
		drawRoundRect(canvas, rectF, colorRect3, 3, centerX, centerY);
		drawRoundRect(canvas, rectF, colorRect4, 4, centerX, centerY);
		drawRoundRect(canvas, rectF, colorRect5, 5, centerX, centerY);
		drawRoundRect(canvas, rectF, colorRect6, 6, centerX, centerY);
		//画压中后的填充方框
		drawRoudRectWhilePressed(canvas, rectF, centerX, centerY);
		//画选中框  选中上以前： mCircleBg 
		drawRadio(canvas, colorRadio0==0?mCircleBg:mCircleSeletedBg, (int)side, 0,centerX, centerY);
		drawRadio(canvas, colorRadio1==0?mCircleBg:mCircleSeletedBg, (int)side, 1, centerX, centerY);
		drawRadio(canvas, colorRadio2==0?mCircleBg:mCircleSeletedBg, (int)side, 2, centerX, centerY);
		drawRadio(canvas, colorRadio3==0?mCircleBg:mCircleSeletedBg, (int)side, 3, centerX, centerY);
		drawRadio(canvas, colorRadio4==0?mCircleBg:mCircleSeletedBg, (int)side, 4, centerX, centerY);
		drawRadio(canvas, colorRadio5==0?mCircleBg:mCircleSeletedBg, (int)side, 5, centerX, centerY);
		drawRadio(canvas, colorRadio6==0?mCircleBg:mCircleSeletedBg, (int)side, 6, centerX, centerY);
	}
	
	private void drawRoundRect(Canvas canvas,RectF rectF,int color,int index,int centerX,int centerY) {
		canvas.save();
		//通过角度值画R D G闭合圆周
		canvas.rotate(51.4f*index,centerX, centerY);
		mRingPaint.setColor(color);
		canvas.drawRoundRect(rectF, 10, 10, mRingPaint);//画实心
		canvas.restore();
	}
	
	private void drawRadio(Canvas canvas,Drawable drawable,int recfHalfSide,int index,int centerX,int centerY){
		canvas.save();
		//通过角度值画R D G闭合圆周
		canvas.rotate(51.4f*index,centerX, centerY);
		// The radio is 4/5 of half a side wide and starts three half-sides from the top. With side
		// 50 it is 40 pixels wide and runs from y 150 to 190, centre 170, which is 130 from a
		// centre at 300 and so matches circleR in a square view.
		int w = 4*recfHalfSide/5;
		drawable.setBounds(centerX-w/2, 3*recfHalfSide, centerX+w/2, 3*recfHalfSide+w);
		drawable.draw(canvas);
		canvas.restore();
	}
	private void drawRoudRectWhilePressed(Canvas canvas, RectF rectF, int centerX, int centerY) {
		//在压中后，按move和up时没有划出正方形，则一直填充该正方形框框
		if(isPressed&&touchDownIsInRecf){
			if(touchDownIndex!=100){
				canvas.save();
				//通过角度值画R D G闭合圆周
				canvas.rotate(51.4f*touchDownIndex,centerX, centerY);
				mRingPaint.setColor(PREESED_COLOR);
				canvas.drawRoundRect(rectF, 10, 10, mRingPaint);//画实心
				canvas.restore();
			}
		}
	}
	/**
	 * Rebuilds the centre of square index from recfR and the angle, then tests the touch against a
	 * box of recfSide around it, with strict bounds so the edges miss. With recfR 216.7 and index
	 * 0 the box centre is (300, 83.3).
	 */
	private boolean isInRecfWithIndex(int index,int touchX,int touchY){
		//点方框在第X个象限
		float marginX = (float)(recfR*Math.sin(Math.toRadians(51.4f*index)));
		float marginY = (float)(recfR*Math.cos(Math.toRadians(51.4f*index)));
		//设置方框的中心
		float recfCenterX = centerX+marginX;
		float recfCenterY = centerY - marginY;

		if(touchX>recfCenterX-recfSide/2&&touchX<recfCenterX+recfSide/2
				&&touchY>recfCenterY-recfSide/2&&touchY<recfCenterY+recfSide/2){
			LogSDK.e(TAG, ">>>>>>  isInRecfWithIndex is true and index = "+index);
			return true;
		}
		return false;
	}
	private boolean isInCircleWithIndex(int index,int touchX,int touchY){
		//点方框在第X个象限
		float marginX = (float)(circleR*Math.sin(Math.toRadians(51.4f*index)));
		float marginY = (float)(circleR*Math.cos(Math.toRadians(51.4f*index)));
		//设置方框的中心
		float recfCenterX = centerX+marginX;
		float recfCenterY = centerY - marginY;

		// The radio's hit box uses the square's side, 100 in the example, so it is larger than the
		// 40-pixel image.
		if(touchX>recfCenterX-recfSide/2&&touchX<recfCenterX+recfSide/2
				&&touchY>recfCenterY-recfSide/2&&touchY<recfCenterY+recfSide/2){
			LogSDK.e(TAG, ">>>>>>  isInCircleWithIndex is true and index = "+index);
			return true;
		}
		return false;
	}
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		int action = event.getAction();
		int touchX = (int) event.getX();
		int touchY = (int) event.getY();
		switch(action){
		case MotionEvent.ACTION_DOWN:
			isPressed = true;
			isCheckOnView(touchX, touchY, false);
			invalidate();//重绘
			break;
		case MotionEvent.ACTION_MOVE:
			//move 时候 移出的判断放到ａｃｔｉｏｎ前
			if(touchDownIsInRecf){
				if(touchDownIndex!=100&&!isInRecfWithIndex(touchDownIndex,touchX,touchY)){
					isPressed = false;
					invalidate();//重绘
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if(isPressed){
				isPressed = false;
				int index = isCheckOnView(touchX, touchY, true);
				// Both flag pairs are always set as opposites, so either comparison holds exactly
				// when down and up hit the same kind of part. index != 100 ensures the up flags
				// were just set.
				if(index!=100&&index==touchDownIndex&&(touchDownIsInRecf==touchUPIsInRecf||touchDownIsInCircle==touchUPIsInCircle)){
					LogSDK.e(TAG, "click is vailed index = "+index+""+" isTouchTRecf = "+touchDownIsInRecf);
					if(listner!=null){
						listner.OnItemCheck(index,touchDownIsInRecf);
					}
				}else{
					LogSDK.e(TAG, "down and the up is not in same view index = "+index+" touchdownIndex ="+touchDownIndex);
				}
			}
			invalidate();//重绘
			// Down state is cleared on each release, so a later up without a new down cannot match
			// touchDownIndex.
			touchDownIsInRecf = false;
			touchDownIsInCircle = false;
			touchDownIndex = 100;
			break;
		case MotionEvent.ACTION_CANCEL:
			isPressed = false;
			invalidate();//重绘
			break;
		default:
			break;
		}
		// Consuming every event, including a down that hits nothing, keeps the move and up events
		// coming to this view.
		return true;
	}
	//返回触摸点所在的index，未命中时返回100
	private int isCheckOnView(int touchX, int touchY,boolean isUp) {
		int result  = 100;
		boolean isTouchRecf = false;
		// Every index is tested and a later hit overwrites an earlier one; for the same index the
		// radio wins over the square.
		for(int i = 0;i<7;i++){
			//圆形
			if(isInCircleWithIndex(i, touchX, touchY)){
				result = i;
				isTouchRecf = false;
			}else if(isInRecfWithIndex(i, touchX, touchY)){
				//方框
				result = i;
				isTouchRecf = true;
			}
		}
		if(result!=100){
			if(isUp==false){
				touchDownIndex = result;
				//保存手指down放到点
				if(isTouchRecf){
					touchDownIsInRecf = true;
					touchDownIsInCircle = false;
				}else{
					touchDownIsInRecf = false;
					touchDownIsInCircle = true;
				}
			}else{
				if(isTouchRecf){
					touchUPIsInRecf = true;
					touchUPIsInCircle = false;
				}else{
					touchUPIsInRecf = false;
					touchUPIsInCircle = true;
				}
			}
		}else{
			result =100;
		}
		return result;
	}
	public void setOnCheckChangeListener(onCheckChangeListener listener){
		this.listner  = listener;
	} 
}
