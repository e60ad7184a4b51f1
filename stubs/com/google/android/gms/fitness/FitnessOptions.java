package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Fit's FitnessOptions: the data types the app asks to read. */
public final class FitnessOptions implements GoogleSignInOptionsExtension {
    private final List<String> scopes;

    private FitnessOptions(List<String> scopes) {
        this.scopes = scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public List<String> getImpliedScopes() {
        return scopes;
    }

    public static final class Builder {
        private final List<String> scopes = new ArrayList<>();

        public Builder addDataType(DataType dataType) {
            // Each data type gets its own scope here, whereas in Google Fit both step types imply
            // the same activity-read scope.
            String scope = "https://www.googleapis.com/auth/fitness.activity.read#" + dataType.getName();
            if (!scopes.contains(scope)) {
                scopes.add(scope);
            }
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(new ArrayList<>(scopes));
        }
    }
}
