package utils;

import android.content.Intent;
import android.net.Uri;

import com.dradevik.mcpeaddons.event.EventManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

/**
 * Event invitation links: createShortLink builds a short link that carries the inviting user's
 * id, and handleIntent stores that id as the event host when the app is opened from such a link.
 */
public class DynamicLinkHelper {

    private static DynamicLinkHelper instance;

    public static DynamicLinkHelper getInstance() {
        if (instance == null) {
            instance = new DynamicLinkHelper();
        }
        return instance;
    }

    public void handleIntent(Intent intent) {
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData data) {
                        // data is null when the app was not opened from a link.
                        if (data != null && data.getLink() != null) {
                            String hostUserId = data.getLink().getQueryParameter("userid");
                            DebugLog.logDebug(DebugLog.getTag(), "Dynamic link " + data.getLink());
                            if (hostUserId != null) {
                                EventManager.getInstance().setHostUserId(hostUserId);
                            }
                        }
                    }
                });
    }

    public void createShortLink(String userId, OnCompleteListener<ShortDynamicLink> listener) {
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse("https://share.example/event?userid=" + Uri.encode(userId)))
                .setDomainUriPrefix("https://invite.links.example")
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
                .buildShortDynamicLink()
                .addOnCompleteListener(listener);
    }
}
