package com.google.android.gms.auth.api.signin;

import java.util.Set;

/** Stand-in for Google Play services' GoogleSignInAccount: the signed-in user and granted scopes. */
public class GoogleSignInAccount {
    private final String email;
    private final Set<String> grantedScopes;

    GoogleSignInAccount(String email, Set<String> grantedScopes) {
        this.email = email;
        this.grantedScopes = grantedScopes;
    }

    public String getEmail() {
        return email;
    }

    /**
     * These are strings here, unlike Play services, which returns Scope objects.
     */
    public Set<String> getGrantedScopes() {
        return grantedScopes;
    }
}
