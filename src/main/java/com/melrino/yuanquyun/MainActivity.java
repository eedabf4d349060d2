/*
 * Turns downloads started in the Capacitor WebView into files in the public Downloads folder, and
 * gives the window dark system bars. Setup is posted from onCreate and registers a JavaScript
 * interface and a download listener. For each download, the page fetches the URL and returns the
 * body as base64. evaluateAsync files a callback under a fresh id that the script passes back
 * through deliver, and that callback decodes, names and saves the bytes. pendingScripts and
 * nextScriptId are touched on the UI thread alone, and every failure ends in a toast rather than
 * an exception.
 */
package com.melrino.yuanquyun;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends BridgeActivity {
    // Callbacks of scripts run by evaluateAsync, by the id that the script hands back.
    private final Map<Integer, ValueCallback<String>> pendingScripts = new HashMap<>();
    /**
     * Ids count up from 0 and each is removed once delivered, so a script whose promise never
     * settles leaves its callback in the map.
     */
    private int nextScriptId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The post runs after onCreate returns; attachDownloadListener returns quietly if the
        // bridge or its WebView is still absent.
        getWindow().getDecorView().post(() -> {
            applyDarkSystemBars();
            attachDownloadListener();
        });
    }

    private void applyDarkSystemBars() {
        try {
            Window window = getWindow();
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
            controller.setAppearanceLightStatusBars(false);
            controller.setAppearanceLightNavigationBars(false);
            // Fully opaque ARGB value, shared by the window background and both bars so they
            // match; light icons were chosen just above for contrast.
            int dark = 0xFF0F141B;
            window.setBackgroundDrawable(new ColorDrawable(dark));
            window.setStatusBarColor(dark);
            window.setNavigationBarColor(dark);
        } catch (Exception ignored) {}
    }

    private void attachDownloadListener() {
        try {
            Bridge bridge = getBridge();
            if (bridge == null || bridge.getWebView() == null) return;
            WebView webView = bridge.getWebView();
            // Added at start, as a page sees only the interfaces present when it loads.
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void deliver(int id, String value) {
                    // JavascriptInterface methods run on a background thread, so the map is read
                    // on the UI thread instead; remove makes each callback fire once, and an
                    // unknown or repeated id is ignored.
                    runOnUiThread(() -> {
                        ValueCallback<String> callback = pendingScripts.remove(id);
                        if (callback != null) callback.onReceiveValue(value);
                    });
                }
            }, "YuanquyunScripts");
            // The URL is handed to the page's own fetch, so the request is made in the page's
            // context, which can also read blob: URLs the page created.
            webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                try {
                    fetchAndSave(webView, url, contentDisposition, mimetype);
                } catch (Exception exception) {
                    runOnUiThread(() -> Toast.makeText(this, "下载失败：" + exception.getMessage(), Toast.LENGTH_LONG).show());
                }
            });
        } catch (Exception ignored) {}
    }

    private void fetchAndSave(WebView webView, String url, String contentDisposition, String mimetype) {
        // Backslashes are escaped before quotes so the URL stays intact inside a single-quoted JS
        // literal; for example a'b becomes a\'b, and the reverse order would double the added
        // backslash.
        String safe = url.replace("\\", "\\\\").replace("'", "\\'");
        // Bytes become a binary string in 8192-byte chunks to bound the argument count of apply,
        // then btoa; any failure resolves to a string starting with ERR:.
        String script = "(async()=>{try{const r=await fetch('" + safe + "');if(!r.ok) return 'ERR:HTTP '+r.status;const buf=await r.arrayBuffer();const u8=new Uint8Array(buf);let bin='';for(let i=0;i<u8.length;i+=8192){bin+=String.fromCharCode.apply(null,u8.subarray(i,i+8192));}return btoa(bin);}catch(e){return 'ERR:'+((e&&e.message)||e);}})()";
        runOnUiThread(() -> evaluateAsync(webView, script, value -> {
            // The value is JSON, so a string arrives quoted; "\"ERR:HTTP 404\"" with its first 5
            // and last character dropped gives HTTP 404.
            String result = value == null ? "null" : value;
            try {
                if (result.startsWith("\"ERR:")) {
                    toast("下载失败：" + result.substring(5, result.length() - 1));
                    return;
                }
                if (result.equals("null") || result.equals("undefined")) {
                    toast("下载失败：无数据");
                    return;
                }
                // The base64 alphabet holds nothing JSON escapes, so stripping the two quotes
                // leaves the exact btoa output.
                String base64 = result.substring(1, result.length() - 1);
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                String filename = fileNameFrom(contentDisposition, mimetype);
                saveBytes(filename, mimetype, bytes);
                toast("已保存到下载目录：" + filename);
            } catch (Exception exception) {
                toast("下载失败：" + exception.getMessage());
            }
        }));
    }

    /**
     * evaluateJavascript does not await a Promise and would hand on "{}", so the script hands its
     * settled value back through the YuanquyunScripts interface, JSON-encoded as
     * evaluateJavascript would encode it. Runs on the UI thread.
     */
    private void evaluateAsync(WebView webView, String script, ValueCallback<String> callback) {
        int id = nextScriptId++;
        pendingScripts.put(id, callback);
        // The script must be an expression yielding a Promise for .then to attach; the direct
        // result is not needed, hence the null callback.
        webView.evaluateJavascript(script + ".then(v=>YuanquyunScripts.deliver(" + id + ",JSON.stringify(v)))", null);
    }

    private String fileNameFrom(String contentDisposition, String mimetype) {
        if (contentDisposition != null) {
            // Case-insensitive match; 9 is the length of "filename=", and what follows it up to the
            // next ';' is taken.
            int idx = contentDisposition.toLowerCase(Locale.ROOT).indexOf("filename=");
            if (idx >= 0) {
                // For 'attachment; filename="a b.csv"; size=3' this yields a b.csv.
                String name = contentDisposition.substring(idx + 9).split(";", 2)[0].trim().replace("\"", "");
                // Any path prefix is dropped, so "../x/r.csv" becomes r.csv; an empty name, "." or
                // ".." falls through to a generated name.
                name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
                if (!name.isEmpty() && !name.equals(".") && !name.equals("..")) return name;
            }
        }
        String ext = mimetype != null && mimetype.contains("csv") ? "csv" : "txt";
        // Local time to the second, so two fallback downloads in the same second get the same
        // name.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        return "yuanquyun-export-" + stamp + "." + ext;
    }

    private void saveBytes(String filename, String mimetype, byte[] bytes) throws Exception {
        if (mimetype == null || mimetype.isEmpty()) mimetype = "text/csv";
        // From API 29, the file is written as a MediaStore Downloads entry without a direct path;
        // older versions write to the public directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimetype);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            ContentResolver resolver = getContentResolver();
            Uri target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (target == null) throw new Exception("无法创建下载记录");
            try (OutputStream stream = resolver.openOutputStream(target)) {
                if (stream == null) throw new Exception("无法写入下载目录");
                stream.write(bytes);
            }
            return;
        }
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!directory.exists() && !directory.mkdirs()) throw new Exception("下载目录不可写");
        // FileOutputStream replaces any existing file of the same name.
        try (FileOutputStream stream = new FileOutputStream(new File(directory, filename))) {
            stream.write(bytes);
        }
    }

    private void toast(String message) {
        // Posting to the UI thread lets the callbacks above call this from any thread.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }
}
