/*
 * Keeps a sprite's transform, colour and texture id, and draws its GLDrawable through a GLProgram.
 * Every setter that affects placement clears mMatrixReady, and getModelViewMatrix rebuilds the
 * matrix only at that point, so changes take effect at the next draw. draw multiplies the
 * projection by that matrix and passes it to program.draw along with the colour, the drawable's
 * buffers and strides, and the texture. Touch zoom works in layers: setTouchScale(scale) sets the
 * pan limits, the trans methods step within those limits, and setTranslateXY clamps to them.
 * setTouchScale(x, y, width, height) switches between a zoomed view anchored at the touched region
 * and the normal view.
 */
package android.uudom.media;

import android.goscam.dbg.dbg;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.Arrays;

public class GLSprite {
	
	public static enum SCALE_STYLE{
		DEFAULT,
		CENTER,//width & height center
		LEFT_TOP,
		LEFT_BOTTOM,
		RIGHT_TOP,
		RIGHT_BOTTOM
	}
	
	private GLDrawable mDrawable;
	private float[] mColor;
	private int mTextureId;
	private float mPosX;
	private float mPosY;
	private float mScaleX;
	private float mScaleY;
	private float mAngle;
	/**
	 * Shared scratch space for recomputeMatrix and draw. They never overlap, because draw's
	 * argument getModelViewMatrix() finishes before multiplyMM writes into this array.
	 */
	private float[] mScratchMatrix = new float[16];
	/**
	 * DEFAULT means the four-argument setTouchScale has not zoomed in; any other value means it
	 * has.
	 */
	public SCALE_STYLE mScaleStyle = SCALE_STYLE.DEFAULT;

	private volatile float mTransX = 0f;
	private volatile float mTransY = 0f;
	private volatile float mTransZ = 0f;
	/**
	 * Pan limits shared by both axes, plus the step used by transLeft, transRight, transUp and
	 * transDown. The limits are zero until setTouchScale(float) receives a scale above 1.
	 */
	private float mMinTrans=0f,mMaxTrans=0f,mTransStep=0f;

	/**
	 * The constructor sets flip to true, so a new sprite's model X axis starts out reversed.
	 */
	boolean mViewPortFlip;
	boolean mViewPortMirror;
	private float[] mModelViewMatrix;
	private boolean mMatrixReady;
	/**
	 * Identity except for its last column, which recomputeMatrix fills with the current pan before
	 * applying it.
	 */
	private float[] mTranslationMatrix;
	

	public GLSprite(GLDrawable drawable) {
		mDrawable = drawable;
		mColor = new float[4];
		mColor[3] = 1f;
		mTextureId = -1;
		mViewPortFlip = true;
		mViewPortMirror = false;
		mModelViewMatrix = new float[16];
		mMatrixReady = false;
		mTranslationMatrix = new float[16];
		Arrays.fill(mTranslationMatrix, 0f);
		mTranslationMatrix[0 + 0 * 4] = 1f;
		mTranslationMatrix[1 + 1 * 4] = 1f;
		mTranslationMatrix[2 + 2 * 4] = 1f;
		mTranslationMatrix[3 + 3 * 4] = 1f;
	}

