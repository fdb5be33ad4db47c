/*
 * Stand-in for Firebase Dynamic Links, a hosted link service that is not rebuilt here: a short
 * link is made under the given domain prefix and stands for the deep link it was built from.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
