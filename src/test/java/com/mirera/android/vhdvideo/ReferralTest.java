/*
 * Checks the app's referral flow with Robolectric: a screen is built, the main looper is idled so
 * posted sign-in, link and database callbacks run, and the results are read back. Shared text is
 * unwrapped from the chooser the app started. Short links are resolved to their deep links through
 * Firebase Dynamic Links, and stored values are read through a database listener. Each test
 * compares the deep link's or record's referrer with the uid of whoever is signed in afterwards,
 * so sign-in must have finished by then.
 */
package com.mirera.android.vhdvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Referring a friend, the referral screen and the incoming referral link.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {
    /**
     * The leading space is part of the expected text: both share tests match it exactly, and the
     * refer-a-friend test cuts it off by its length to get the link.
     */
    private static final String PREFIX = " Enjoy better network performance. Use my referrer link: ";
    @Rule
    public final AppHost host = new AppHost();

    /**
     * The text that a share chooser the app started carries.
     */
    private static String sharedText(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser carries the real share intent in EXTRA_INTENT; asserting both actions makes a
        // wrong intent fail here rather than as a null text later.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static Uri deepLink(Uri link) {
        // getResult() is read at once, so the resolution task must already be complete when
        // getDynamicLink returns; an unfinished Task throws instead of waiting.
        PendingDynamicLinkData data = FirebaseDynamicLinks.getInstance()
                .getDynamicLink(new Intent(Intent.ACTION_VIEW, link)).getResult();
        return data.getLink();
    }

    @Test
    public void referAFriendSharesAShortLinkCarryingTheSignedInUid() {
        // the app signs in as it starts
        DroidProxyActivity launcher = Robolectric.buildActivity(DroidProxyActivity.class).setup().get();
        // Lets the launcher's posted sign-in work run before its next started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Building the main screen from the launcher's own intent gives it the same extras the app
        // passes.
        VPNOnOffActivity main = Robolectric.buildActivity(VPNOnOffActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.refer).performClick();
        // Idling again lets the short-link creation complete and the chooser start.
        shadowOf(Looper.getMainLooper()).idle();

        String text = sharedText(shadowOf(main).getNextStartedActivity());
        assertTrue(text.startsWith(PREFIX));
        Uri shortLink = Uri.parse(text.substring(PREFIX.length()));
        assertEquals("refer-links.example", shortLink.getHost());
        Uri deep = deepLink(shortLink);
        assertTrue(deep.toString().startsWith("https://play.google.com/store/apps/details?id=com.mirera.android.virtual5g/"));
        // Needs the sign-in the launcher started to have left a current user, or getUid() is
        // reached on null.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), deep.getQueryParameter("invitedby"));
    }

    @Test
    public void referralScreenShowsItsShortLinkAndShares() {
        // Built without setup() or idling, so the sign-in callbacks have not yet run when the
        // button is checked.
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class).create().start().resume().get();
        // nothing to share until the sign-in completes and the link is made
        assertFalse(referral.findViewById(R.id.button).isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        String shown = ((TextView) referral.findViewById(R.id.text1)).getText().toString();
        assertEquals("referral.example", Uri.parse(shown).getHost());
        Uri deep = deepLink(Uri.parse(shown));
        // This link's id is this package, unlike the virtual5g store link the refer button shares.
        assertEquals("com.mirera.android.vhdvideo", deep.getQueryParameter("id"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), deep.getQueryParameter("invitedby"));

        referral.findViewById(R.id.button).performClick();
        // Clicking shares exactly the prefix followed by the link text shown on screen.
        assertEquals(PREFIX + shown, sharedText(shadowOf(referral).getNextStartedActivity()));
    }

    private static Object valueAt(String path) {
        // A one-element array lets the anonymous listener hand the value out; it stays null if no
        // onDataChange arrives, as on onCancelled, or if the node is absent.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The listener's first callback is delivered through the main looper, so the value is only
        // there after idling.
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    @Test
    public void anIncomingReferralLinkRecordsTheReferrer() {
        // a plain link writes nothing
        Uri plain = Uri.parse("https://play.google.com/store/apps/details?id=com.mirera.android.virtual5g/");
        Robolectric.buildActivity(testReferrer.class, new Intent(Intent.ACTION_VIEW, plain)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(valueAt("users"));

        // opened on a fresh install, before anybody signed in
        testReferrer.numReferrals = -1;
        // The query parses into id=com.mirera.android.virtual5g/ and invitedby=referrer-7; only
        // the invitedby parameter separates it from the plain link above.
        Uri link = Uri.parse("https://play.google.com/store/apps/details?id=com.mirera.android.virtual5g/&invitedby=referrer-7");
        Robolectric.buildActivity(testReferrer.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        String user = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("referrer-7", valueAt("users/" + user + "/referred_by"));
        // Whole numbers come back from the database as Long, hence 0L; the new user starts with no
        // referrals of their own.
        assertEquals(0L, valueAt("users/" + user + "/no_of_referrals"));
        assertEquals(0, testReferrer.numReferrals);
    }
}
