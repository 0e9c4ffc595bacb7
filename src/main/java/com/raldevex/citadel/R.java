package com.raldevex.citadel;

/**
 * Citadel resource identifiers (package {@code com.raldevex.citadel}).
 * The ids are in the {@code 0x7f_TT_nnnn} form (package {@code 0x7f}, type, entry).
 */
public final class R {
    private R() {}

    /** Style resources. */
    public static final class style {
        public static int AppTheme = 0x7f030000;

        private style() {}
    }

    /** String resources for the tunnel route settings. */
    public static final class string {
        public static int citadel_route_allowed_ips = 0x7f020000;
        public static int citadel_route_client_address = 0x7f020001;
        public static int citadel_route_dns = 0x7f020002;
        public static int citadel_route_endpoint = 0x7f020003;
        public static int citadel_route_server_public_key = 0x7f020004;

        private string() {}
    }

    /** Raw resources: {@code citadel_signing_policy_v1}, the signing policy. */
    public static final class raw {
        public static int citadel_signing_policy_v1 = 0x7f010000;

        private raw() {}
    }
}
