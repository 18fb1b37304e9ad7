/*
 * Image utilities for Android bitmaps: decoding, cropping, scaling, rotating and rounding them,
 * and writing them to disk as PNG or JPEG. The tag header methods form a chain: a source image is
 * cropped to a centre square and saved under a name built from the tag; the compressed variant
 * then shrinks that file to fit 200×200 when it is 1 MiB or larger. PNG encoding goes through
 * bitmapToBytes and addBitmapToSDCardCache. The two in-place rotation methods share one decode
 * path, and saveMobileMatrixImage takes its angle from readPictureDegree.
 */
package cn.dalbenor.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;

import cn.dalbenor.lib.PathHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

public class ImageHelper {

    /**
     * The file is created if needed and then overwritten. Any failure is only printed, so a caller
     * cannot tell whether the PNG was written.
     */
    public static void save_png(String filename, Bitmap bitmap, int compresslevel) {
        FileOutputStream fos = null;
        try {
            File file = new File(filename);
            file.createNewFile();
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, compresslevel, fos);
            fos.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }//end of try
            }//end of if
        } //end of try..catch..finally
    }

    public static String createTagHeaderBmp(String bmp_path_src, String tag) {
        Bitmap temp = BitmapFactory.decodeFile(bmp_path_src);
        // The crop is centred on the longer side. For a 400×300 source, side is 300, the x offset
        // is (400-300)/2 = 50 and the y offset is 0.
        int side = Math.min(temp.getWidth(), temp.getHeight());
        temp = Bitmap.createBitmap(temp, (temp.getWidth() - side) / 2, (temp.getHeight() - side) / 2, side, side);

        File file = null;
        try {
            // Colons are removed from the tag before it becomes part of the file name, and "_1"
            // keeps this name apart from the "_.png" names used elsewhere in this class.
            String filename = tag.replace(":", "") + "_1" + ".png";
            String temppath = PathHelper.getSubFolderFullPath_Photos() + "/" + filename;

            file = new File(temppath);
            if (file.exists())
                file.delete();
            file.createNewFile();

            addBitmapToSDCardCache(temp, new File(file.getAbsolutePath()));

        } catch (Exception me) {
            Log.d("DalbenorLib", "e   is " + me);
        }

        // A path is returned whenever the File object was built, even if the write later failed.
        // An empty string comes back only when the exception happened before that point.
        if (file != null)
            return file.getAbsolutePath();
        else
            return "";
    }

    public static String createTagHeaderBmp_compressed(Context ctx, String bmp_path_src, String tag) {
        String result = "";
        String temp = createTagHeaderBmp(bmp_path_src, tag);
        File file = new File(temp);

        // 1024 * 1024 is 1 MiB. Smaller crops are returned as they are, with no second file
        // written.
        if (file.length() < 1024 * 1024) {
            return new File(temp).getAbsolutePath();
        } else {
            try {
                String filename = tag.replace(":", "") + "_" + ".png";
                String path = PathHelper.getSubFolderFullPath_Photos() + "/" + filename;

                file = new File(path);
                if (file.exists()) {
                    file.delete();
                    // The file is only recreated when it already exists; otherwise the write in
                    // addBitmapToSDCardCache creates it.
                    file.createNewFile();
                }

                // This re-decodes the cropped square from disk and shrinks it to fit 200×200. The
                // result is written to "<tag>_.png" beside the "_1" file.
                addBitmapToSDCardCache(createBmpWithLimitedSize(temp, 200, 200), file);

                result = file.getAbsolutePath();

            } catch (Exception me) {
            }

            // The result is the empty string if any step in the try block threw.
            return result;
        }
    }

    /*
    scale the bitmap down so that it fits within the given size
    */
    public static Bitmap createBmpWithLimitedSize(Bitmap bitmap, int maxWidth, int maxHeight) {
        Bitmap result = bitmap;
        float scale1=(float)maxWidth/result.getWidth();
        float scale2=(float)maxHeight/result.getHeight();
        
        
        // Images are only ever reduced, never enlarged, and the smaller ratio keeps the aspect.
        // For 400×100 with a 200×200 limit, scale1 = 0.5 and scale2 = 2, so 0.5 is used and the
        // result is 200×50.
        if(scale1<1||scale2<1) {
        	float scale=scale1<scale2?scale1:scale2;
        	android.graphics.Matrix matrix= new Matrix();
        	matrix.postScale(scale, scale);
        	result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
        }
        
        return  result;
    }

    public static Bitmap createBmpWithLimitedSize(String localPathToPic, int maxWidth, int maxHeight)
        throws FileNotFoundException {
        // decodeFile gives null for an unreadable file, and the overload then throws on getWidth.
        Bitmap bitmap = BitmapFactory.decodeFile(localPathToPic);
        return createBmpWithLimitedSize(bitmap, maxWidth, maxHeight);
    }

    public static void addBitmapToSDCardCache(Bitmap bitmap, File file) {
        FileOutputStream bos = null;
        byte[] bytes;

        int quality = 100;
        // A null byte array here makes write throw, and the catch below only prints that.
        bytes = bitmapToBytes(bitmap, quality);//把位图转换为字节流以便存储

        try {
            bos = new FileOutputStream(file);//文件输出流
            bos.write(bytes);
            bos.flush();//更新数据
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static byte[] bitmapToBytes(Bitmap bitmap, int quality) {
        // Four bytes per pixel, as in ARGB_8888, only sizes the buffer up front. The PNG output is
        // usually smaller.
        int bytes = bitmap.getWidth() * bitmap.getHeight() * 4;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes);
        // PNG is lossless, so the quality value does not change the bytes produced.
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
        try {
            bos.flush();
            bos.close();
        } catch (IOException e) {
            return null;
        }
        return bos.toByteArray();
    }

    public static String getTagHeaderFilePath(String tag) {
        // This uses the same "<tag>_.png" name as the compressed header file, but in the Icons
        // folder rather than Photos.
        String filename = tag.replace(":", "") + "_" + ".png";
        String path = PathHelper.getSubFolderFullPath_Icons() + "/" + filename;
        return path;
    }

    public static Bitmap getBitmapFromByte(byte[] temp) {
        if (temp != null) {
            // decodeByteArray returns null for bytes it cannot decode, so callers get null both
            // for null input and for bad data.
            Bitmap bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
            return bitmap;
        } else {
            return null;
        }
    }

    public static byte[] getBitmapByte(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    public static Bitmap zoom(Bitmap bm, float scalex, float scaley) {
        Bitmap newbm;
        Matrix m = new Matrix();
        m.postScale(scalex,scaley);
        // Filtering is on, so scaled pixels are interpolated rather than copied nearest-neighbour.
        newbm = Bitmap.createBitmap(bm,0, 0, bm.getWidth(), bm.getHeight(), m, true);
        return newbm;
    }
    
    public static String getSHCollagen(int secondTotal,int second){
    	// Out-of-range input yields an empty string instead of a percentage.
    	if(secondTotal<=0||second>secondTotal||second<0){
    		return "";
    	}
    	double r1=0;
    	String r="";
    	r1=(double)(second)*100;
    	BigDecimal b1=new BigDecimal(""+r1);
    	BigDecimal b2=new BigDecimal(""+secondTotal*1.0);
    	// The percentage is rounded half-up to two decimals, then the fraction is cut off, so it
    	// is truncated to a whole number. For second 1 and total 3: 100.0 / 3.0 = 33.33, which
    	// gives "33%". For 4 of 4 the result is "100%".
    	r=b1.divide(b2, 2, BigDecimal.ROUND_HALF_UP).toString();
    	
    	if(r.indexOf(".")>0)
    		r=r.substring(0,r.indexOf("."));
    	r+="%";
    	return r;
    }
    
    public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, 3 dp gives
		// 4.5 + 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}
  
    public static void saveMatrixImage(String filePath,int degree)
    {
    	// A zero angle leaves the file untouched.
    	if(degree == 0)
    	{
    		return ;
    	}else{
	    	BitmapFactory.Options _options = new BitmapFactory.Options();
	    	_options.inSampleSize = 1;
	    	_options.inDither=false;                    
			_options.inPurgeable=true;
			_options.inInputShareable=true;
			_options.inTempStorage=new byte[32 * 1024]; 
			// RGB_565 has no alpha channel, and the rewrite below replaces the original file with
			// a quality-100 JPEG of the rotated image.
			_options.inPreferredConfig = Bitmap.Config.RGB_565;
			
	    	Bitmap _bmp = BitmapFactory.decodeFile(filePath,_options);
	    	Matrix matrix = new Matrix();
	    	matrix.postRotate(degree);
	    	int width = _bmp.getWidth();
	    	int hight = _bmp.getHeight();
	    	
	    	Bitmap nbmp2 = Bitmap.createBitmap(_bmp, 0, 0,width, hight, matrix, true);
	    	
	    	try {
				File _file=new File( filePath );
				FileOutputStream out=new FileOutputStream(_file);
				nbmp2.compress(Bitmap.CompressFormat.JPEG, 100, out) ;
				out.close();
				if(nbmp2 != null) nbmp2.recycle();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    
  
	public static Bitmap TransformBitmap(Bitmap oldBitmap,int rotate,float scale,float xyScale,int x,int y){
		Bitmap newBitmap;
		float hx,hy;
		if(rotate==90){
			hx=oldBitmap.getHeight();
			hy=0;
		}else{
			hx=oldBitmap.getHeight();
			hy=oldBitmap.getWidth();
		}		
		//缩放，倾斜，旋转和平移的矩阵			
		Matrix m= new Matrix();
		// The matrix rotates about the bitmap centre, then scales, then translates by x and y.
		m.setRotate(rotate, (float)oldBitmap.getWidth()/2, (float)oldBitmap.getHeight()/2);//旋转角度				
		m.postScale(scale, xyScale);//长宽放大缩小的比例
		m.postTranslate(x, y);//位移				
		float[] value = new float[9];
		m.getValues(value);
		// Reading the matrix back and adding (hx - tx, hy - ty) sets its final translation to
		// exactly (hx, hy), whatever the pivot and the x, y offsets gave before.
		m.postTranslate(hx-value[2], hy-value[5]);
		// The canvas has width and height swapped, so it matches a quarter-turn of the source.
		newBitmap = Bitmap.createBitmap(oldBitmap.getHeight(),oldBitmap.getWidth(), Bitmap.Config.RGB_565);		
		Canvas cas = new Canvas(newBitmap);
		Paint paint = new Paint();
		cas.drawBitmap(oldBitmap, m, paint);		
		return newBitmap;
	}

	
	public static void saveMobileMatrixImage(String filePath)
    {
    	
    	// The EXIF orientation decides the angle. Anything other than 90, 180 or 270 gives 0 and
    	// returns without rewriting.
    	int degree = readPictureDegree(filePath);
    	if(degree == 0)
    	{
    		return ;
    	}else{ 	
	    	BitmapFactory.Options _options = new BitmapFactory.Options();
	    	_options.inSampleSize = 1;
	    	_options.inDither=false;                    
			_options.inPurgeable=true;
			_options.inInputShareable=true;
			_options.inTempStorage=new byte[32 * 1024]; 
			_options.inPreferredConfig = Bitmap.Config.RGB_565;
			
			Bitmap _bmp = BitmapFactory.decodeFile(filePath,_options);

	    	Matrix matrix = new Matrix();
	    	matrix.postRotate(degree);
	    	int width = _bmp.getWidth();
	    	int hight = _bmp.getHeight();
	    	
	    	Bitmap nbmp2 = Bitmap.createBitmap(_bmp, 0, 0,width, hight, matrix, true);
	    	
	    	try {
				File _file=new File( filePath );
				FileOutputStream out=new FileOutputStream(_file);
				nbmp2.compress(Bitmap.CompressFormat.JPEG, 100, out) ;
				out.close();
				if(nbmp2 != null) nbmp2.recycle();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Only the three pure-rotation orientation values are mapped. Flipped or unknown orientations,
     * a missing tag, and read errors all give 0.
     */
    public static int readPictureDegree(String filePath) {
        int degree  = 0;
        try {
                ExifInterface exifInterface = new ExifInterface(filePath);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:     /*顺时针旋转90度*/
                                degree = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                                degree = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270: 
                                degree = 270;
                            break;
                }
        } catch (IOException e) {
                e.printStackTrace();
        }
        return degree;
    }
    
    
	public static Bitmap createRoundRectBitmap(Bitmap bitmap, int roundPixels) {
		int outWidth = bitmap.getWidth();
		int outHeight = bitmap.getHeight();

		Bitmap output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, outWidth, outHeight);
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Clearing to fully transparent means the corners outside the rounded rectangle stay
		// empty.
		canvas.drawARGB(0, 0, 0, 0);
		// outer region
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPixels, roundPixels, paint);
		// With SRC_IN, the bitmap is kept only where the rounded rectangle was drawn. Only the
		// rectangle's alpha matters, not the grey colour.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// inner region
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
    

}
