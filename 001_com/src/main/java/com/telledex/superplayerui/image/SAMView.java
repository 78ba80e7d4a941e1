/*
 * Shows a bitmap fitted and centred on the screen, then zooms and pans it on request with a short
 * animated transition. display computes a fit scale and centring offsets and stores the fitted
 * on-screen rect in fsRectF. Every later image matrix is built from that fitted state: scale by a
 * factor about the fitted rect's centre, then translate by an offset. SAM takes a target scale and
 * an offset in 1920x1080 units, converts and clamps the offset, and lets one ValueAnimator drive
 * whichever value changes most while onAnimationUpdate interpolates the other two. display must
 * run first, since SAM and updateImage read the bitmap and fitted rect it sets up.
 */
package com.telledex.superplayerui.image;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public class SAMView extends ImageView implements ValueAnimator.AnimatorUpdateListener {
	private final String TAG="SAMView";

	private float fictSF = 1.0f;// 适应屏幕的缩放倍数
	private float moveX = 0.0f;// 适应屏幕的水平移动距离
	private float moveY = 0.0f;// 适应屏幕的竖直移动距离
	/**
	 * Its centre is the pivot for every zoom, and its width sets the fit scale in updateImage.
	 */
	private RectF fsRectF = new RectF();// 初始进入的图片，适应屏幕时的矩阵变换坐标
	/**
	 * Scratch rect for checkBounds: where the image would land at the requested scale and offset.
	 */
	private RectF theTargetRectF = new RectF();// 再变换后的目标坐标矩阵
	private Matrix theMatrix = new Matrix();// 当次变换的的缩放平移矩阵
	private ValueAnimator smoothAnimator = null;//平滑动画
	private Bitmap bitmap = null;//原始图片信息
	/**
	 * Updated on every animation frame, so these always hold the state currently drawn, and each
	 * new transition starts from there.
	 */
	private float tLastScaTimes = 1.0f;// 上次的缩放倍数
	private float tLastDisX = 0.0f, tLastDisY = 0.0f;// 上次的 移动距离  X方向  Y方向
	private int index = 0;// 最大变换量的 数据源下标   1：缩放倍数  2：X方向 3：Y方向 4:什么都没变
	private float theResScTimes = 0.0f;// 传进来的目标缩放倍数
	private float theResDisX = 0.0f, theResDisY = 0.0f;// 传进来的目标 移动距离  X方向  Y方向
	private int screenWidth = 0, screenHeight = 0;// 屏幕的分辨率

	public SAMView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Screen size is read at construction because setFirstScale, setDisXY and checkBounds all
		// measure against it.
		this.getScreenSize();
	}

	public SAMView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.getScreenSize();
	}

	public SAMView(Context context) {
		super(context);
		this.getScreenSize();
	}

	/**
	 * 完成适应屏幕的工作，显示一张新的图片，支持图片在任意尺寸
	 * */
	public void display(Bitmap bm) {
		// Reset must come first: setFirstScale only assigns fictSF for images larger than the
		// screen, so a smaller image relies on the 1.0 set here and stays at natural size.
		this.mReset();// 复位
		this.initAnimator();// 初始化动效
		bitmap=bm;
		this.setFirstScale(bm.getWidth(), bm.getHeight());// 设置适应屏幕增加的比例
		Log.d(TAG, "初始传进来的图片  宽:  " + bm.getWidth() + "高: " + bm.getHeight());

		// 计算适应屏幕的水平传递和竖直方向的传递，使图片居中
		this.moveX = (this.screenWidth - bm.getWidth() * this.fictSF) / 2;
		// Centres the scaled image; e.g. a 3840x1080 bitmap on a 1920x1080 screen has fictSF 0.5
		// and is scaled to 1920x540, so moveX is 0 and moveY is (1080-540)/2 = 270.
		this.moveY = (this.screenHeight - bm.getHeight() * this.fictSF) / 2;
		Log.d(TAG, "首次适配屏幕  水平移动: " + this.moveX + " 垂直移动: " + this.moveY);

		// Scale first, then translate, so the offsets are screen pixels applied to the already
		// scaled image.
		this.theMatrix.postScale(this.fictSF, this.fictSF);
		this.theMatrix.postTranslate(this.moveX, this.moveY);

		this.fsRectF.set(0.0f, 0.0f,bm.getWidth() ,bm.getHeight());
		this.setImageMatrix(this.theMatrix);
		
		Log.i(TAG, "首次适配屏幕的缩放移动矩阵  theMatrix: "+theMatrix.toString());

		// In the example above the fitted rect becomes 0,270 to 1920,810.
		this.theMatrix.mapRect(this.fsRectF);// 按theMatrix的变换得到适配屏幕的新坐标


	}

	/** 点控放大或缩小的功能的处理核心逻辑 */
	public void SAM(double scale, double offsetX, double offsetY) {
		
		// Requests are ignored while no drawable is set or the view is not visible.
		if (this.getDrawable() != null) {// 当前图片存在
			if (this.getVisibility() == View.VISIBLE) { 
				// Any running transition is cancelled; the tLast fields keep what it last drew, so
				// the new transition starts from there.
				this.checkAni();
				// 读取传进来的数据
				this.theResScTimes = (float) scale;
				this.setDisXY((float) offsetX, (float) offsetY);
				// checkBounds writes the clamped offsets back into theResDisX and theResDisY and
				// leaves the scale unchanged; calMax then compares the remaining change in scale,
				// X and Y to pick which one the animator drives.
				this.checkBounds(this.theResScTimes, this.theResDisX, this.theResDisY);// 校正传进来的数据
				// 计算在这几个维度变化最大的是哪个
				this.index = this.calMax(this.theResScTimes - this.tLastScaTimes, this.theResDisX - this.tLastDisX, this.theResDisY - this.tLastDisY);
				Log.i(TAG, "index " + this.index);
				// 给valueAnimator设置变化的值
				if (this.index == 1) {
					Log.i(TAG, "theResScTimes: " + this.theResScTimes);
					// The animator runs the driving value from its current state to its target;
					// onAnimationUpdate derives the other two from it.
					this.smoothAnimator.setFloatValues(this.tLastScaTimes, this.theResScTimes);
				} else if (this.index == 2) {
					Log.i(TAG, "theResDisX: " + this.theResDisX);
					this.smoothAnimator.setFloatValues(this.tLastDisX, this.theResDisX);
				} else if (this.index == 3) {
					Log.i(TAG, "theResDisY: " + this.theResDisY);
					this.smoothAnimator.setFloatValues(this.tLastDisY, this.theResDisY);
				} else if (this.index == 4) {
					// Nothing changes, so no transition starts.
					return;
				}
				// 开始过渡
				this.smoothAnimator.start();

			}
		}

	}

	


	/**   setX,setY ,屏幕分辨率是  1920*1080进行转换
     * */
    public void setDisXY(float disx,float disy ){
        // e.g. an offset of 960 on a 1280-wide screen becomes 640.
        this.theResDisX=disx/1920.0f*this.screenWidth;
        this.theResDisY=disy/1080.0f*this.screenHeight;

    }
	/**
	 * 获取屏幕的分辨率
	 * */
	public void getScreenSize() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		this.screenWidth = wm.getDefaultDisplay().getWidth();// 屏幕的宽度
		this.screenHeight = wm.getDefaultDisplay().getHeight();// 屏幕的高度
		Log.i(TAG, "屏幕分辨率 " + this.screenWidth + " " + this.screenHeight);

	}

	/**
	 * 计算图片适应屏幕的的初始放大倍数
	 * */
	public void setFirstScale(float width, float height) {
		// Only images larger than the screen are shrunk; e.g. 3840x1080 on 1920x1080 takes this
		// branch and gets 0.5, while 3840x2400 exceeds both and gets min(0.5, 0.45) = 0.45. Images
		// that fit in both directions keep the current fictSF.
		if ((width > this.screenWidth) && (height <= this.screenHeight)) {
			this.fictSF = ((this.screenWidth) * 1.0f / width);// 对宽度超出屏幕的图像进行等比缩小
		} else if ((height > this.screenHeight) && (width <= this.screenWidth)) {
			this.fictSF = ((this.screenHeight) * 1.0f / height);
		} else if ((width > this.screenWidth) && (height > this.screenHeight)) {
			this.fictSF = Math.min(((this.screenWidth) * 1.0f / width), ((this.screenHeight) * 1.0f / height));
		}
		Log.i(TAG, "适应屏幕的放大倍数" + this.fictSF);
	}

	/**
	 * 整个类状态对象的初始化,完成一些复位的工作
	 * */
	public void mReset() {
		// Clears zoom and pan so a newly displayed image starts from its fitted view.
		this.fictSF = 1.0f;
		this.tLastScaTimes = 1.0f;
		this.tLastDisX = 0.0f;
		this.tLastDisY = 0.0f;
		this.fsRectF.setEmpty();
		this.theTargetRectF.setEmpty();
		this.theMatrix.reset();

	}

	/**
	 * 利用当前bitmap的几大原始参数 得到初始屏幕尺寸的 指定参数的 rect
	 * */
	public RectF getFsRectF(RectF r) {
		// Overwrites the caller's rect with the fitted rect of the current bitmap, rebuilt from
		// fictSF and the centring offsets; a bitmap must already be set.
		r.setEmpty();
		r.set(0.0f, 0.0f, this.bitmap.getWidth(), this.bitmap.getHeight());

		Matrix matrix = new Matrix();
		matrix.postScale(this.fictSF, this.fictSF);
		matrix.postTranslate(this.moveX, this.moveY);
		matrix.mapRect(r);
		Log.i(TAG, "恢复出第一次显示适配屏幕的 rect宽: " + r.width() + "rect高: " + r.height() + "rect左: " + r.left + "rect右: " + r.right + "rect上: " + r.top
				+ "rect下: " + r.bottom);
		matrix.reset();

		return r;

	}

	/**
	 * 同上，用于取得初始进入图片对象时的矩阵；
	 * */
	public Matrix getFsMatrix(Matrix m) {
		// Resets the passed matrix in place and returns that same object, so theMatrix and
		// anMatrix are rebuilt without allocation.
		Matrix matrix = m;
		matrix.reset();
		matrix.postScale(this.fictSF, this.fictSF);
		matrix.postTranslate(this.moveX, this.moveY);

		return matrix;
	}

	/** 初始化一个valueAnimator, 基本固定用法 */
	public void initAnimator() {
		Log.i(TAG, "初始化动画");
		if (this.smoothAnimator == null) {
			this.smoothAnimator = new ValueAnimator();
		}
		// Each transition lasts 200 ms and slows toward its end.
		this.smoothAnimator.setDuration(200);
		this.smoothAnimator.setInterpolator(new DecelerateInterpolator());
		this.smoothAnimator.addUpdateListener(this);
	}

	/** 返回三个维度上变化最大的一个值的下标。。。这个逻辑只适用于这个地方 */
	public int calMax(float sFactor, float x, float y) {
		// The default 3 covers ties and the case where scale beats X but not Y; e.g. (0.5, 0, 0.8)
		// gives 3, (0.5, 0.2, 0.1) gives 1, and (0, 5, 5) gives 3 since X must be strictly larger.
		int i = 3;
		if (sFactor == 0 && x == 0 && y == 0) {
			i = 4;
		} else {
			if (Math.abs(sFactor) > Math.abs(x)) {
				if (Math.abs(sFactor) > Math.abs(y)) {
					i = 1;
				}
			} else {
				if (Math.abs(x) > Math.abs(y)) {
					i = 2;
				} else {
					i = 3;
				}
			}
		}
		return i;

	}

	public void checkAni() {
		// Dropping the old animator before initAnimator means the new one carries this view as its
		// only update listener.
		if (this.smoothAnimator != null) {
			if (this.smoothAnimator.isRunning()) {
				this.smoothAnimator.cancel();
			}
			this.smoothAnimator = null;
		}
		this.initAnimator();
	}

	public int getIndex() {
		return this.index;
	}

	/**
	 * Scale and offsets computed for the current animation frame.
	 */
	float value = 0;
	float valueX = 0;
	float valueY = 0;
	public Matrix myMatrix = new Matrix();
	/**
	 * Separate scratch matrix for checkBounds, so computing a target never alters the matrix on
	 * screen.
	 */
	public Matrix anMatrix = new Matrix();

	private float newScale=0;
	
	/**
	 * 由变化最大的维度驱动动画，另外两个维度按相同的进度比例插值计算
	 * */
	public synchronized void onAnimationUpdate(ValueAnimator animation) {

		// The driving value comes from the animator; the other two move by the same fraction of
		// their remaining distance, so all three reach their targets together.
		int i = this.getIndex();
		Log.i(TAG, "getindex: " + i);
		if (i == 1) {
			this.value = (Float) (animation.getAnimatedValue());
			// Guards the division when the driving value has no distance left.
			if(this.theResScTimes -this.tLastScaTimes ==0){
				return;
			}
			// E.g. scale 1 to 2 with X 0 to 100: a frame at 1.5 is fraction 0.5, so X is 50; the
			// next frame at 2 gives (2-1.5)/(2-1.5) = 1 and X reaches 100.
			this.valueX = (this.value - this.tLastScaTimes) / (this.theResScTimes - this.tLastScaTimes) * (this.theResDisX - this.tLastDisX) + this.tLastDisX;
			this.valueY = (this.value - this.tLastScaTimes) / (this.theResScTimes - this.tLastScaTimes) * (this.theResDisY - this.tLastDisY) + this.tLastDisY;

		} else if (i == 2) {
			Log.i(TAG, "animationValue: " + animation.getAnimatedValue());
			if (this.theResDisX - this.tLastDisX == 0) {
				return;
			}
			this.valueX = (Float) (animation.getAnimatedValue());
			this.value = (this.valueX - this.tLastDisX) / (this.theResDisX - this.tLastDisX) * (this.theResScTimes - this.tLastScaTimes) + this.tLastScaTimes;

			this.valueY = (this.valueX - this.tLastDisX) / (this.theResDisX - this.tLastDisX) * (this.theResDisY - this.tLastDisY) + this.tLastDisY;
		} else if (i == 3) {
			Log.i(TAG, "animationValue: " + animation.getAnimatedValue());
			if (this.theResDisY - this.tLastDisY == 0) {
				return;
			}
			this.valueY = (Float) (animation.getAnimatedValue());
			this.value = (this.valueY - this.tLastDisY) / (this.theResDisY - this.tLastDisY) * (this.theResScTimes - this.tLastScaTimes) + this.tLastScaTimes;
			this.valueX = (this.valueY - this.tLastDisY) / (this.theResDisY - this.tLastDisY) * (this.theResDisX - this.tLastDisX) + this.tLastDisX;

		}
		// Each frame is rebuilt from the fitted state rather than composed onto the previous
		// frame, so scale and offsets act as absolute values.
		this.theMatrix=this.getFsMatrix(theMatrix);//复位到第一次适应屏幕的状态矩阵
		this.theMatrix.postScale(this.value, this.value, (this.fsRectF.left+this.fsRectF.right)/2, (this.fsRectF.top+this.fsRectF.bottom)/2);
		this.theMatrix.postTranslate(this.valueX, this.valueY);
		
		this.setImageMatrix(this.theMatrix);
		//计算完成、为下一次过渡做准备
		this.tLastScaTimes = this.value;
		this.tLastDisX = this.valueX;
		this.tLastDisY = this.valueY;

	}

	/**
	 * 保证目标rect不能超越屏幕、严格取决于传进来的放大倍数
	 * 
	 * theResDisX - targetLeft 表示要回退的数据
	 * */
	public void checkBounds(float s, float x, float y) {
		Log.i(TAG, "传进来的缩放数据 放大倍数: " + s + "offsetX: " + x + "offsetY: " + y);
		this.theTargetRectF.setEmpty();
		// Applies the same steps onAnimationUpdate uses, so the rect matches what would be drawn
		// at scale s and offset (x, y).
		this.theTargetRectF.set(0.0f, 0.0f, this.bitmap.getWidth(), this.bitmap.getHeight());
		this.anMatrix = this.getFsMatrix(this.anMatrix);// 第一次适配屏幕的状态的矩阵
		this.anMatrix.postScale(s, s, (this.fsRectF.left+this.fsRectF.right)/2, (this.fsRectF.top+this.fsRectF.bottom)/2);
		this.anMatrix.postTranslate(x, y);
		this.anMatrix.mapRect(this.theTargetRectF);// 缩放后的 rect
		Log.i(TAG, "放大的目标图片   rect宽: " + this.theTargetRectF.width() + "rect高: " + this.theTargetRectF.height() + "rect左: " + this.theTargetRectF.left + "rect右: "
				+ this.theTargetRectF.right + "rect上: " + this.theTargetRectF.top + "rect下: " + this.theTargetRectF.bottom);
		Log.i(TAG, "目标Matrix: " + this.anMatrix.toString());
		// 开始对缩放倍数确认后的目标坐标进行校正，保证不会超出屏幕边缘
		if (this.theTargetRectF.width() > this.screenWidth) {
			if (this.theTargetRectF.left > 0) {// 左边界大于0时，回退到0的位置上
				this.theResDisX -= this.theTargetRectF.left;
			}
			if (this.theTargetRectF.right < this.screenWidth) {// 右边界的处理同左边界
				this.theResDisX += (this.screenWidth - this.theTargetRectF.right);
			}

		} else {
			// 只要宽 小于 等于 就不可能 平移
			this.theResDisX = 0;

		}
		// Same rule vertically; an image no taller than the screen gets offset 0 and stays at its
		// fitted vertical position.
		if (this.theTargetRectF.height() > this.screenHeight) {
			if (this.theTargetRectF.top > 0) {
				this.theResDisY -= this.theTargetRectF.top;
			}
			if (this.theTargetRectF.bottom < this.screenHeight) {
				this.theResDisY += (this.screenHeight - this.theTargetRectF.bottom);
			}

		} else {
			this.theResDisY = 0;
		}
		Log.i(TAG, "校正后的缩放数据   放大倍数: " + s + "theResDisX: " + this.theResDisX + "theResDisY: " + this.theResDisY);
		// 校正完毕，此时的theResDisX，theResDisY，s是最终的缩放平移参数

	}

	/**
	 * 用新图片替换当前的图像
	 * */
	public synchronized void updateImage(Bitmap mbitmap) {

		// A null bitmap leaves the current image and matrix unchanged.
		if (mbitmap == null) {
			Log.i(TAG, "mbitmap is null so return directly");
			return;
		}

		Log.i(TAG, "start to updateImage");

		// This method and onAnimationUpdate both synchronize on the view, so a swap never
		// interleaves with a frame's matrix update.
		this.bitmap = mbitmap;
		Log.i(TAG, "原始图片   宽: " + mbitmap.getWidth() + "高: " + mbitmap.getHeight());
		// 计算出处理后的 第一次显示状态下的放大倍数,用首次适配后的宽度除以新图片宽度
		this.fictSF =  this.fsRectF.width()/mbitmap.getWidth(); 
		Log.i(TAG, "新的缩放比例 " + this.fictSF);

		// Rebuilds the fitted matrix with the earlier centring offsets, then reapplies the last
		// zoom and pan so the view keeps its position.
		this.theMatrix.reset();
		this.theMatrix.postScale(this.fictSF, this.fictSF);
		this.theMatrix.postTranslate(this.moveX, this.moveY);
		// 复位效果，回归到第一次显示的状态
		
		this.theMatrix.postScale(this.tLastScaTimes, this.tLastScaTimes, (this.fsRectF.left+this.fsRectF.right)/2, (this.fsRectF.top+this.fsRectF.bottom)/2);
		this.theMatrix.postTranslate(this.tLastDisX, this.tLastDisY);
		// 再按上次完成后的缩放平移参数变换
		this.setImageMatrix(this.theMatrix);
		this.setImageBitmap(mbitmap);

	}

}
