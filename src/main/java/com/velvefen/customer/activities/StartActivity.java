/*
 * Launch screen that first requires the user to accept the agreement, then checks for an app
 * update before moving on. checkUpdate hands an UpdateThread the handler, the current version name
 * and the update URL. The handler's message codes then drive everything else: showing the update
 * dialog, downloading and installing the APK, opening the download link in a browser, or
 * continuing to the ad or main screen. downloadUrl is shared state: it is set from an update
 * message and read by both the download path and the browser fallback.
 */
package com.velvefen.customer.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velvefen.customer.R;
import com.velvefen.customer.util.UpdateThread;
import com.velvefen.customer.util.ToastUtils;
import com.velvefen.customer.util.NetworkUtils;
import com.velvefen.customer.util.Logger;
import com.velvefen.customer.util.PrefsUtils;
import com.velvefen.customer.notch.NotchTools;
import com.velvefen.customer.views.AgreementDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.util.Arrays;

import okhttp3.Call;

public class StartActivity extends BaseActivity {
    /**
     * Time of the last back press that showed the exit toast. Starting at 0 means the first press
     * always shows it.
     */
    private long lastBackPressTime = 0L;

    /**
     * Stays null until showDownloadProgress runs, which is why the progress message case checks it
     * first.
     */
    private ProgressDialog downloadDialog = null;

    /**
     * Set from code 2011 and read by downloadApk and openDownloadUrl. It is null before that
     * message arrives.
     */
    private String downloadUrl = null;

    /**
     * When true, the network and update check is skipped and the app moves straight on.
     */
    private boolean isMainReset = false;

    private Handler handler;

    private Button refreshButton;

    private TextView errorTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        NotchTools.getFullScreenTools().fullScreenUseStatus(this, null);

        isMainReset = getIntent().getBooleanExtra("ismainreset", false);

        bindViews();

        // The handler must exist before checkUpdate runs, because checkUpdate may message it right
        // away or pass it to UpdateThread.
        initHandler();

