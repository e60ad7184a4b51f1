package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Play services' GoogleSignIn. Nobody is signed in until signIn records an
 * account and the scopes it granted (what the sign-in screen does on the device; a run or a test
 * calls it). requestPermissions opens that screen for a result under the given request code.
 */
public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gms.signin", Context.MODE_PRIVATE);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = prefs(context).getString("email", null);
        return email == null ? null
                : new GoogleSignInAccount(email, new HashSet<>(prefs(context).getStringSet("scopes", new HashSet<String>())));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
        return account != null && account.getGrantedScopes().containsAll(extension.getImpliedScopes());
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account,
                                          GoogleSignInOptionsExtension extension) {
        // The intent goes to an activity of the app's own package, unlike Play services, whose own
        // sign-in screen handles the request.
        Intent intent = new Intent(ACTION_SIGN_IN).setPackage(activity.getPackageName());
        intent.putExtra("scopes", extension.getImpliedScopes().toArray(new String[0]));
        activity.startActivityForResult(intent, requestCode);
    }

    /** Records a sign-in of this email granting the extension's scopes (added to earlier grants). */
    public static GoogleSignInAccount signIn(Context context, String email, GoogleSignInOptionsExtension extension) {
        Set<String> scopes = new HashSet<>(prefs(context).getStringSet("scopes", new HashSet<String>()));
        scopes.addAll(extension.getImpliedScopes());
        prefs(context).edit().putString("email", email).putStringSet("scopes", scopes).commit();
        return getLastSignedInAccount(context);
    }
}
