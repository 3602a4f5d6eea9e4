/*
 * Caches image bytes under names derived from their URL: cacheImage writes the raw bytes, and
 * saveThumbnails decodes a scaled-down thumbnail, saves it as PNG, then saves a round version
 * beside it. Decoding reads the image bounds first, picks a power-of-two sample size with
 * calcSampleSize, and rescales to the exact target size. Every path is the imgcache directory
 * under the app cache root plus the toCacheFileName result, with a prefix for the two thumbnail
 * kinds.
 */
package com.tortavia.clingsdk.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public abstract class ThumbnailUtils {

	private static String logTag = ThumbnailUtils.class.getSimpleName();
	public static String thumbnailPrefix = "cling_image_thumbnail_";
	public static String roundThumbnailPrefix = "cling_image_thumbnail_round_";
	/**
	 * Target for the longer thumbnail side: 200 dp converted to pixels by AndroidUtils.dpToPx,
	 * fixed once when the class loads.
	 */
	public static final int thumbnailSizePx = AndroidUtils.dpToPx(200);
	protected static int defaultSize = 200;
	
    /**
     * Calc sample size for down-sample the large bmp, make sure the height or width is just longer than the dstSize 
     */
    public static int calcSampleSize(int dim, int dstSize) {
    	// Doubles the divisor until dim/scaling drops to dstSize or below, then steps back once so
    	// the sampled size stays at least dstSize: dim 1000 and dstSize 200 try 2, 4 and 8 (giving
    	// 125), then return 4, which yields 250.
    	int scaling = 1;
    	int sampledDim = dim;
    	while(sampledDim > dstSize) {
    		scaling <<= 1;
    		sampledDim = dim / scaling;
    	}
    	if(scaling >= 2)
    		scaling >>= 1;
    	ClingLog.logDebugInfo(logTag, "got downsample scaling=%d", scaling);
    	return scaling;
    }
    
    /**
     * Decode image so that its longer side fits into dstSize, keeping the aspect ratio.
     */
    public static Bitmap decodeThumbnail(byte[]buffer, int dstSize) {
    	Bitmap bmp = null;
        // A dstSize of zero or less returns null without decoding.
        if(dstSize > 0) {
            // This runs outside the try below, so a null buffer throws a NullPointerException to
            // the caller.
            BitmapFactory.Options options = decodeBounds(buffer);
            Bitmap scaledBmp = null;
            // Bounds decoding leaves outWidth and outHeight at -1 when the bytes are not a
            // decodable image, so such input returns null.
            if(options == null || options.outWidth <= 0 || options.outHeight <= 0) {
                // invalid image, nothing to decode
            } else {
                // An OutOfMemoryError or any other exception while decoding or scaling is caught
                // and gives null.
                try {
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    int h, w;
                    bmp = null;
                    if (options.outHeight <= dstSize && options.outWidth <= dstSize) {
                    	bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    } else {
                        // The longer side becomes dstSize and the other keeps the ratio: 1000x600
                        // with dstSize 200 gives 200x120, decoded first at inSampleSize 4 (about
                        // 250x150) to save memory.
                        if(options.outWidth >= options.outHeight) {
                            w = dstSize;
                            h = options.outHeight * w / options.outWidth;
                            decodeOptions.inSampleSize = calcSampleSize(options.outWidth, w);
                        } else {
                            h = dstSize;
                            w = options.outWidth * h / options.outHeight;
                            decodeOptions.inSampleSize = calcSampleSize(options.outHeight, h);
                        }
                        ClingLog.logDebugInfo(logTag, "sample=%d, dst dim[%d, %d]", decodeOptions.inSampleSize, w, h);
                        Bitmap originalBmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, decodeOptions);
                        scaledBmp = Bitmap.createScaledBitmap(originalBmp, w, h, false);
                        // createScaledBitmap can return the source itself when the sizes already
                        // match; recycling it then would destroy the returned bitmap.
                        if(!originalBmp.equals(scaledBmp)) {
                            originalBmp.recycle(); // save RAM
                        }
                        bmp = scaledBmp;
                    }
                } catch (OutOfMemoryError e) {
                    bmp = null;
                } catch (Exception e) {
                    bmp = null;
                }
            }
        }
        return bmp;
    }

    /**
     * Decode picture size from its picture stream.
     */
    public static BitmapFactory.Options decodeBounds(byte[]buffer) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the size fields get filled; no pixels are decoded and no bitmap is returned.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
        ClingLog.logDebugInfo(logTag, "get bmp[%d, %d]", options.outWidth, options.outHeight);
        return options;
    }

    public static String getCacheDir() {
        // A missing directory is created on each call, and the returned path has no trailing
        // separator; getCacheDirWithSeparator adds one.
        String  dirStr = AndroidUtils.getCacheRoot() + "imgcache";
        File dir = new File(dirStr);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        return dirStr;
    }

    public static void saveBitmapToFile(Bitmap bmp, String path)   {
        ClingLog.logDebugInfo(logTag, "saveBmpToFile(): path=%s", path);
        if (bmp != null) {
            File file = new File(path);

            if (file.exists()) {
                file.delete();
            }

            try {
                FileOutputStream fOut = new FileOutputStream(file);

                // PNG is lossless, so the quality value 90 has no effect; write errors are printed
                // and otherwise ignored.
                bmp.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                fOut.flush();
                fOut.close();
                ClingLog.logDebugInfo(logTag, "save bmp to path %s", path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                ClingLog.logDebugInfo(logTag, "file not found");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void saveThumbnails(String url, byte[]buffer) {
        Bitmap bmpThumbnail = decodeDefaultThumbnail(buffer);
        String cacheFileName = ThumbnailUtils.toCacheFileName(url);
        
        if (bmpThumbnail != null && cacheFileName != null) {
            saveBitmapToFile(bmpThumbnail, getThumbnailPath(cacheFileName));
        }
        
        // The round version is built from the square one, so the square bitmap is recycled only
        // after this step.
        Bitmap roundBmp = AndroidUtils.toRoundBitmap(bmpThumbnail);
        if (roundBmp != null && cacheFileName != null) {
            saveBitmapToFile(roundBmp, getRoundThumbnailPath(cacheFileName));
            roundBmp.recycle();
        }
        
        if(bmpThumbnail != null) {
            bmpThumbnail.recycle();
        }
    }

    public static boolean isImageFile(String name) {
        String[] splits;
        if(name != null) {
        	// The text after the last dot is matched by suffix, ignoring case: "photo.JPG" gives
        	// "jpg" and true, and a name made only of dots splits into nothing, which the length
        	// check handles.
        	splits = name.split("\\.");
        	if(splits.length > 0) {
            	String fix = splits[splits.length - 1].toLowerCase(Locale.US);
            	if(fix.endsWith("bmp") || fix.endsWith("png") || fix.endsWith("jpg") || fix.endsWith("jpeg") || fix.endsWith("gif")) {
            		return true;
            	}
        	}
        }
        return false;
    }

    public static Bitmap decodeDefaultThumbnail(byte[]buffer) {
        return decodeThumbnail(buffer, thumbnailSizePx);
    }

    public static String getCacheDirWithSeparator() {
        return getCacheDir() + File.separator;
    }

    public static String toCacheFileName(String filename) {
        String cacheName = null;
        String redundantHead = "http://";
        if(filename != null) {
            cacheName = new String(filename);
            // trim redundant head string
            if(cacheName.contains(redundantHead)) {
                cacheName = cacheName.replace(redundantHead, "");
            }
            // Removing the two host names makes URLs that differ only in these hosts map to the
            // same cache name.
            if(cacheName.contains("file.legacy-host.example")) {
            	cacheName = cacheName.replace("file.legacy-host.example", "");
            }
            
            if(cacheName.contains("file.main-host.example")) {
            	cacheName = cacheName.replace("file.main-host.example", "");
            }
        	cacheName = cacheName.replace("/", "_");
        	cacheName = cacheName.replace(" ", "_");
        	cacheName = cacheName.replace(":", "_");
        	cacheName = cacheName.replace("@", "_");
        	cacheName = cacheName.replace("?", "_");
        	cacheName = cacheName.replace("\\", "_");
        	cacheName = cacheName.replace("(", "_");
        	cacheName = cacheName.replace(")", "_");
        	cacheName = cacheName.replace("{", "_");
        	cacheName = cacheName.replace("}", "_");
        	cacheName = cacheName.replace("[", "_");
        	cacheName = cacheName.replace("]", "_");
        	cacheName = cacheName.replace("%", "_");
        }
        return cacheName;
    }

    public static void cacheImage(String url, byte[]buffer) {
        if (url != null) {
            String cacheName = ThumbnailUtils.toCacheFileName(url);
            // The raw bytes go under the unprefixed cache name, beside the two thumbnail files for
            // the same url.
            String path = getCachePath(cacheName);
            ClingLog.logDebugInfo(logTag, "saveImageCache(): %s", path);
            AndroidUtils.writeCacheFile(path, buffer);
        }
    }

    public static String getCachePath(String cacheName) {
        return getCacheDirWithSeparator() + cacheName;
    }

    public static String getRoundThumbnailPath(String cacheName) {
        return getCacheDirWithSeparator() + roundThumbnailPrefix + cacheName;
    }

    public static String getThumbnailPath(String cacheName) {
        return getCacheDirWithSeparator() + thumbnailPrefix + cacheName;
    }
}
