package com.google.android.gms.auth.api.signin;

import java.util.List;

/** Stand-in for Google Play services' GoogleSignInOptionsExtension: the scopes an API needs. */
public interface GoogleSignInOptionsExtension {
    /**
     * Returns scope strings, not Scope objects as in Play services.
     */
    List<String> getImpliedScopes();
}
