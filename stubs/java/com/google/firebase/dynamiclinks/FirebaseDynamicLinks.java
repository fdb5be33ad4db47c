/*
 * Stand-in for Firebase Dynamic Links, a hosted link service that is not rebuilt here: a short
 * link is made under the given domain prefix and stands for the deep link it was built from.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();
    /**
     * short link -> the deep link it stands for
     */
    final Map<Uri, Uri> shortLinks = new HashMap<>();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    /**
     * The link in the intent's data, resolved to its deep link when it is a short link made here;
     * no data gives no link.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            return Tasks.forResult(null);
        }
        Uri deepLink;
        synchronized (shortLinks) {
            deepLink = shortLinks.get(data);
        }
        return Tasks.forResult(new PendingDynamicLinkData(deepLink != null ? deepLink : data));
    }
}
