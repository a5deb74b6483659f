// Stand-in for Google+ sign-in's Plus entry point (a sign-in service): the signed-in account is one configured name.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {

    /** The account every sign-in picks; the backend stand-in knows it. */
    public static String accountName = "user@example.com";

    public static final Api<PlusOptions> API = new Api<PlusOptions>("Plus.API");

    public static final Accounts AccountApi = new Accounts();

    private Plus() {
    }

    public static final class PlusOptions {
        private PlusOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }

    public static final class Accounts {
        private Accounts() {
        }

        public String getAccountName(GoogleApiClient client) {
            return accountName;
        }
    }
}
