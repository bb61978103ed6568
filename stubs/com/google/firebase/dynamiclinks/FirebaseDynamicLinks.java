// Stand-in for Firebase Dynamic Links (firebase-dynamic-links; its short-link service is a Google
// server reached through Play services, which can't be had here). A short link is made from the
// long link itself: the builder's domain prefix with the long link in its "link" query parameter,
// so each long link gives its own short link, and getDynamicLink reads the long link back from an
// intent that carries one (null data otherwise), in any later start too.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

	private static FirebaseDynamicLinks instance;

	public static synchronized FirebaseDynamicLinks getInstance() {
		if (instance == null) {
			instance = new FirebaseDynamicLinks();
		}
		return instance;
	}

	public DynamicLink.Builder createDynamicLink() {
		return new DynamicLink.Builder();
	}

	public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
		Uri data = intent != null ? intent.getData() : null;
		String link = data != null && data.isHierarchical() ? data.getQueryParameter("link") : null;
		return Tasks.forResult(link != null ? new PendingDynamicLinkData(Uri.parse(link)) : null);
	}
}
