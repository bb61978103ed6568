// Stand-in for Firebase Dynamic Links (see FirebaseDynamicLinks): the link builder.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {

	private DynamicLink() {
	}

	public static final class Builder {
		private Uri link;
		private String domainUriPrefix;

		Builder() {
		}

		public Builder setLink(Uri link) {
			this.link = link;
			return this;
		}

		public Builder setDomainUriPrefix(String domainUriPrefix) {
			this.domainUriPrefix = domainUriPrefix;
			return this;
		}

		/**
		 * Ignored in this stub, while the SDK adds these parameters to the link.
		 */
		public Builder setAndroidParameters(AndroidParameters parameters) {
			return this;
		}

		/** The domain prefix with the long link in "link": FirebaseDynamicLinks.getDynamicLink reads it back. */
		public Task<ShortDynamicLink> buildShortDynamicLink() {
			// Completes at once, without the SDK's server call.
			final Uri shortLink = Uri.parse(domainUriPrefix + "/?link=" + Uri.encode(link.toString()));
			return Tasks.<ShortDynamicLink>forResult(new ShortDynamicLink() {
				@Override
				public Uri getShortLink() {
					return shortLink;
				}

				@Override
				public Uri getPreviewLink() {
					return shortLink.buildUpon().appendQueryParameter("d", "1").build();
				}
			});
		}
	}

	public static final class AndroidParameters {

		private AndroidParameters() {
		}

		public static final class Builder {
			public AndroidParameters build() {
				return new AndroidParameters();
			}
		}
	}
}
