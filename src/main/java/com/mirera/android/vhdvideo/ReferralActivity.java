/*
 * Builds and shares a referral link carrying the current user's Firebase uid. onCreate signs in
 * anonymously, and on success asks Firebase Dynamic Links for a short link to the app's store
 * listing, with the uid as the invitedby parameter. When that link arrives it is stored in
 * shortLink and shown in the text view, and the share button is enabled. The button then sends the
 * link as plain text through a chooser. A failed sign-in is only logged, and a failed link request
 * leaves the button disabled.
 */
package com.mirera.android.vhdvideo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

public class ReferralActivity extends AppCompatActivity {
    public Uri shortLink;
    private FirebaseAuth mAuth;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);

        TextView textView = findViewById(R.id.text1);

        // Both Task listeners below are registered with this activity, so Play Services removes
        // them when it stops, and a late result never touches its views.
        mAuth  = FirebaseAuth.getInstance();

        // Sign in anonymously so the current user has a uid for the referral link.
        mAuth.signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("CVM", "signInAnonymously:success");
                            // The sign-in has completed, so the current user's uid goes into the
                            // link. Should there still be no user, the NullPointerException is
                            // caught and this placeholder string goes into the link.
                            String userid = "SAFE_PARCELABLE_NULL_STRING";
                            try{
                                userid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                            }
                            catch(NullPointerException npe)
                            {
                                Log.w("refer","null pointer exception in use");
                            }

                            // The uid is appended as a query parameter to the store listing link,
                            // so a uid abc123 adds invitedby=abc123. The domain prefix and the
                            // SHORT suffix set the form of the short link Firebase returns.
                            FirebaseDynamicLinks.getInstance().createDynamicLink()
                                    .setLink(Uri.parse("https://play.google.com/store/apps/details?id=com.mirera.android.vhdvideo")
                                            .buildUpon().appendQueryParameter("invitedby", userid).build())
                                    .setDomainUriPrefix("https://referral.example")
                                    .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.mirera.android.vhdvideo")
                                            .build())
                                    .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                                    .addOnCompleteListener(ReferralActivity.this, new OnCompleteListener<ShortDynamicLink>() {
                                        @Override
                                        public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                                            // A failed link request has no else branch: the text
                                            // view keeps its layout text and the button stays
                                            // disabled.
                                            if (task.isSuccessful()) {
                                                // Short link created
                                                shortLink = task.getResult().getShortLink();
                                                Log.w("CVM", " short link URI = "+ shortLink);
                                                // textView is the local captured from onCreate;
                                                // activity-scoped listeners run on the main thread,
                                                // so the views can be updated directly here.
                                                textView.setText(shortLink.toString());
                                                findViewById(R.id.button).setEnabled(true);
                                            }
                                        }
                                    });
                        } else {
                            Log.w("CVM", "signInAnonymously:failure", task.getException());
                        }
                    }
                });

        // Runs right after sign-in is started; unless its callbacks have already fired, shortLink
        // is still null here, so the button starts disabled.
        Button button = findViewById(R.id.button);
        // Enabled once the link is made
        button.setEnabled(shortLink != null);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");

                // The button is enabled only once the link callback has set shortLink.
                share.putExtra(Intent.EXTRA_TEXT, " Enjoy better network performance. Use my referrer link: "+shortLink);

                // The chooser lists the apps that accept ACTION_SEND with text/plain.
                startActivity(Intent.createChooser(share, "Share using"));
            }
        });
    }

}
