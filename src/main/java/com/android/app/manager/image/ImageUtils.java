/*
 * Static bitmap helpers for scaling a bitmap to the screen width or to an exact size, and for
 * sizing an image view and its overlay by rules built on a 128-pixel box and the screen width.
 * They also download an image to a file, decode files with a sample size chosen from a pixel
 * budget, and save bitmaps as JPEG with a quality chosen from their byte size. loadBitmapFromWeb
 * chains copyStream and decodeFile(File). Both decodeFile forms call computeSampleSize, which
 * rounds the result of computeInitialSampleSize.
 */
package com.android.app.manager.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtils {

	/**
	 * Fits the bitmap to the screen width and keeps its aspect, since scaleHeight also reduces to
	 * widthPixels / width; a 540x300 bitmap on a 1080-pixel-wide screen gets scale 2 and becomes
	 * 1080x600.
	 */
	public static Bitmap scalBitmap(DisplayMetrics dm,Bitmap mBitmap){

		int width  = mBitmap.getWidth();  
		int height = mBitmap.getHeight();
		float scaleWidth = ((float) dm.widthPixels) / width;
		float newHeight = ((float) height * dm.widthPixels) / width;
		float scaleHeight = newHeight / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newbm = Bitmap.createBitmap(mBitmap, 0, 0, width, height,
				matrix, true);
		return newbm;
	}

	/**
	 * 修改图片大小
	 * 
	 * @param imageHeight
	 * @param imageWidth
	 * @param imageView
	 * @param imageMash
	 */
	public static void setImage(DisplayMetrics dm,int imageHeight,int imageWidth,ImageView imageView,ImageView imageMash){
		
		
		// Chooses among four cases by comparing the size with 128. Tall images fit their height to
		// 128, or take fixed sizes on screens 1024 pixels or wider. Wide images fit their width,
		// and small images get a fixed square. For example, 128x256 on a 720-pixel screen gives
		// scale 2, so 64x128.
		if(imageHeight>128&&imageWidth<imageHeight){

			float scale= 0;
			if(dm.widthPixels < 1024){
				scale = ((float)imageHeight / (float)128.0);
				imageHeight = 128;
				imageWidth = (int) ((float) imageWidth / scale);
				if(scale < 1){
					imageWidth=100;
				}
			}else{
				scale=((float)imageHeight / (float)256.0);
				imageHeight = 256;
				imageWidth = 200;
			}
			
			initImageParam(imageWidth,imageHeight,imageView,imageMash);
		}else if(imageHeight>128&&imageWidth>=imageHeight){
			float scale= 0;
			if(dm.widthPixels < 1024){
				scale = ((float)imageWidth / (float)128.0);
				imageWidth = 128;
				int scaledHeight = (int) ((float) imageHeight / scale);
				if(scale >= 1){
					imageHeight =scaledHeight;
				}else{
					imageHeight=128;
				}
			}else{
				scale=((float)imageWidth / (float)256.0);
				imageWidth = 256;
				imageHeight = 200;
			}
			initImageParam(imageWidth,imageHeight,imageView,imageMash);
		}else if(imageHeight<=128&&imageWidth>128){
			float scale =((float)imageWidth / (float)128.0);
			imageWidth=128;
			imageHeight=(int) ((float)imageHeight/scale);
			initImageParam(imageWidth,imageHeight,imageView,imageMash);
		}else if(imageHeight<=128&&imageWidth<=128){
			if(dm.widthPixels < 1024){
				imageWidth=128;
				imageHeight=128;
				initImageParam(imageWidth,imageHeight,imageView,imageMash);
			}else{
				imageWidth=200;
				imageHeight=200;
				initImageParam(imageWidth,imageHeight,imageView,imageMash);
			}
		}
	}

	/**
	 * Both views must already carry FrameLayout.LayoutParams or the casts throw; the overlay view
	 * gets exactly the image view's size.
	 */
	private static void initImageParam(int imgWidth, int imgHeight, View view,
			View viewMash) {
		FrameLayout.LayoutParams para = (FrameLayout.LayoutParams) view
				.getLayoutParams();
		FrameLayout.LayoutParams paramash = (FrameLayout.LayoutParams) viewMash
				.getLayoutParams();

		para.height = imgHeight;
		para.width = imgWidth;
		paramash.height = imgHeight;
		paramash.width = imgWidth;

		view.setLayoutParams(para);
		viewMash.setLayoutParams(paramash);
	}
	
	/**
	 * Downloads to file with 30-second connect and read timeouts, then decodes the saved file
	 * under a 128x128 pixel budget. It returns null on any failure, and the decode itself can also
	 * return null.
	 */
	public static Bitmap loadBitmapFromWeb(String url, File file) {

		InputStream is = null;
		OutputStream os = null;
		HttpURLConnection conn = null;
		Bitmap bitmap = null;

		try {

			URL imageUrl = new URL(url);

			conn = (HttpURLConnection) imageUrl.openConnection();

			conn.setConnectTimeout(1000 * 30);

			conn.setReadTimeout(1000 * 30);

			conn.setInstanceFollowRedirects(true);

			is = conn.getInputStream();

			os = new FileOutputStream(file);

			copyStream(is, os);

			bitmap = decodeFile(file);

			return bitmap;

		} catch (Exception ex) {

			ex.printStackTrace();
			// 下载中断：不保留不完整的文件
			if (os != null) {
				file.delete();
			}

		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (is != null) {
					is.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;

	}

	/**
	 * Stretches to exactly w by h without keeping the aspect: 200x100 to 100x100 gives scales 0.5
	 * and 1.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {

		int width = bitmap.getWidth();

		int height = bitmap.getHeight();

		Matrix matrix = new Matrix();

		float scaleWidht = ((float) w / width);

		float scaleHeight = ((float) h / height);

		matrix.postScale(scaleWidht, scaleHeight);

		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);

		return newbmp;

	}

	/**
	 * Decodes in two passes: the first fills only outWidth and outHeight, the second decodes with
	 * the sample size. A 1024x768 file gives sqrt(786432 / 16384) ≈ 6.93, ceiling 7, rounded to 8,
	 * so a 128x96 bitmap. Any error, including OutOfMemoryError, is printed and null is returned.
	 */
	public static Bitmap decodeFile(File imageFile) {

		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// 先只解码尺寸，再按尺寸计算采样率（decodeFile自行关闭文件）
			BitmapFactory.decodeFile(imageFile.getPath(), opts);
			opts.inSampleSize = computeSampleSize(opts, -1, 128 * 128);
			opts.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(imageFile.getPath(), opts);
		} catch (Throwable ex) {
			ex.printStackTrace();

			if (ex instanceof OutOfMemoryError) {

			}

		}
		return bitmap;
	}

	/**
	 * 按像素上限采样解码图片文件
	 */
	public static Bitmap decodeFile(String picPath) {
		Bitmap bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(picPath, opts);
		opts.inSampleSize = computeSampleSize(opts, -1, 800*480);
		opts.inJustDecodeBounds = false;

		try {
			bitmap = BitmapFactory.decodeFile(picPath, opts);

		} catch (Throwable ex) {

			ex.printStackTrace();
			if (ex instanceof OutOfMemoryError) {

			}

		}
		return bitmap;

	}

	/**
	 * Copies in 1 KB chunks until end of stream; a read or write error is printed and rethrown,
	 * so the caller does not take a partial copy for a complete one.
	 */
	public static void copyStream(InputStream is, OutputStream os) {
		try {
			final int buffer_size = 1024;
			byte[] bytes = new byte[buffer_size];
			while (true) {
				// read may return fewer than 1024 bytes, so only count bytes are written; -1 marks
				// the end of the stream.
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1) {
					break;
				}
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Values up to 8 round up to a power of two, larger ones up to a multiple of 8: 3 gives 4, 5
	 * gives 8, 9 gives 16, 17 gives 24.
	 */
	public static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}
	
    /**
     * lowerBound is the smallest factor that keeps (w/size)*(h/size) within maxNumOfPixels;
     * upperBound is the largest that keeps both sides at least minSideLength, or 128 when that is
     * -1. With both at -1 the result is 1. Both callers here pass -1 for minSideLength, so they
     * always get lowerBound, even above 128.
     */
    private static int computeInitialSampleSize
    	(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels == -1) ? 1 :
        	(int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = 
        	(minSideLength == -1) ? 128 :
                (int) Math.min(Math.floor(w / minSideLength),
                Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
    
    /**
     * Quality falls as the in-memory size grows: a 100x100 ARGB_8888 bitmap of 40000 bytes is
     * saved at 100, and a 480x800 one of 1536000 bytes at 20. Exactly 50000 takes the first
     * branch. Errors are rethrown after the finally block flushes and closes the stream.
     */
    public static void saveMyBitmap(String picpath, Bitmap mBitmap)
			throws Exception {
		int bytes = mBitmap.getRowBytes() * mBitmap.getHeight();// 一行的字节数*高度=总字节数
		File f = new File(picpath);
		FileOutputStream fOut = null;

		try {
			f.createNewFile();
			fOut = new FileOutputStream(f);
			if (bytes <= 50000) {
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			} else if (50000 <= bytes && bytes < 100000) {
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			} else if (100000 <= bytes && bytes < 200000) {
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
			} else if (200000 <= bytes && bytes < 500000) {
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 40, fOut);
			} else if (500000 <= bytes && bytes < 1000000) {
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 30, fOut);
			} else {
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 20, fOut);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (fOut != null) {
					fOut.flush();
					fOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
    
    /**
     * This is an instance method, unlike the rest of the class, so calling it needs an ImageUtils
     * object.
     */
    public long getBitmapsize(Bitmap bitmap){
    // 一行的 byte数×高度 ＝Bitmap的总byte数
	    return bitmap.getRowBytes() * bitmap.getHeight();
    }

}
