/*
 * Collects the content URIs and their MIME types carried by an Intent. It tries three sources in
 * turn: the EXTRA_STREAM list, then ClipData items, then the intent's single data URI. If none of
 * them yields a URI, uris stays null and mimeTypes is an empty array.
 */
package unnamed;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class IntentUris {

    public final Uri[] uris;
    public final String[] mimeTypes;

    public IntentUris(Intent intent) {
        Uri[] uris = null;
        String[] mimeTypes = new String[0];
        if (intent.hasExtra(Intent.EXTRA_STREAM)) {
            // In this path mimeTypes is sized to match but every entry stays null; for example,
            // two stream URIs give mimeTypes {null, null}.
            ArrayList<Parcelable> uriExtras = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uriExtras != null && !uriExtras.isEmpty()) {
                uris = new Uri[uriExtras.size()];
                mimeTypes = new String[uris.length];
                int i = 0;
                for (Parcelable extra : uriExtras) {
                    uris[i++] = (Uri) extra;
                }
            }
        }
        if (uris == null) {
            // ClipData is only consulted when the stream extra was absent or empty.
            ClipData cd = intent.getClipData();
            List<Uri> clipUris = new ArrayList<Uri>();
            Uri[] emptyUris = new Uri[0];
            if (cd != null) {
                int n = cd.getItemCount();
                // A ClipData with zero items leaves mimeTypes empty and uris null, because
                // clipUris stays empty.
                mimeTypes = new String[n];
                for (int i = 0; i < n; i++) {
                    ClipData.Item item = cd.getItemAt(i);
                    // An item's URI may be null, and null entries are kept, so uris[i] and
                    // mimeTypes[i] stay aligned by index.
                    Uri uri = item.getUri();
                    mimeTypes[i] = item.getIntent() != null ? item.getIntent().getType() : null;
                    clipUris.add(uri);
                }
            } else if (intent.getData() != null) {
                clipUris.add(intent.getData());
                // The single data URI takes the intent's own type, which may be null.
                mimeTypes = new String[]{intent.getType()};
            }
            if (!clipUris.isEmpty()) {
                uris = clipUris.toArray(emptyUris);
            }
        }
        this.uris = uris;
        this.mimeTypes = mimeTypes;
    }
}
