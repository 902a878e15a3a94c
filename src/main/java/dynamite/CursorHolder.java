/*
 * Holds one public, mutable Cursor reference that starts as null.
 */
package dynamite;

import android.database.Cursor;

public final class CursorHolder {
    public Cursor cursor;

    public CursorHolder(CursorHolderOwner owner) {
        cursor = null;
    }
}
