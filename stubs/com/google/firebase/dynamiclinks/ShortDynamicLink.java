// Stand-in for Firebase Dynamic Links (see FirebaseDynamicLinks): a built short link.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {

	Uri getShortLink();

	Uri getPreviewLink();
}
