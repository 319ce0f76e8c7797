/*
 * An Android activity shows a bundled HTML page in a WebView and gives it a "Phone" JavaScript
 * bridge to read and write one spreadsheet document picked through the system document picker. The
 * linked document URI is kept in shared preferences, so it is reopened on the next launch, and the
 * page is told to reload whenever the link changes. Each save first checks that the file still
 * matches the bytes from the last load. It then keeps those bytes as a private backup file, writes
 * the new content and checks the write by reading it back.
 */
package kr.alnemex.ledger;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class Main extends Activity {
    /**
     * The field doc is volatile because onActivityResult sets it on the UI thread while bridge
     * calls read it on another thread. The field last holds the bytes from the most recent load,
     * and save refuses to write unless the file still equals them. The field ready stops onResume
     * from calling into a page that has not finished loading.
     */
    WebView view; SharedPreferences pref; volatile Uri doc; byte[] last; boolean ready;
    static String mime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        pref = getSharedPreferences("book", MODE_PRIVATE);
        if (pref.contains("uri")) doc = Uri.parse(pref.getString("uri", ""));
        getWindow().setStatusBarColor(0xFF15594E);
        view = new WebView(this); setContentView(view);
        WebSettings s = view.getSettings();
        // Together with shouldOverrideUrlLoading returning true, these settings keep the WebView
        // on the bundled page, with no navigation, network, file or content access.
        s.setJavaScriptEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setBlockNetworkLoads(true);
        view.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
            @Override public void onPageFinished(WebView v, String u) { ready = true; js("reloadBook()"); }
        });
        view.addJavascriptInterface(new Bridge(), "Phone");
        view.loadUrl("file:///android_asset/index.html");
    }
    void js(String code) { view.evaluateJavascript(code, null); }
    @Override public void onResume() { super.onResume(); if (ready) js("resumeBook()"); }
    @Override public void onBackPressed() { js("back()"); }

    // Reads the whole stream, refusing anything larger than about 6 MB.
    byte[] read(InputStream in) throws Exception { try (in; ByteArrayOutputStream out=new ByteArrayOutputStream()){ byte[] b=new byte[16384]; int n; long t=0; while((n=in.read(b))!=-1){ out.write(b,0,n); t+=n; if(t>6_000_000) throw new IOException(); } return out.toByteArray(); } }
    byte[] bytes(Uri u) throws Exception { return read(getContentResolver().openInputStream(u)); }
    // Writes and then reads back to verify the content actually landed.
    void put(Uri u, byte[] data) throws Exception { try (OutputStream out=getContentResolver().openOutputStream(u,"wt")) { out.write(data); } if(!Arrays.equals(bytes(u),data)) throw new IOException(); }

    /**
     * Request codes equal the pick mode: 1 opens an existing document, 2 creates a new one from
     * the blank asset, and 3 exports the backup.
     */
    @Override public void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (result != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        try {
            if (code == 3) {
                // Exporting copies the private backup into the chosen document and returns without
                // relinking it.
                put(uri, read(openFileInput("previous"))); js("notice('백업 사본을 저장했어.')"); return;
            }
            if (code == 2) put(uri, read(getAssets().open("blank.xlsx")));
            // The permission is made persistent so the saved URI still works after a restart, and
            // the grant flags are masked down to read and write.
            getContentResolver().takePersistableUriPermission(uri, data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            doc = uri; pref.edit().putString("uri", uri.toString()).apply(); js("reloadBook()");
        } catch (Exception ignored) { js("notice('파일을 열 수 없어. 내장 저장공간의 문서 폴더를 선택해 줘.')"); }
    }

    public class Bridge {
        /**
         * The mode is passed on as the request code, which onActivityResult later reads back.
         */
        @JavascriptInterface public void pick(final int mode) { runOnUiThread(() -> {
            Intent i = new Intent(mode == 1 ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE); i.setType(mime);
            if (mode != 1) i.putExtra(Intent.EXTRA_TITLE, mode == 2 ? "경조사비.xlsx" : "이전장부.xlsx");
            try { startActivityForResult(i, mode); } catch (Exception e) { js("notice('파일 선택기를 열 수 없어.')"); }
        }); }
        @JavascriptInterface public void finishApp() { runOnUiThread(Main.this::finish); }
        @JavascriptInterface public boolean backup() { return getFileStreamPath("previous").exists(); }
        @JavascriptInterface public String filename() { if(doc==null)return""; try (Cursor c=getContentResolver().query(doc,new String[]{"_display_name"},null,null,null)) { if(c.moveToFirst()) return c.getString(0); } catch(Exception ignored){} return "경조사비.xlsx"; }
        // "" means no document is linked, "!" means it could not be read.
        @JavascriptInterface public synchronized String load() { last=null; if(doc==null)return""; try{ last=bytes(doc); return Base64.encodeToString(last,Base64.NO_WRAP);}catch(Exception e){return"!";} }
        // Keeps the previous content as a backup, writes the new one and restores the old one if writing fails.
        @JavascriptInterface public synchronized String save(String b64) {
            // The backup is written to "temp" and synced, then renamed to "previous", so a partial
            // write never replaces the old backup. If writing the new bytes fails, the old bytes
            // are written back. If that restore also fails, the backup message is returned;
            // otherwise the error falls through to the generic message.
            try { Uri target=doc; if(last==null||!Arrays.equals(last,bytes(target)))return "파일이 바뀌었어. 새로고침한 뒤 다시 수정해 줘."; byte[] next=Base64.decode(b64,Base64.NO_WRAP); try(FileOutputStream out=openFileOutput("temp",MODE_PRIVATE)){out.write(last);out.getFD().sync();} if(!getFileStreamPath("temp").renameTo(getFileStreamPath("previous")))throw new IOException(); try{put(target,next);}catch(Exception e){ try{put(target,last);}catch(Exception restore){return "저장 실패. 파일 메뉴에서 직전 백업을 꺼내 확인해 줘.";} throw e;} last=next; return "";
            } catch(Exception e){ return "저장하지 못했어. 파일 연결과 쓰기 권한을 확인해 줘."; }
        }
    }
}
