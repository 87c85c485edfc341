/*
 * Downloads an image URL on a background thread, saves it as JPEG in an app-named folder on
 * external storage, asks the media scanner to index it, and reports the outcome as a toast. The
 * constructor shows a progress dialog at once, so startDownload should follow. The download
 * runnable hands off to the save runnable, which signals the handler. The fields bitmap, fileName
 * and message pass data between these steps: worker threads write them and later steps read them.
 */
package com.velvefen.customer.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.velvefen.customer.R;
import com.velvefen.customer.app.MyApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class ImageSaver {
    /**
     * Computed once, when the class loads: the external storage root, then the app name, then a
     * trailing slash.
     */
    private static final String saveDir = Environment.getExternalStorageDirectory() + "/" + MyApplication.getInstance().getString(R.string.app_name) + "/";
    private Bitmap bitmap;
    /**
     * This default is replaced by a timestamp name when the download runs.
     */
    private String fileName = "二维码";
    private Context context;
    private String url = "";
    private String message = "";
    private ProgressDialog progressDialog = null;

    public ImageSaver(Context context, String url) {
        this.context = context;
        this.url = url;

        progressDialog = ProgressDialog.show(context, "保存图片", "图片正在保存中，请稍等...", true);
    }

    public void startDownload() {
        new Thread(downloadRunnable).start();
    }

    private Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                saveBitmap(bitmap, fileName);

                // The scanned path is built from the same saveDir and fileName as the written
                // file. The success message is sent only after the scan completes.
                MediaScannerConnection.scanFile(context, new String[]{saveDir + fileName}, new String[]{"image/jpeg"}, this::onScanCompleted);
            } catch (IOException e) {
                message = "图片保存失败！请退出重试";

                // message is set before signalling because the handler shows whatever the field
                // holds when it runs.
                handler.sendMessage(handler.obtainMessage());

                e.printStackTrace();
            }
        }

        private void onScanCompleted(String path, Uri uri) {
            message = "已存入文件管理-" + MyApplication.getInstance().getString(R.string.app_name) + "图片文件夹！";

            handler.sendMessage(handler.obtainMessage());
        }
    };

    // Runs on the thread that created this saver: closes the dialog and shows the result message
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();

            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    };

    private Runnable downloadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);

                // Fields are joined without padding or separators, and the month is taken as
                // 1-based.
                fileName = "" + year + month + day + hour + minute + second + ".jpg";

                try (InputStream stream = openUrlStream(url)) {
                    // decodeStream yields null for data that is not an image. saveBitmap turns
                    // that into an IOException, which is reported as a save failure.
                    bitmap = BitmapFactory.decodeStream(stream);
                }

                new Thread(saveRunnable).start();
            } catch (Exception e) {
                // Any download failure shows a network error and closes the dialog. Both are
                // posted to the handler so they run on its thread.
                handler.post(() -> Toast.makeText(context, "无法链接网络！", Toast.LENGTH_LONG).show());

                handler.post(progressDialog::dismiss);

                e.printStackTrace();
            }
        }
    };

    /**
     * Uses a 5-second connect timeout. It returns null instead of a stream for any status other
     * than 200.
     */
    public InputStream openUrlStream(String imageUrl) throws IOException {
        URL pictureUrl = new URL(imageUrl);

        HttpURLConnection connection = (HttpURLConnection) pictureUrl.openConnection();

        connection.setConnectTimeout(5000);

        connection.setRequestMethod("GET");

        return connection.getResponseCode() == HttpURLConnection.HTTP_OK
                ? connection.getInputStream() : null;
    }

    /**
     * A null bitmap throws, so a failed decode and a failed write reach the caller the same way.
     * mkdir creates only the last folder level. JPEG quality is 80, and the stream is closed in
     * finally even if compress fails.
     */
    public void saveBitmap(Bitmap bitmap, String bitmapName) throws IOException {
        if (bitmap == null) {
            throw new IOException("Not an image");
        }

        File path = new File(saveDir);

        if (!path.exists()) {
            path.mkdir();
        }

        File file = new File(saveDir + bitmapName);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));

        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
        } finally {
            bos.close();
        }
    }
}
