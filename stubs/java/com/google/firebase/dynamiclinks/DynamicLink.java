/*
 * Stand-in for Firebase Dynamic Links, a hosted link service that is not rebuilt here: a short
 * link is made under the given domain prefix and stands for the deep link it was built from.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class DynamicLink {
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static class AndroidParameters {
        final String packageName;

        AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static class Builder {
            private final String packageName;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }

    public static class Builder {
        private final FirebaseDynamicLinks links;
        private Uri link;
        private String domainUriPrefix;

        Builder(FirebaseDynamicLinks links) {
            this.links = links;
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
         * The parameters are dropped here, whereas Firebase puts the Android package into the link
         * it builds.
         */
        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            return this;
        }

        /**
         * A path of 4 characters for SHORT, 17 for UNGUESSABLE, under the domain prefix.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            if (link == null || domainUriPrefix == null) {
                return Tasks.forException(new IllegalArgumentException("link and domain prefix are needed"));
            }
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < (suffix == ShortDynamicLink.Suffix.SHORT ? 4 : 17); i++) {
                code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            final Uri shortLink = Uri.parse(domainUriPrefix).buildUpon().appendPath(code.toString()).build();
            synchronized (links.shortLinks) {
                links.shortLinks.put(shortLink, link);
            }
            return Tasks.forResult((ShortDynamicLink) new ShortDynamicLink() {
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
}
