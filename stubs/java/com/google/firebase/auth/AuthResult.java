/*
 * Stand-in for Firebase Authentication, a sign-in service that is not rebuilt here: anonymous
 * sign-in makes a user with a uid created on this device and keeps it as the current user.
 */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
