package com.garreno.readability.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks an image file so neither side exceeds 1280 pixels, applies its EXIF rotation and writes
 * the result as a new JPEG, returning that new path.
 */
public class ImageUtils {

    private static final float maxHeight = 1280.0f;
    private static final float maxWidth = 1280.0f;

    public static String compressImage(String filePath) {
        Bitmap scaledBitmap;

        //by setting this field as true, the actual bitmap pixels are not loaded in the memory. Just the bounds are loaded.
        // If you try the use the bitmap here, you will get null.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the bounds are decoded here, so bmp stays null until the second decode.
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

        //max Height and width values of the compressed image is taken as maxHeight and maxWidth.
        float imgRatio = actualWidth / (float) actualHeight;

        //width and height values are set maintaining the aspect ratio of the image
        if ((actualHeight > maxHeight || actualWidth > maxWidth)){
            // Examples: 4000x3000 has ratio 1.33 and becomes 1280x960, 3000x4000 becomes 960x1280,
            // and an oversized square becomes 1280x1280. Images within both limits keep their
            // size.
            if(imgRatio < 1) {
                // maxHeight is a float, so the division keeps its fraction until the final cast to
                // int.
                actualWidth = (int) ((maxHeight / actualHeight) * actualWidth);
                actualHeight = (int) maxHeight;
            } else if(imgRatio > 1){
                actualHeight = (int) ((maxWidth / actualWidth) * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;

            }
        }

        //setting inSampleSize value allows to load a scaled down version of the original image
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);

        //inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;

        //this options allow android to claim the bitmap memory if it runs low on memory
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        try{
            //load the bitmap from its path
            bmp = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception){
            exception.printStackTrace();

        }
        try{
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError exception){
            exception.printStackTrace();
            scaledBitmap = null;
        }

        // After the full decode, outWidth and outHeight hold the sampled bitmap's size, so these
        // ratios stretch that bitmap to the target size.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        // Scaling about the centre, with bmp drawn centred on the same point, makes the sampled
        // bitmap fill scaledBitmap exactly.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        if (bmp != null) {
            canvas.drawBitmap(bmp, middleX - bmp.getWidth()/2, middleY - bmp.getHeight()/2, new Paint(Paint.FILTER_BITMAP_FLAG));
            bmp.recycle();
        }

        //check the rotation of the image and display it properly
        ExifInterface exifInterface;
        try{
            exifInterface = new ExifInterface(filePath);

            // EXIF orientations 6, 3 and 8 become turns of 90, 180 and 270 degrees. Any other
            // value, including the default 0 when the tag is absent, leaves the matrix as
            // identity. A 90 or 270 degree turn swaps width and height.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Matrix matrix = new Matrix();
            if(orientation == 6){
                matrix.postRotate(90);
            } else if(orientation == 3){
                matrix.postRotate(180);
            } else if(orientation == 8){
                matrix.postRotate(270);
            }
            // The rotated copy replaces scaledBitmap. An IOException while reading EXIF keeps the
            // unrotated bitmap.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException exception){
            exception.printStackTrace();
        }

        String filename = getFilename();
        try{
            FileOutputStream fos = new FileOutputStream(filename);
            // JPEG quality is 80 out of 100.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } catch (FileNotFoundException exception){
            exception.printStackTrace();
        }

        // The path is returned whether or not the write above succeeded.
        return filename;
    }

    /**
     * Picks the decode subsample factor, never below 1. It starts from the rounded smaller side
     * ratio, then grows until the sampled pixel count is at most twice the target area. Example:
     * 4000x3000 to 1280x960 gives round(3.125) = 3 for both sides, and 12,000,000 / 9 = 1,333,333
     * is under the 2,457,600 cap, so the result is 3.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        final int height = options.outHeight;
        final int width = options.outWidth;
        int initialScaleSize = 1;
        if(height > reqHeight || width > reqWidth){

            // calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height/(float) reqHeight);
            final int widthRatio = Math.round((float) width/(float) reqWidth);

            // choose the smallest ratio as inSampleSample value
            // this will guarantee that the target values are always at least the requested values

            initialScaleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        int pixelScaleSize = initialScaleSize;
        while(totalPixels / (pixelScaleSize * pixelScaleSize) > totalReqPixelsCap) {
            pixelScaleSize ++;
        }

        return pixelScaleSize;
    }

    /**
     * Builds a path in a Compressed folder under the public DCIM directory, creating the folder if
     * needed. Names come from the millisecond clock, so two calls in the same millisecond return
     * the same path.
     */
    public static String getFilename(){
        File mediaStorage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            + "/Android/data/com.readability.androidapp/Files/Compressed");

        if(!mediaStorage.exists()){
            mediaStorage.mkdirs();
        }

        String fileName = "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

        return (mediaStorage.getAbsolutePath() + "/" + fileName);
    }
}