	/**
	 * Builds translate × rotate(Z) × flip × mirror × scale, so a vertex is scaled first and moved
	 * last. A 180° turn about Y negates X, and a 180° turn about X negates Y. The pan matrix is
	 * then multiplied on the left, so panning shifts the already placed sprite instead of being
	 * scaled or rotated with it.
	 */
	private void recomputeMatrix() {
		float[] modelView = mModelViewMatrix;

		Matrix.setIdentityM(modelView, 0);
		Matrix.translateM(modelView, 0, mPosX, mPosY, 0.0f);
		
		if (mAngle != 0.0f) {
			Matrix.rotateM(modelView, 0, mAngle, 0.0f, 0.0f, 1.0f);
		}
		
		if (mViewPortFlip) {
			Matrix.rotateM(modelView, 0, 180.0f, 0.0f, 1.0f, 0.0f);
		}
		
		if (mViewPortMirror) {
			Matrix.rotateM(modelView, 0, 180.0f, 1.0f, 0.0f, 0.0f);
		}
		
		Matrix.scaleM(modelView, 0, mScaleX, mScaleY, 1.0f);

		// Column-major layout puts translation at indices 12, 13 and 14, which is the fourth
		// column.
		mTranslationMatrix[0 + 3 * 4] = mTransX;
		mTranslationMatrix[1 + 3 * 4] = mTransY;
		mTranslationMatrix[2 + 3 * 4] = mTransZ;
		Matrix.multiplyMM(mScratchMatrix, 0, mTranslationMatrix, 0, modelView, 0);
		System.arraycopy(mScratchMatrix, 0, modelView, 0, 16);
		
		mMatrixReady = true;
	}
	
	public float getScaleX() {
		return mScaleX;
	}

	public float getScaleY() {
		return mScaleY;
	}

	public void setScale(float scaleX, float scaleY) {
		mScaleX = scaleX;
		mScaleY = scaleY;
		mMatrixReady = false;
	}

	public float getRotation() {
		return mAngle;
	}

	/**
	 * Brings the angle into the open range (-360, 360) and keeps its sign: 725 becomes 5, -400
	 * becomes -40, and exactly ±360 becomes 0.
	 */
	public void setRotation(float angle) {
		while (angle >= 360f)
			angle -= 360f;

		while (angle <= -360f)
			angle += 360f;

		mAngle = angle;
		mMatrixReady = false;
	}

	public boolean isViewPortMirror() {
		return mViewPortMirror;
	}

	public boolean isViewPortFlip() {
		return mViewPortFlip;
	}

	public void setViewPortMirror(boolean useMirror) {
		mViewPortMirror = useMirror;
		mMatrixReady = false;
	}

	public void setViewPortFlip(boolean useFlip) {
		mViewPortFlip = useFlip;
		mMatrixReady = false;
	}

	public void toggleViewPortMirror() {
		setViewPortMirror(!mViewPortMirror);
	}

	public void toggleViewPortFlip() {
		setViewPortFlip(!mViewPortFlip);
	}
	