        // Acceptance is stored under "agree", so later launches skip the dialog and check for
        // updates directly.
        if (PrefsUtils.getBoolean("agree", false)) {
            checkUpdate();
        } else {
            showAgreementDialog();
        }
    }

    private void showAgreementDialog() {
        AgreementDialog dialog = AgreementDialog.newInstance(null);

        dialog.setOnAgreementListener(new AgreementDialog.OnAgreementListener() {
            @Override
            public void onUserAgreementClick() {
                // The URL is the fixed prefix, then the last path segment of url_index, then "/1"
                // for the user agreement or "/0" for the privacy policy. For example, a url_index
                // ending in "/abc" gives a path ending "/abc/1".
                String[] split = getString(R.string.url_index).split("/");

                String prefix = "https://o2o.vendor.example/wap/agreement";

                String url = prefix + "/" + split[split.length - 1] + "/1";

                Intent intent = new Intent(StartActivity.this, WebPageActivity.class);

                intent.putExtra("url", url);

                intent.putExtra("title", "用户协议");

                startActivity(intent);
            }

            @Override
            public void onPrivacyPolicyClick() {
                String[] split = getString(R.string.url_index).split("/");

                String prefix = "https://o2o.vendor.example/wap/agreement";

                String url = prefix + "/" + split[split.length - 1] + "/0";

                Intent intent = new Intent(StartActivity.this, WebPageActivity.class);

                intent.putExtra("url", url);

                intent.putExtra("title", "隐私政策");

                startActivity(intent);
            }

            @Override
            public void onAgree() {
                PrefsUtils.putBoolean("agree", true);

                checkUpdate();
            }

            @Override
            public void onDisagree() {
                finish();
            }
        });

        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onDestroy() {
        // Dropping pending messages stops a late update reply or progress message from starting
        // activities or touching dialogs after this activity is destroyed.
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Exiting takes two back presses within 2000 ms. The first press shows a toast,
            // records its time and consumes the event. For example, presses at 0 and 1500 ms exit,
            // while presses at 0 and 2500 ms show the toast twice.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();

                lastBackPressTime = System.currentTimeMillis();

                return true;
            } else {
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showDownloadProgress() {
        // The percent dialog, 0 to 100, cannot be cancelled, so it stays up until a progress of
        // 100, an error or the install step dismisses it.
        downloadDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        downloadDialog.setMax(100);

        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        downloadDialog.setTitle("app升级下载");

        downloadDialog.setProgress(-downloadDialog.getProgress());

        downloadDialog.setCancelable(false);

        downloadDialog.setCanceledOnTouchOutside(false);

        downloadDialog.setIcon(R.mipmap.ic_launcher);

        downloadDialog.setMessage("下载中，请稍后...");

        downloadDialog.show();
    }

    private void bindViews() {
        refreshButton = findViewById(R.id.flush_btn);

        errorTextView = findViewById(R.id.error_textview);

        refreshButton.setOnClickListener(this::onRefreshClicked);
    }

    private void onRefreshClicked(View view) {
        checkUpdate();
    }

    private void checkUpdate() {
        // On a reset launch the retry views are shown, but code 2012 is sent at once, so the app
        // moves on without checking for updates.
        if (isMainReset) {
            refreshButton.setVisibility(View.VISIBLE);

            errorTextView.setVisibility(View.VISIBLE);

            handler.sendEmptyMessage(2012);
        } else {
            // With no network only the refresh button and error text appear. Tapping refresh calls
            // checkUpdate again.
            if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                refreshButton.setVisibility(View.VISIBLE);

                errorTextView.setVisibility(View.VISIBLE);
            } else {
                refreshButton.setVisibility(View.GONE);

                errorTextView.setVisibility(View.GONE);

                String version = getVersionName();

                // If the version name cannot be read, the update check is skipped and the app goes
                // straight on.
                if (version != null) {
                    new UpdateThread(handler, version, getResources().getString(R.string.url_updata)).start();
                } else {
                    handler.sendEmptyMessage(2012);
                }
            }
        }
    }

    private void initHandler() {
        handler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("HandlerLeak")
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Code 2008 carries an APK path in obj. The file is handed to the installer
                    // only if isSignedLikeThisApp accepts it. A missing path or a rejected file
                    // goes on to goToMain, and installer exceptions go to Logger.logError.
                    case 2008:
                        String apkPath = (String) msg.obj;

                        if (apkPath != null) {
                            try {
                                File apkFile = new File(apkPath);

                                if (!isSignedLikeThisApp(apkFile)) {
                                    goToMain();

                                    break;
                                }

                                AndPermission.with(StartActivity.this).install().file(apkFile).start();
                            } catch (Exception e) {
                                Logger.logError(e.toString());
                            }
                        } else {
                            goToMain();
                        }

                        break;
                    // Codes 2009 and 2010 both fall back to opening downloadUrl in a browser.
                    case 2009:
                    case 2010:
                        openDownloadUrl();

                        break;
                    // Code 2011 carries the download URL in obj and the update description under
                    // "des" in its data bundle.
                    case 2011:
                        downloadUrl = (String) msg.obj;

                        showUpdateDialog(msg.getData().getString("des"));

                        break;
                    case 2012:
                        goToMain();

                        break;
                    // Code 2014 carries a percent in arg1. Reaching 100 closes the dialog.
                    case 2014:
                        if (downloadDialog != null) {
                            downloadDialog.setProgress(msg.arg1);

                            if (downloadDialog.getProgress() >= 100) {
                                downloadDialog.dismiss();
                            }
                        }

                        break;
                }
            }
        };
    }

    private void goToMain() {
        // A non-empty stored adImgUrl routes through AdActivity first; otherwise the
        // version-specific main activity opens directly. Both branches finish this screen and turn
        // off the transition animation.
        if (!TextUtils.isEmpty(PrefsUtils.getString("adImgUrl"))) {
            startActivity(new Intent(this, AdActivity.class));

            finish();

            overridePendingTransition(0, 0);
        } else {
            startActivity(new Intent(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? MainNoX5Activity.class : MainX5Activity.class));

            finish();

            overridePendingTransition(0, 0);
        }
    }

    /**
     * Falls back to the browser link when external storage is not mounted or the download cannot
     * be started.
     */
    private void downloadUpdate() {
        try {
            if (!isSdCardMounted()) {
                openDownloadUrl();

                return;
            }

            downloadApk();
        } catch (Exception e) {
            openDownloadUrl();
        }
    }

    private void downloadApk() {
        showDownloadProgress();

        // The APK is saved as customer.apk in the app's internal files directory. Progress arrives
        // as a fraction and is scaled to a percent, so 0.42 becomes 42.
        OkHttpUtils
                .get()
                .url(downloadUrl)
                .build()
                .execute(new FileCallBack(getFilesDir().getAbsolutePath(), "customer.apk") {
                    @Override
                    public void onResponse(File res, int id) {
                        installApk(res, id);
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        downloadDialog.setProgress((int) (100 * progress));
                    }

                    // On a download error the dialog closes and the browser link opens instead.
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        downloadDialog.dismiss();

                        ToastUtils.showToast("下载失败");

                        openDownloadUrl();
                    }

                    public void installApk(File file, int id) {
                        downloadDialog.dismiss();

                        // Uses the same check as code 2008: a file whose package name or
                        // signatures do not match is treated as a failed download.
                        if (!isSignedLikeThisApp(file)) {
                            ToastUtils.showToast("下载失败");

                            openDownloadUrl();

                            return;
                        }

                        try {
                            AndPermission.with(StartActivity.this).install().file(file).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @SuppressLint("NewApi")
    private void showUpdateDialog(String des) {
        String content;

        // An empty description shows only the generic notice. Otherwise the text appears under an
        // "update contents" heading.
        if (des.equals("")) {
            content = "检测到新版本";
        } else {
            content = "更新内容如下：\n" + des;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        builder.setTitle("检测到新版本");

        builder.setMessage(content);

        builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadUpdate();

                dialog.dismiss();
            }
        });

        // Cancelling, or dismissing the dialog, skips the update and opens the main activity
        // directly, without the ad screen that goToMain would show.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(StartActivity.this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? MainNoX5Activity.class : MainX5Activity.class);

                startActivity(intent);

                dialog.dismiss();

                finish();

                overridePendingTransition(0, 0);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();

                Intent intent = new Intent(StartActivity.this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? MainNoX5Activity.class : MainX5Activity.class);

                startActivity(intent);

                dialog.dismiss();

                finish();

                overridePendingTransition(0, 0);
            }
        });

        builder.create().show();

        // Requests the storage permission group right after the dialog appears, without waiting
        // for the result.
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.STORAGE)
                .start();
    }

    /**
     * Opens downloadUrl in an external viewer and finishes, so every fallback ends this screen.
     */
    private void openDownloadUrl() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));

        finish();
    }

    /**
     * Returns true only when all of these hold: the archive parses, its package name equals this
     * app's, it has at least one signature, and its signature array equals the installed one
     * element by element. Any exception, such as an unreadable file, counts as false.
     */
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager manager = getPackageManager();

            PackageInfo archive = manager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);

            PackageInfo installed = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);

            return archive != null
                    && getPackageName().equals(archive.packageName)
                    && archive.signatures != null
                    && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any state other than MEDIA_MOUNTED, including a read-only mount, counts as not mounted.
     */
    private boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns null on failure, which checkUpdate treats as a reason to skip the update check.
     */
    private String getVersionName() {
        PackageManager manager = getPackageManager();

        try {
            PackageInfo packageInfo = manager.getPackageInfo(getPackageName(), 0);

            return packageInfo.versionName;
        } catch (Exception e) {
            return null;
        }
    }
}
