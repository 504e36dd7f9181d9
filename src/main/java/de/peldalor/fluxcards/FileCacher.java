package de.peldalor.fluxcards;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

import org.anddev.andengine.util.FileUtils;

/**
 * Provides a way to load external resources from the internet and cache them to SD card.
 * Provides callbacks to communicate with caller. Also provides a means to load files
 * from anywhere on the device and display them as scaled Bitmap.
 */
public class FileCacher {

    class LoadFileAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            fileUser.onStartDownload();
        }

        @Override
        protected String doInBackground(String ... fileUrls) {
            for (String fileUrl: fileUrls) {
                InputStream input = null;
                BufferedOutputStream output = null;
                String cache = null;
                String filenameTmp;
                try {
                    cache = Tools.md5(fileUrl);
                    String filename = Constants.CACHE_PATH + cache;
                    //check if file was already downloaded
                    File file = new File(filename);
                    if (file.exists()) {
                        publishProgress(cache, fileUrl);
                        continue;
                    }

                    filenameTmp = Constants.CACHE_PATH_TMP + cache;
                    output = new BufferedOutputStream(new FileOutputStream(filenameTmp), 1024);

                    byte data[] = new byte[1024];

                    int count;

                    //decide on where the file is
                    if (fileUrl.substring(0, 4).equals("http")) {
                        input = new BufferedInputStream(new URL(fileUrl).openStream(), 1024);
                    } else {
                        input = contentResolver.openInputStream(Uri.parse(fileUrl));
                    }
                    while ((count = input.read(data)) != -1)
                        output.write(data, 0, count);

                    output.flush();

                    file = new File(filenameTmp);
                    //move file to the cache directory with filename
                    // being MD5 of the file's URL
                    file.renameTo(new File(filename));

                } catch (IOException e) {
                    cache = null;
                    Log.e("FluxCards", "FileCacher.LoadFileAsyncTask.doInBackground: Could not load Bitmap from: " + fileUrl);
                    Log.e("FluxCards", "FileCacher.LoadFileAsyncTask.doInBackground: error was " + e.getMessage());
                } catch (NoSuchAlgorithmException e) {
                    cache = null;
                    e.printStackTrace();
                } finally {
                    try {
                        if (input != null) input.close();
                        if (output != null) output.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                publishProgress(cache, fileUrl);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            String cache = values[0];
            String fileUrl = values[1];
            if (cache == null) {
                Log.d("FluxCards", "FileCacher.java::onProgressUpdate: something went wrong.");
            } else {
                fileUser.onFileReady(cache, fileUrl);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            fileUser.onAllFilesReady();
        }
    }

    private final ContentResolver contentResolver;

    private final IFileUser fileUser;

    /**
     * @param fileUser a callback object to communicate with caller
     * @param contentResolver needed to load files from anywhere on the device
     */
    public FileCacher(IFileUser fileUser, ContentResolver contentResolver) {
        this.fileUser = fileUser;
        this.contentResolver = contentResolver;
    }

    /**
     * @param fileUrls string representations of urls to anywhere on device or www
     */
    public void cacheFiles(String ... fileUrls) {
        Set<String> filesToCache = new HashSet<String>();
        for (String fileUrl: fileUrls) {
            if (null == fileUrl) continue;
            String cache = null;
            try {
                cache = Tools.md5(fileUrl);
                if (!FileUtils.isExternalStorageReadable()) {
                    externalStorageNotReady();
                    return;
                }
                String filename = Constants.CACHE_PATH + cache;
                File file = new File(filename);
                if (file.exists()) {
                    fileUser.onFileReady(cache, fileUrl);
                    continue;
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            if (null != fileUrl && fileUrl.length()>0) {
                filesToCache.add(fileUrl);
            }
        }
        if (filesToCache.size()>0) {
            if (!FileUtils.isExternalStorageWriteable()) {
                externalStorageNotReady();
                return;
            }
            new LoadFileAsyncTask().execute(filesToCache.toArray(new String[]{}));
        }
    }

    /**
     * Creates a (scaled) Bitmap out of an image file. The image is not scaled
     * bigger than the specified maximum dimensions
     * @param filename path of the image file
     * @param maxwidth maximum width of Bitmap
     * @param maxHeight maximum height of Bitmap
     */
    public static Bitmap getDownScaledBitmap(String filename, int maxwidth, int maxHeight) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int width, height;
        try {
            options.inJustDecodeBounds = true;
            // gets you bounds of the original file
            bitmap = BitmapFactory.decodeFile(filename, options);

            width = options.outWidth;
            height = options.outHeight;

            options.inJustDecodeBounds = false;
            if (width <= maxwidth && height <= maxHeight) {
                options.inPurgeable = true;
                options.inInputShareable = true;
                bitmap = BitmapFactory.decodeFile(filename, options);
            } else {
                // calc scale
                int widthScale = width / maxwidth;
                int heightScale = height / maxHeight;

                int scale = 1;
                scale = Math.max(widthScale, scale);
                scale = Math.max(heightScale, scale);

                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inSampleSize = scale;
                bitmap = BitmapFactory.decodeFile(filename, options);
                if (bitmap == null) return null;
                float heightf = 1, widthf = 1, sizeMulti = 1;
                // now see how much the bitmap has to be scaled
                widthf = maxwidth / (float) (bitmap.getWidth());
                heightf = maxHeight / (float) (bitmap.getHeight());
                sizeMulti = Math.min(widthf, sizeMulti);
                sizeMulti = Math.min(heightf, sizeMulti);

                int newWidth = (int) (bitmap.getWidth() * sizeMulti);
                int newHeight = (int) (bitmap.getHeight() * sizeMulti);
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.e("FluxCards", "FileCacher.java::getDownScaledBitmap OutOfMemoryError");
            bitmap = null;
        }
        return bitmap;
    }

    private void externalStorageNotReady() {
        fileUser.onStorageNotReady();
    }
}
