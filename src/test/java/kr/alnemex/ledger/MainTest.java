package kr.alnemex.ledger;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import java.io.File;
import java.nio.file.Files;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * run is kept so that tests can pause and resume the same activity.
     */
    ActivityController<Main> run; Main main; Main.Bridge phone;

    @Before public void start() {
        Robolectric.setupContentProvider(Docs.class, "docs");
        main = (run = Robolectric.buildActivity(Main.class).setup()).get();
        phone = (Main.Bridge) shadowOf(main.view).getJavascriptInterface("Phone");
    }
    File file(String name) { return new File(main.getDir("docs", MODE_PRIVATE), name); }
    Uri doc(String name, String text) throws Exception { Files.writeString(file(name).toPath(), text); return Uri.parse("content://docs/" + name); }
    String text(String name) throws Exception { return Files.readString(file(name).toPath()); }
    /**
     * This is null until the WebView has evaluated any script, as backFinishAndResume relies on.
     */
    String js() { return shadowOf(main.view).getLastEvaluatedJavascript(); }
    Intent pick(int mode, int result, Uri answer) {
        // getNextStartedActivity dequeues, so each call expects phone.pick to have started exactly
        // one activity.
        phone.pick(mode); Intent asked = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(asked, result, new Intent().setData(answer).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        return asked;
    }
    /**
     * Stands in for the page finishing loading; only after this does resuming evaluate
     * resumeBook().
     */
    void loaded() { shadowOf(main.view).getWebViewClient().onPageFinished(main.view, ""); }

    @Test public void startsThePageAndReopensTheLinkedBook() {
        assertEquals("file:///android_asset/index.html", shadowOf(main.view).getLastLoadedUrl());
        var s = main.view.getSettings();
        assertTrue(s.getJavaScriptEnabled() && !s.getAllowFileAccess() && !s.getAllowContentAccess() && s.getBlockNetworkLoads());
        loaded(); assertEquals("reloadBook()", js());
        main.pref.edit().putString("uri", "content://docs/a.xlsx").commit();
        // A second activity built after the preference is stored reads it back into doc.
        assertEquals("content://docs/a.xlsx", Robolectric.buildActivity(Main.class).setup().get().doc.toString());
    }

    @Test public void opensABook() throws Exception {
        Uri u = doc("a.xlsx", "book");
        // A cancelled result leaves doc null.
        pick(1, RESULT_CANCELED, u); assertNull(main.doc);
        Intent asked = pick(1, RESULT_OK, u);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction()); assertEquals(Main.mime, asked.getType());
        assertEquals(u, main.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(u.toString(), main.pref.getString("uri", "")); assertEquals("reloadBook()", js());
        // filename gives the last path segment of the linked document.
        assertEquals("Ym9vaw==", phone.load()); assertEquals("a.xlsx", phone.filename());
    }

    @Test public void makesANewBookFromTheBlankOne() throws Exception {
        Uri u = Uri.parse("content://docs/new.xlsx");
        assertEquals("경조사비.xlsx", pick(2, RESULT_OK, u).getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(u, main.doc); assertArrayEquals(main.getAssets().open("blank.xlsx").readAllBytes(), Files.readAllBytes(file("new.xlsx").toPath()));
        // No folder "no" exists in the docs folder, so this document cannot be written; doc keeps
        // the previous URI and the page is shown a notice.
        pick(2, RESULT_OK, Uri.parse("content://docs/no/b.xlsx"));
        assertEquals(u, main.doc); assertTrue(js().startsWith("notice('파일을 열 수 없어."));
    }

    @Test public void savesKeepingTheOldBytesAsBackup() throws Exception {
        // With no document linked, load gives an empty string.
        assertEquals("", phone.load());
        // backup stays false until a save succeeds.
        pick(1, RESULT_OK, doc("a.xlsx", "old")); phone.load(); assertFalse(phone.backup());
        assertEquals("", phone.save("bmV3")); assertEquals("new", text("a.xlsx")); assertTrue(phone.backup());
        // Changing the file after it was loaded makes the next save refuse with a notice and leave
        // the file as it is.
        doc("a.xlsx", "other");
        assertTrue(phone.save("").startsWith("파일이 바뀌었어.")); assertEquals("other", text("a.xlsx"));
        // A URI whose file does not exist makes load return "!".
        main.doc = Uri.parse("content://docs/gone.xlsx"); assertEquals("!", phone.load());
    }

    @Test public void exportsTheBackup() throws Exception {
        Uri a = doc("a.xlsx", "old"); pick(1, RESULT_OK, a); phone.load(); phone.save("bmV3");
        // The exported copy holds the bytes from before the save, and doc stays on a.xlsx.
        Intent asked = pick(3, RESULT_OK, Uri.parse("content://docs/copy.xlsx"));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction()); assertEquals("이전장부.xlsx", asked.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("old", text("copy.xlsx")); assertEquals(a, main.doc); assertEquals("notice('백업 사본을 저장했어.')", js());
    }

    @Test public void backFinishAndResume() {
        run.pause().resume(); assertNull(js());
        loaded(); run.pause().resume(); assertEquals("resumeBook()", js());
        // Back is passed to the page as back(), and the activity finishes only when the page calls
        // finishApp.
        main.onBackPressed(); assertEquals("back()", js());
        phone.finishApp(); assertTrue(main.isFinishing());
    }
}