	/**
	 * Pan range is half the excess scale. For example, scale 3 gives a range of [-1, 1] with a
	 * step of 0.25. At scale 1 or less the range is zero, so panning is disabled. The current pan
	 * is brought within the new range (back to the middle at scale 1). This also clears mMatrixReady.
	 */
	public void setTouchScale(float scale){
		mScaleX=scale;
		mScaleY=scale;
		mMatrixReady = false;
		
		if(mScaleX<=1)
		{
			mMaxTrans=mMinTrans=0;
		} 
		else 
		{
			mMaxTrans=(mScaleX-1)/2;
			mMinTrans=0-mMaxTrans;
			
			mTransStep=mMaxTrans/4.0f;
		}
		setTranslateXY(mTransX, mTransY);
	}
	/**
	 * Toggles zoom. In DEFAULT style it scales to twice width and height, anchors at a region
	 * picked from a 4×4 grid and returns true. Otherwise it resets to width × height at the centre
	 * and returns false.
	 */
	public boolean setTouchScale(float x,float y,float width,float height){
		
		boolean ok=false;
				
		// With width 400 and height 300 the cells are 100 by 75. A touch at (50, 40) gives
		// LEFT_TOP at (400, 0), while (250, 40) matches no corner and falls to the half test,
		// which gives RIGHT_TOP at (0, 0).
		float xCol =width/4f, yCol=height/4f;
		
		mScaleX=width*2; mScaleY=height*2;
		mPosX=width/2f;mPosY=height/2f;
		
		if(mScaleStyle!=SCALE_STYLE.DEFAULT)
		{
			mScaleX=width; mScaleY=height;
			mScaleStyle=SCALE_STYLE.DEFAULT;
			mMatrixReady = false;
		}
		else
		{
			
			if(x>=xCol&&x<=xCol*3&&y>=yCol&&y<=yCol*3) // middle cells of a 4x4 grid
			{
				mPosX=width/2f;mPosY=height/2f;
				mScaleStyle=SCALE_STYLE.CENTER;
			}
			else if(x<xCol&&y<yCol)
			{
				mPosX=width;mPosY=0;
				mScaleStyle=SCALE_STYLE.LEFT_TOP;
			}
			else if(x<xCol&&y>yCol*3)
			{
				mPosX=width;mPosY=height;
				mScaleStyle=SCALE_STYLE.LEFT_BOTTOM;
			}
			else if(x>xCol*3&&y<yCol)
			{
				mPosX=0;mPosY=0;
				mScaleStyle=SCALE_STYLE.RIGHT_TOP;
			}
			else if(x>xCol*3&&y>yCol*3)
			{
				mPosX=0;mPosY=height;
				mScaleStyle=SCALE_STYLE.RIGHT_BOTTOM;
			}
			else
			{
				// Only edge cells that are not corners reach here, and each picks the corner on
				// its own half. When x equals exactly width/2, neither branch matches, so the
				// centre position and DEFAULT style stay, and true is still returned.
				if(x>xCol*2)
				{
					if(y>yCol*2)
					{
						mPosX=0;mPosY=height;
						mScaleStyle=SCALE_STYLE.RIGHT_BOTTOM;
					}
					else
					{
						mPosX=0;mPosY=0;
						mScaleStyle=SCALE_STYLE.RIGHT_TOP;
					}
				}
				else if(x<xCol*2)
				{
					if(y>yCol*2)
					{
						mPosX=width;mPosY=height;
						mScaleStyle=SCALE_STYLE.LEFT_BOTTOM;
					}
					else
					{
						mPosX=width;mPosY=0;
						mScaleStyle=SCALE_STYLE.LEFT_TOP;
					}
				}
			}
			
			mMatrixReady = false;
			ok=true;
		}
		
		return ok;
	}
	
	public void postTranslate(float dx,float dy){
		setTranslateXY(mTransX + dx, mTransY + dy);
	}
	
	/**
	 * Moves X by +mTransStep only if the result stays within mMaxTrans. It returns false when
	 * panning is off (mMaxTrans is 0) or when the step would overshoot. At scale 3 (step 0.25, max
	 * 1), four calls from 0 succeed and the fifth returns false.
	 */
	public boolean transLeft(){
		boolean ok=false;
		if(mMaxTrans!=0){
			if(mTransX+mTransStep>mMaxTrans){
			}
			else{
				postTranslate(mTransStep, 0);
				ok=true;
			}
		}
		
		return ok;
	}
	
	/**
	 * Same check as transLeft but in the other direction: moves X by -mTransStep, stopping at
	 * mMinTrans.
	 */
	public boolean transRight(){
		boolean ok=false;
		
		if(mMaxTrans!=0){
			if(mTransX-mTransStep<mMinTrans){
			}
			else{
				postTranslate(-mTransStep, 0);
				ok=true;
			}
		}
		
		return ok;
	}
	
	/**
	 * Moves Y by -mTransStep, stopping at mMinTrans; transDown below moves by +mTransStep,
	 * stopping at mMaxTrans.
	 */
	public boolean transUp(){
		boolean ok=false;
		if(mMaxTrans!=0){
			if(mTransY-mTransStep<mMinTrans){
			}else{
				postTranslate(0, -mTransStep);
				ok=true;
			}
		}
		
		return ok;
	}
	
	public boolean transDown(){
		boolean ok=false;
		
		if(mMaxTrans!=0){
			if(mTransY+mTransStep>mMaxTrans){
			}else{
				postTranslate(0, mTransStep);
				ok=true;
			}
		}
		
		return ok;
	}
	
