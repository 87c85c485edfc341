// Stand-in for the okhttputils library (no registry here serves it): only what the app calls, on OkHttp 3.14.9.
package com.zhy.http.okhttp.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;

// Writes a response body to destDir/destName, telling its progress (0 to 1) and the end on the main thread
public abstract class FileCallBack {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String destDir;

    private final String destName;

    public FileCallBack(String destDir, String destName) {
        this.destDir = destDir;
        this.destName = destName;
    }

    public abstract void onResponse(File response, int id);

    public abstract void onError(Call call, Exception e, int id);

    public abstract void inProgress(float progress, long total, int id);

    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void saveFile(Response response) throws IOException {
        File dir = new File(destDir);
        dir.mkdirs();
        File file = new File(dir, destName);
        long total = response.body().contentLength();
        long done = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                // With no known length (-1), this stub reports 0, where the library divides by the
                // length anyway and reports negative progress.
                float progress = total > 0 ? done * 1f / total : 0f;
                post(() -> inProgress(progress, total, 0));
            }
        }
        post(() -> onResponse(file, 0));
    }
}
