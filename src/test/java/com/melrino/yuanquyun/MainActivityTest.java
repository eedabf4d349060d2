/*
 * Robolectric tests for the app's launch activity: its system bar colors and how it saves files
 * downloaded in its WebView. Each download test calls start() first, which sets webView and
 * resolver, then download() and inserted(). download() fires the WebView's DownloadListener and
 * reads back the fetch script the activity evaluated. It then answers that script through the
 * YuanquyunScripts interface and returns the toast that followed. Saved files are checked through
 * the shadow resolver's MediaStore inserts, or, with SDK_INT forced to P, in the public Downloads
 * directory.
 */
package com.melrino.yuanquyun;

import static android.os.Looper.getMainLooper;
import static android.provider.MediaStore.MediaColumns.DISPLAY_NAME;
import static android.provider.MediaStore.MediaColumns.MIME_TYPE;
import static android.provider.MediaStore.MediaColumns.RELATIVE_PATH;
import static android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final byte[] CSV = "a,b\n1,2\n".getBytes();
    /**
     * A JSON string literal holding the Base64 of CSV, which is the form JSON.stringify gives for
     * a string. NO_WRAP keeps line breaks out of it.
     */
    private static final String ANSWER = "\"" + Base64.encodeToString(CSV, Base64.NO_WRAP) + "\"";

    private WebView webView;
    private ShadowContentResolver resolver;

    private void start() throws Exception {
        Activity activity = Launch.controller().setup().get();
        webView = ((MainActivity) activity).getBridge().getWebView();
        resolver = shadowOf(activity.getContentResolver());
    }

    /**
     * Starts a download in the web view, settles the fetch script's Promise as the page would, by
     * handing the answer to the interface with the id that the script names, and returns the toast.
     */
    private String download(String url, String disposition, String mime, String answer) throws Exception {
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", disposition, mime, 0);
        // Lets queued main-thread work run, so the fetch script has been evaluated before it is
        // read.
        shadowOf(getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // (?s) lets .* span line breaks, and the whole script is replaced by the captured digits.
        // For example, "...then(v=>YuanquyunScripts.deliver(7,JSON.stringify(v)))" becomes "7". A
        // script without that ending makes parseInt throw.
        int id = Integer.parseInt(script.replaceAll("(?s).*\\.then\\(v=>YuanquyunScripts\\.deliver\\((\\d+),JSON\\.stringify\\(v\\)\\)\\)", "$1"));
        Object scripts = shadowOf(webView).getJavascriptInterface("YuanquyunScripts");
        Method deliver = scripts.getClass().getMethod("deliver", int.class, String.class);
        // WebView exposes only methods with this annotation to page scripts, so an unannotated
        // deliver would not be reachable from the page.
        assertTrue(deliver.isAnnotationPresent(JavascriptInterface.class));
        // The interface object's class need not be public, so the reflective call is given access.
        deliver.setAccessible(true);
        deliver.invoke(scripts, id, answer);
        shadowOf(getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private ContentValues inserted(int index) {
        return resolver.getInsertStatements().get(index).getContentValues();
    }

    @Test
    public void startsFromLauncherWithDarkSystemBars() throws Exception {
        ActivityController<? extends Activity> controller = Launch.controller().create();
        Window window = controller.get().getWindow();
        int light = APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS;
        window.getInsetsController().setSystemBarsAppearance(light, light);
        controller.start().resume().visible();
        shadowOf(getMainLooper()).idle();

        assertEquals(MainActivity.class, controller.get().getClass());
        assertEquals(0xFF0F141B, window.getStatusBarColor());
        assertEquals(0xFF0F141B, window.getNavigationBarColor());
        assertEquals(0xFF0F141B, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
        assertEquals(0, window.getInsetsController().getSystemBarsAppearance() & light);
    }

    @Test
    public void savesDownloadThroughMediaStore() throws Exception {
        start();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Bytes written to the inserted row with id 1 are collected in saved.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved);

        // The quote and backslash in the URL check escaping. ' must become \' and \ must become \\
        // inside the single-quoted fetch literal asserted on the next line.
        assertEquals("已保存到下载目录：r.csv", download("https://h/x?q='\\", "attachment; filename=r.csv", "text/csv", ANSWER));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("fetch('https://h/x?q=\\'\\\\')"));
        assertArrayEquals(CSV, saved.toByteArray());
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertEquals("r.csv", inserted(0).getAsString(DISPLAY_NAME));
        assertEquals("text/csv", inserted(0).getAsString(MIME_TYPE));
        assertEquals(Environment.DIRECTORY_DOWNLOADS, inserted(0).getAsString(RELATIVE_PATH));
    }

    @Test
    public void failedAnswersToastAndSaveNothing() throws Exception {
        start();
        // The three answers are a string with the ERR: prefix, a null answer and "a", which is not
        // valid Base64. Each should give its own toast and no insert.
        assertEquals("下载失败：HTTP 404", download("https://h/x", null, "text/csv", "\"ERR:HTTP 404\""));
        assertEquals("下载失败：无数据", download("https://h/x", null, "text/csv", null));
        assertEquals("下载失败：bad base-64", download("https://h/x", null, "text/csv", "\"a\""));
        assertTrue(resolver.getInsertStatements().isEmpty());
    }

    @Test
    public void namesFileFromDispositionOrGeneratesOne() throws Exception {
        start();
        // Matching should ignore case, drop the quotes and keep only the part after the last / or
        // \, giving out.csv.
        download("https://h/x", "Attachment; FILENAME=\"dir/sub\\out.csv\"", "text/csv", ANSWER);
        // With no disposition, or the rejected name "..", the expected name is built from a
        // date-time stamp plus an extension that follows the MIME type.
        download("https://h/x", null, "text/csv", ANSWER);
        download("https://h/x", "attachment; filename=\"..\"", "text/plain", ANSWER);
        // With a null MIME type, the stored type is still expected to be text/csv for a.csv.
        download("https://h/x", "attachment; filename=a.csv", null, ANSWER);

        assertEquals("out.csv", inserted(0).getAsString(DISPLAY_NAME));
        assertTrue(inserted(1).getAsString(DISPLAY_NAME).matches("yuanquyun-export-\\d{8}-\\d{6}\\.csv"));
        assertTrue(inserted(2).getAsString(DISPLAY_NAME).matches("yuanquyun-export-\\d{8}-\\d{6}\\.txt"));
        assertEquals("text/csv", inserted(3).getAsString(MIME_TYPE));
    }

    @Test
    public void beforeAndroid10SavesIntoPublicDownloads() throws Exception {
        start();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is restored in finally to keep the older-Android path
        // from leaking into other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertEquals("已保存到下载目录：old.csv", download("https://h/x", "filename=old.csv", "text/csv", ANSWER));
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "old.csv");
            assertArrayEquals(CSV, Files.readAllBytes(saved.toPath()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