	/**
	 * Clamps both axes to the same range and always returns true. It clears mMatrixReady,
	 * so the new translation applies at the next recompute.
	 */
	public boolean setTranslateXY(float transX,float transY){
		boolean ok=false;
		
		if(transX>mMaxTrans){
			transX=mMaxTrans;
		}
		else if(transX<mMinTrans)
		{
			transX=mMinTrans;
		}
		
		if(transY>mMaxTrans){
			transY=mMaxTrans;
		}
		else if(transY<mMinTrans)
		{
			transY=mMinTrans;
		}
		dbg.i("render-setTranslateXY: x: "+mTransX+"=>"+transX
				+", y: "+mTransY+"=>"+transY);
		mTransX=transX;mTransY=transY;
		mMatrixReady = false;
		ok=true;
		
		return ok;
	}
	
	public float getTransX(){
		return mTransX;
	}
	
	public float getTransY(){
		return mTransY;
	}
	
	public float getPositionX() {
		return mPosX;
	}

	public float getPositionY() {
		return mPosY;
	}

	public void setPosition(float posX, float posY) {
		mPosX = posX;
		mPosY = posY;
		mMatrixReady = false;
	}

	/**
	 * Returns the internal array, not a copy, so writes by a caller change the sprite's matrix
	 * until the next rebuild.
	 */
	public float[] getModelViewMatrix() {
		if (!mMatrixReady) {
			recomputeMatrix();
		}

		return mModelViewMatrix;
	}

	/**
	 * The shifts sign-extend for negative ints, and masking with 0xff still isolates each byte:
	 * 0x80FF0000 gives alpha 128/255 ≈ 0.502, red 1, green 0 and blue 0.
	 */
	public void setColor(int argb_int) {
		float alpha = ((argb_int >> 24) & 0xff) / 255f;
		float red = ((argb_int >> 16) & 0xff) / 255f;
		float green = ((argb_int >> 8) & 0xff) / 255f;
		float blue = (argb_int & 0xff) / 255f;
		setColor(red, green, blue, alpha);
	}
	
	public void setColor(float r, float g, float b) {
		setColor(r, g, b, 1.0f);
	}

	public void setColor(float r, float g, float b, float a) {
		mColor[0] = r;
		mColor[1] = g;
		mColor[2] = b;
		mColor[3] = a;
	}

	public void setTexture(int textureId) {
		mTextureId = textureId;
	}

	public float[] getColor() {
		return mColor;
	}

	/** draw sprite. */
	public void draw(GLProgram program, float[] projectionMatrix) {
		// Compose the model view and projection matrices into a single matrix
		// that can be used to transform the shape. Note that those
		// operations are not commutative.
		Matrix.multiplyMM(mScratchMatrix, 0, projectionMatrix, 0, getModelViewMatrix(), 0);
		
		// The texture matrix is always the identity here, and a texture id of -1 is passed on
		// unchanged when no texture was set.
		program.draw(mScratchMatrix, mColor, mDrawable.getVertexArray(), mDrawable.getFirstVertex(), mDrawable.getVertexCount(),
				mDrawable.getCoordsPerVertex(), mDrawable.getVertexStride(), GlUtil.IDENTITY_MATRIX, mDrawable.getTexCoordArray(),
				mTextureId, mDrawable.getTexCoordStride());
	}

	public String toString() {
		return "[GLSprite pos=" + mPosX + "," + mPosY + " scale="
				+ mScaleX + "," + mScaleY + " angle=" + mAngle
				+ " color={" + mColor[0] + "," + mColor[1] + "," + mColor[2]
				+ "} drawable=" + mDrawable + "]";
	}

	/**
	 * Releases storage associated with the stored texture.
	 */
	public void release() {
		// -1 is the constructor's marker for no texture.
		if (mTextureId != -1) {
			GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
		}
	}
}
