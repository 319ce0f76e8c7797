// Stand-in for the system's document provider that the picker hands documents from:
// content://AUTHORITY/NAME is the file NAME in one private folder.
package kr.alnemex.ledger;

import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.*;

public class Docs extends ContentProvider {
    File file(Uri u) { return new File(getContext().getDir("docs", Context.MODE_PRIVATE), u.getPath()); }
    @Override public boolean onCreate() { return true; }
    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException { return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.parseMode(mode)); }
    /**
     * This stub ignores the projection and always returns only the _display_name column. A real
     * document provider returns the requested columns.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { MatrixCursor c = new MatrixCursor(new String[]{"_display_name"}); if (file(u).exists()) c.addRow(new Object[]{u.getLastPathSegment()}); return c; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
