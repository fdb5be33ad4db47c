/*
 * Reads an incoming dynamic link when the activity is created and, when it carries an invitedby
 * query parameter, signs in anonymously and records the inviter in the Realtime Database under
 * users/<uid>. The link lookup, the sign-in and the database listener all complete asynchronously,
 * so onCreate returns before any of them, and the shared userRecord field is first set from the
 * current user, then replaced by the anonymous user's record. The listener kept in
 * referralsListener copies no_of_referrals into the static numReferrals until onDestroy removes
 * it. deferUser is a separate static helper that posts a deferral request over HTTP.
 */
package com.mirera.android.vhdvideo;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class testReferrer extends AppCompatActivity {

    /**
     * Set from the invitedby parameter of the last invitation link handled; static, so it outlives
     * this activity instance.
     */
    public static String referrerUid;
    /**
     * Latest no_of_referrals value seen by the value listener; stays 0 until the listener first
     * fires with that field present.
     */
    public static long numReferrals;
    /**
     * Holds whichever record was set last: the current user's in onCreate, or the anonymous user's
     * once sign-in succeeds. Null if nobody was signed in and no sign-in has finished.
     */
    public DatabaseReference userRecord;
    /**
     * Only set after anonymous sign-in succeeds, so it stays null for launches without an
     * invitation link.
     */
    private ValueEventListener referralsListener;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal uses userRecord, which the sign-in callback set just before adding this
        // listener.
        if (referralsListener != null) {
            userRecord.removeEventListener(referralsListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test_referrer);

        Log.w("CVM ", "after user validated");
        // Passing this activity scopes both callbacks to it, so they are dropped once the activity
        // stops.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Log.w("CVM link","we have a dynamic link");
                        Uri deepLink = null;
                        // The result is null when the app was not opened from a dynamic link;
                        // deepLink then stays null and no sign-in happens.
                        if (pendingDynamicLinkData != null) {
                            Log.w("CVM ", "1");
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                        Log.w("CVM ", "2");
                        // These three flags are only logged; none of them drives the branch below.
                        Boolean ret1 = (FirebaseAuth.getInstance().getCurrentUser() == null);
                        Boolean ret2 = (deepLink != null);
                        Boolean ret3 =  deepLink != null && deepLink.getBooleanQueryParameter("invitedby", false);

                        Log.w("CVM ", "ret1, ret2, ret3 = " + ret1 + ret2 + ret3);
                        // If the pending Dynamic Link is an invitation, create an
                        // anonymous account to track the referrer.
                        if (deepLink != null
                                && deepLink.getBooleanQueryParameter("invitedby", false)) {
                            Log.w("CVM ", "3");
                            // Reached for any invitedby value other than false or 0, since
                            // getBooleanQueryParameter reads everything else as true; for example
                            // invitedby=abc makes abc the referrer uid.
                            referrerUid = deepLink.getQueryParameter("invitedby");
                            Log.w("CVM","referrer uid = " + referrerUid);
                            createAnonymousAccountWithReferrerInfo(referrerUid);
                        }
                        Log.w("CVM ", "4");
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w("FAILURE","we couldnt receive dynamic link");
                    }
                });

        // The record of the user signed in now. A referral sign-in replaces it with the record of
        // the user that the sign-in gives.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With nobody signed in, userRecord stays null until an invitation sign-in sets it.
        if ( user != null) {
            Log.w("CVM ","if use != null");
            userRecord = FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid());
        }
    }

    /**
     * Sign-in runs asynchronously. Once it succeeds, the value listener is attached after the
     * writes, and fires for the current value and again on every change until onDestroy.
     */
    private void createAnonymousAccountWithReferrerInfo(final String referrerUid) {
        // Referrer uid is saved in database
        Log.w("CVM", " updating referrer uid in database");

        // Only a success listener is attached, so a failed sign-in writes nothing and adds no
        // value listener.
        FirebaseAuth.getInstance()
                .signInAnonymously()
                        .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                            @Override
                            public void onSuccess(AuthResult authResult) {
                                // Keep track of the referrer in the RTDB.
                                Log.w("CVM ", "5");
                                // The record of the user that this sign-in gives
                                userRecord = FirebaseDatabase.getInstance().getReference().child("users").child(authResult.getUser().getUid());
                                // Both writes are issued without completion listeners, so a failed
                                // write is not reported here; no_of_referrals starts at 0 for each
                                // new anonymous user.
                                userRecord.child("referred_by").setValue(referrerUid);
                                userRecord.child("no_of_referrals").setValue(0);

                                // addValueEventListener returns the listener it was given; keeping
                                // it lets onDestroy detach it.
                                referralsListener = userRecord.addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // This method is called once with the initial value and again
                                        // whenever data at this location is updated.
                                        Map<String,Object> userdata = (Map<String, Object>) dataSnapshot.getValue();
                                        // Returns early when the record is gone or lacks the
                                        // counter, so numReferrals keeps its previous value.
                                        if (userdata == null || userdata.get("no_of_referrals") == null) {
                                            return;
                                        }
                                        Log.d("CVM database", "Value is: " + userdata.get("no_of_referrals"));
                                        // The database hands back whole numbers as Long, so the
                                        // cast holds for the integer written above.
                                        numReferrals = (Long)userdata.get("no_of_referrals");
                                        Log.w("CVM ","numreferrals" + numReferrals);
                                        // Passing the threshold, for example at 6 referrals, only
                                        // logs.
                                        if (numReferrals > 5) {
                                            Log.w("CVM ","test in numreferrals >0");
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError error) {
                                        // Failed to read value
                                        Log.w("CVM database", "Failed to read value.", error.toException());
                                    }
                                });
                            }
                        });
    }

    /**
     * Does blocking network I/O, which Android rejects on the main thread, so callers need a
     * background thread. Any exception is caught and printed, so the caller gets no result either
     * way.
     */
    public static void deferUser()
    {
        try {
            URL url = new URL("https://www.googleapis.com/androidpublisher/v3/applications/com.mirera.android.vhdvideo/purchases/subscriptions/test_subscription1/tokens/YOUR_ACCESS_TOKEN:cancel");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept","application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            JSONObject jsonParam = new JSONObject();
            // The body's only key, deferralInfo, holds an empty object.
            jsonParam.put("deferralInfo",new JSONObject());
            Log.i("JSON", jsonParam.toString());
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.writeBytes(jsonParam.toString());
            os.flush();
            os.close();
            // Status and message are only logged; a 200 adds a success line and any other code is
            // left alone.
            Log.i("STATUS", String.valueOf(conn.getResponseCode()));
            Log.i("MSG" , conn.getResponseMessage());
            if (conn.getResponseCode() == 200)
                Log.w("STATUS","provisioning successful");

            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
