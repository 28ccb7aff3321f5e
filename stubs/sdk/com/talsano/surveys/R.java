// Stands in for the Talsano surveys SDK's resource class (com.talsano.surveys.R), which no registry
// serves here: the SDK's layout lies among the app's resources
// (res/layout/fragment_micro_default_submit.xml), so its ids are the app's.
package com.talsano.surveys;

public final class R {
    public static final class layout {
        public static final int fragment_micro_default_submit = com.garreno.readability.R.layout.fragment_micro_default_submit;
    }

    public static final class id {
        public static final int fragment_micro_default_submit_button = com.garreno.readability.R.id.fragment_micro_default_submit_button;
        public static final int fragment_micro_default_submit_divider = com.garreno.readability.R.id.fragment_micro_default_submit_divider;
    }
}
