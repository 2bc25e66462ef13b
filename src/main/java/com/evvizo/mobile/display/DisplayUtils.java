package com.evvizo.mobile.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.mobile.EvvizoApplication;
import com.evvizo.mobile.subview.NotificationView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DisplayUtils {

   private static final String LOGTAG = DisplayUtils.class.getSimpleName();
   
   /**
    * Convert passed in Dp value into pixels 
    * 
    * @param dp
    * @return
    */
   public static int convertDpToPixel( float dp ) {
      DisplayMetrics metrics = EvvizoApplication.getContext().getResources().getDisplayMetrics();
      // 160 dpi is the baseline density where one dp equals one pixel. For example, 10 dp at 480
      // dpi gives 10 * 3 = 30 px.
      float pixels = dp * ( metrics.densityDpi / 160f );
      // Adding 0.5 before the cast rounds non-negative values to the nearest pixel, so 2.6 becomes
      // 3, not 2.
      return (int) ( pixels + 0.5f );
   }
   
   public static float convertSpToPx(float sp){
		DisplayMetrics metrics = EvvizoApplication.getContext().getResources().getDisplayMetrics();
		// scaledDensity includes the user's font-size setting, so sp values follow it and dp
		// values do not.
		return sp*metrics.scaledDensity;
	}
	
	/**
	 * Convert image to greyscale, the conversion will take place using partial regions, ex.: 
	 * will create a final image based on 2 sub images, 1 for the upper half, 1 for the lower half
	 * 
	 * @param sourceBitmap
	 * @param imageCount
	 * @return
	 */
	public static Bitmap convertToGreyscale( BitmapRegionDecoder sourceBitmap, int imageCount) {
		
		int height = sourceBitmap.getHeight();//original height
		int width = sourceBitmap.getWidth();//original width
		// Integer division: when height is not a multiple of imageCount, the bottom height %
		// imageCount rows are never drawn. For example, height 1001 with 2 strips gives strips of
		// 500 rows, and the last row stays unfilled.
		int imageHeight = height / imageCount;
		
		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// Zero saturation makes the filter keep only luminance, so drawing through this paint
		// produces grey.
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		
		for (int i = 0; i < imageCount; i++) {
			
			Rect bitmapRect = new Rect( 0, i * imageHeight, width, (i + 1) * imageHeight);
			BitmapFactory.Options options = new BitmapFactory.Options();
			c.drawBitmap( sourceBitmap.decodeRegion( bitmapRect, options), 0, i * imageHeight, paint);
		}

		//resize image to a fixed width in pixels
		final int maxWidth = 640;
		
		try{
		    if (maxWidth != width) {
		        CrashlyticsHelper.log(Log.DEBUG, LOGTAG,"Scaled bitmap created width: " + width + ", newWidti: " + maxWidth);
		        // Keeps the aspect ratio, and height * maxWidth is multiplied before dividing. For
		        // example, 1280x2000 becomes 640x1000.
		        bmpGrayscale = Bitmap.createScaledBitmap(bmpGrayscale, maxWidth, height * maxWidth/ width, false /* filter */);
		    }
		} catch (OutOfMemoryError e){
                    //We can continue if we had to use the un-resized image
		    CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Exception when trying to scale a bitmap, sending the original bitmap");
		}
		
		return bmpGrayscale;
	}
	
	/**
	 * Partial images approach will be used, the final laplacian is the minimum of the
	 * averaged laplacians of each of the sub images
	 * 
	 * @param bitmap
	 * @param bitmaps
	 * @return
	 */
	public static float calculateLaplacianMetric(BitmapRegionDecoder bitmap, int bitmaps) {
		
		int height = bitmap.getHeight();//original height
		int width = bitmap.getWidth();//original width
		float score = 0;
		
		// Each dimension needs at least 3 pixels to split into a 3x3 grid, and bitmaps must be
		// positive to divide by. Otherwise the score is 0.
		if (height >= 3 && width >= 3 && bitmaps > 0) {
			
			int imageHeight =  height / bitmaps;
			int imageWidth = width / 3;
			int subImageHeight = (imageHeight) / 3;
			int subImageSkipSize = 0;
			int imageLaplacians[] = new int[bitmaps];
			int minImageLaplacian = Integer.MAX_VALUE;
			
			if( 4096 < height ) {

				//for very tall images, skip a strip at the top and bottom of each region
				subImageSkipSize = (height - 4096) / (bitmaps * 2 * 3);
			}

			// Each strip is decoded separately and split into a 3x3 grid. Its score is the integer
			// mean of the nine cell maxima, and the result is the lowest strip score, so one
			// blurred strip lowers the whole image.
			for (int subImage = 0; subImage < bitmaps; subImage++) {
				
				int laplacianSum = 0;
				Rect bitmapRect = new Rect( 0, subImage * imageHeight, width, (subImage + 1) * imageHeight);
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap subImageBitmap = bitmap.decodeRegion( bitmapRect, options);

				for(int i=0;i<3;i++) {

					for(int j=0;j<3;j++) {

						// i picks the column band and j the row band within the strip.
						laplacianSum += calculateLaplacian(subImageBitmap, i * imageWidth, j * subImageHeight + subImageSkipSize, (i + 1) * imageWidth, (j + 1) * subImageHeight - subImageSkipSize);
					}
				}
				CrashlyticsHelper.log(Log.DEBUG, LOGTAG,"Image laplacian: " + laplacianSum / 9 + ".");
				imageLaplacians[ subImage ] = (laplacianSum / 9);
				minImageLaplacian = Math.min(minImageLaplacian, imageLaplacians[ subImage ]);
			}
			CrashlyticsHelper.log(Log.DEBUG, LOGTAG,"Minimum merged images laplacian: " + minImageLaplacian + ".");
			score = minImageLaplacian;
		} else {
			CrashlyticsHelper.log(Log.ERROR, LOGTAG,"A laplacian could not be calculated. Wrong image dimensions");
			score = 0;
		}
		
		return score;
	}
	
	
	/**
	 * Largest absolute laplacian of the grayscaled pixels within one region of the bitmap
	 * 
	 * @param subImageBitmap
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @return
	 */
	private static int calculateLaplacian(Bitmap subImageBitmap, int left, int top, int right, int bottom) {

		// Uses a rolling three-row buffer of grey values, so each pixel row is converted once. If
		// no inner pixel is scored, the result stays Integer.MIN_VALUE.
		int imageWidthFrom = right - left;
		int imageHeightFrom = bottom - top;
		int score = Integer.MIN_VALUE;
		int[] graySelection = new int[imageWidthFrom * 3];
		int fromRow = 0;
		int currentRow = 1;
		int toRow = 2;
		int[] pixelsSelection = new int[imageWidthFrom * imageHeightFrom];
		// The stride equals the region width, so row r of the region starts at index r *
		// imageWidthFrom.
		subImageBitmap.getPixels(pixelsSelection, 0, imageWidthFrom, left, top, imageWidthFrom, imageHeightFrom);

		// load the first two rows
		for (int i = 0; i < imageWidthFrom; i++) {

			graySelection[i] = getGrayscaled(pixelsSelection[i]);
			graySelection[i + imageWidthFrom] = getGrayscaled(pixelsSelection[i + imageWidthFrom]);
		}

		for (int j = 1; j < imageHeightFrom - 1; j++) {

			// load the last row
			for (int i = 0; i < imageWidthFrom; i++) {

				graySelection[(i + toRow * imageWidthFrom)] = getGrayscaled(pixelsSelection[i + (j + 1) * imageWidthFrom]);
			}

			for (int i = 1; i < imageWidthFrom - 1; i++) {

				// The 4-neighbour Laplacian is up + down + left + right - 4 * centre, computed in
				// long before abs. With grey values of 0 to 765, the result is at most 3060.
				int fxx = (int) Math.abs(-4L * graySelection[i + currentRow * imageWidthFrom] + graySelection[i + fromRow  * imageWidthFrom] + graySelection[i + toRow * imageWidthFrom]
								+ graySelection[i - 1 + currentRow * imageWidthFrom] + graySelection[i + 1 + currentRow * imageWidthFrom]);

				if (fxx > score) {
					score = fxx;
				}
			}

			// The row roles rotate, so the old top row becomes the slot that the next bottom row
			// overwrites.
			fromRow = (fromRow + 1) % 3;
			currentRow = (currentRow + 1) % 3;
			toRow = (toRow + 1) % 3;
		}
		return score;
	}
	
	
	private static int getGrayscaled( int rgbPixel ) {
		// Unweighted sum of red, green and blue, ranging 0 to 765; alpha is ignored.
		return ((((rgbPixel) & 0xFF0000) >> 16) + (((rgbPixel) & 0x00FF00) >> 8) + (rgbPixel & 0x0000FF));
	}
	
	/**
	 * Writes the merged image to a file
	 * 
	 * @param ctx
	 * @param notifView
	 * @param bmp
	 * @param sFileName
	 */
	public static File saveImageToFile(Context ctx, NotificationView notifView, Bitmap bmp, String sFileName){
	
	    // The app's external files directory is used when storage is mounted; otherwise a private
	    // "images" directory is used.
	    Boolean bIsSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	    
	    File afile = null;
	    try{
	        if(bIsSDPresent)
	        {
	             CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Attempting to save Image to " + ctx.getExternalFilesDir(null) + sFileName);
	             afile =  new File( ctx.getExternalFilesDir(null), sFileName );
	        }
	        else
	        {
	             String storePath = ctx.getDir("images", Context.MODE_PRIVATE).getPath()+ "/" + sFileName;
	             CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Attempting to save Image to " + storePath );
	             afile = new File(storePath);
	        }
            FileOutputStream stream = new FileOutputStream(afile);
            try {
                CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "final image size: " + bmp.getWidth() + "x" + bmp.getHeight());
                // JPEG at quality 75. The File is returned whichever branch below runs.
                bmp.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            } finally {
                stream.close();
            }
	    }
	    catch(FileNotFoundException fnfe){
                CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Image was not found: " + afile.toString(), fnfe);
            }
            catch(IOException ioe){
                CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Output stream could not be closed.", ioe);
            }
            catch(OutOfMemoryError oome){
                CrashlyticsHelper.log(Log.WARN, LOGTAG, "We have run out of memory while scanning a receipt.", oome);
                // After an out-of-memory error, the notification shows an error and finishes once
                // it is done.
                notifView.setFinishOnFinished(true);
                notifView.showError(
                        EvvizoApplication.getStringy(2131230943),
                        EvvizoApplication.getStringy(2131230954));
            }
		return afile;
	}
}
