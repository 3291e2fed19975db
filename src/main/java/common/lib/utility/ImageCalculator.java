/*
 * Computes the size and position at which an image of given pixel dimensions is drawn into a
 * target area, for centre-crop or fit-centre scaling. The constructor checks the sizes, picks the
 * calculation from the scale type and fills the four result fields once. The getters then only
 * read those results, and toString reports inputs and results together.
 */
package common.lib.utility;

import android.widget.ImageView;

public class ImageCalculator
{
	private ImageView.ScaleType mScaleType;
	private int mImgWidth;
	private int mImgHeight;
	private int mTargetWidth;
	private int mTargetHeight;
	
	/**
	 * For fit-centre these offsets place the resized image inside the target; for centre-crop they
	 * say how far into the resized image the visible target window begins.
	 */
	private int mImgStartX;
	private int mImgStartY;
	private int mResizedImageWidth;
	private int mResizedImageHeight;
	
	public ImageCalculator(ImageView.ScaleType scaleType, int imageWidth, int imageHeight, int targetWidth, int targetHeight) throws Exception
	{
		mScaleType = scaleType;
		mImgWidth = imageWidth;
		mImgHeight = imageHeight;
		mTargetWidth = targetWidth;
		mTargetHeight = targetHeight;
		
		// Zero sizes would make the ratio divisions meaningless, so they are rejected before any
		// calculation runs.
		if(mImgWidth <= 0 || mImgHeight <= 0 || mTargetWidth <= 0 || mTargetHeight <= 0)
			throw new Exception("ImageCalculator constructor parameter is invalid");
		
		switch(mScaleType)
		{
		case CENTER_CROP:
			calculateCenterCrop(); break;
		case FIT_CENTER:
			calculateFitCenter(); break;
		default:
			throw new Exception("not support without CENTER_CROP, FIT_CENTER yet.");
		}
	}
	
	private void calculateFitCenter()
	{
		float imageRatio = (float)mImgWidth / mImgHeight;
		int targetWidth = mTargetWidth;
		int targetHeight = mTargetHeight;
		
		// Image wider than target: 200x100 into 100x100 gives ratio 2 against 1, so the result is
		// 100x50 with startY 25.
		if(((float)targetWidth / targetHeight) < imageRatio)
		{
			mResizedImageWidth = targetWidth;
			mResizedImageHeight = Math.round((float)targetWidth / imageRatio);
			
			mImgStartX = 0;
			// Integer division drops an odd spare pixel, so a spare of 5 gives an offset of 2.
			mImgStartY = (mTargetHeight - mResizedImageHeight) / 2;
		}
		else
		{
			mResizedImageWidth = Math.round(targetHeight * imageRatio);
			mResizedImageHeight = targetHeight;
			
			mImgStartX = (mTargetWidth - mResizedImageWidth) / 2;
			mImgStartY = 0;
		}
	}
	
	private void calculateCenterCrop() 
	{
		float imageRatio = (float)mImgWidth / mImgHeight;
		int targetWidth = mTargetWidth;
		int targetHeight = mTargetHeight;

		// Same 200x100 into 100x100 is resized to 200x100, so startX is (200 - 100) / 2 = 50.
		if(((float)targetWidth / targetHeight) < imageRatio)
		{
			mResizedImageWidth = Math.round(targetHeight * imageRatio);
			mResizedImageHeight = targetHeight;
			
			mImgStartX = (mResizedImageWidth - mTargetWidth) / 2;
			mImgStartY = 0;
		}
		else
		{
			mResizedImageWidth = targetWidth;
			mResizedImageHeight = Math.round((float)targetWidth / imageRatio);
			
			mImgStartX = 0;
			mImgStartY = (mResizedImageHeight - mTargetHeight) / 2;
		}
	}
	
	public int getImgStartX()
	{
		return mImgStartX;
	}
	
	public int getImgStartY()
	{
		return mImgStartY;
	}
	
	public int getResizedImageWidth()
	{
		return mResizedImageWidth;
	}
	
	public int getResizedImageHeight()
	{
		return mResizedImageHeight;
	}
	
	public String toString()
	{
		String strImgInfo = "\n imageWidth = " + mImgWidth + ", imageHeight = " + mImgHeight +
			", ratio = " + ((float)mImgWidth / mImgHeight);
		String strTargetInfo = "\n targetWidth = " + mTargetWidth + ", targetHeight = " + mTargetHeight +
			", ratio = " + ((float)mTargetWidth / mTargetHeight);
		String strResultInfo = "\n resizedImgWith = " + mResizedImageWidth + ", resizedImgHeight = " + mResizedImageHeight;
		String strPointInfo = "\n startX = " + mImgStartX + ", startY = " + mImgStartY;
		
		return "** ImageCalculator value **\n" + strImgInfo + strTargetInfo + strResultInfo + strPointInfo;
	}
}
