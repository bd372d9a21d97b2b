package com.jaldelin.empconnect;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_emp_connect = 0x7f050006;
        private drawable() {}
    }

    public static final class string {
        public static int all_fields_required = 0x7f090000;
        public static int api_url = 0x7f090002;
        public static int app_name = 0x7f090003;
        public static int assignment_remove_failed = 0x7f090004;
        public static int assignment_removed = 0x7f090005;
        public static int call_active = 0x7f090006;
        public static int call_queued = 0x7f09000e;
        public static int call_started = 0x7f09000f;
        public static int configuration_failed = 0x7f090010;
        public static int configuration_saved = 0x7f090011;
        public static int connecting = 0x7f090012;
        public static int contact_reference = 0x7f090013;
        public static int finish_support_call = 0x7f090014;
        public static int inbound = 0x7f090015;
        public static int invalid_pairing_code = 0x7f090016;
        public static int invalid_pairing_response = 0x7f090017;
        public static int network_error = 0x7f090018;
        public static int outbound = 0x7f090019;
        public static int pairing_code = 0x7f09001a;
        public static int pairing_rate_limited = 0x7f09001b;
        public static int privacy_summary = 0x7f09001c;
        public static int remove_assignment = 0x7f09001d;
        public static int replace_assignment = 0x7f09001e;
        public static int replace_assignment_warning = 0x7f09001f;
        public static int save_and_test = 0x7f090020;
        public static int send_device_status = 0x7f090021;
        public static int server_unavailable = 0x7f090022;
        public static int start_support_call = 0x7f090023;
        public static int status_not_configured = 0x7f090025;
        public static int status_queued = 0x7f090026;
        public static int status_ready = 0x7f090027;
        public static int ticket_reference = 0x7f090028;
        public static int verifying_assignment = 0x7f090029;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        private xml() {}
    }
}
