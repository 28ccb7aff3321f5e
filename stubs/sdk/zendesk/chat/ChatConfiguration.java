// Stands in for the Zendesk Chat SDK's screen configuration (zendesk.chat), which no registry serves
// here. ChatEngine reads the pre-chat name field, the offline form and the agent availability; the
// stand-in has no email transcript, email, phone or department fields, so those settings are taken
// and not kept.
package zendesk.chat;

import zendesk.configurations.Configuration;

public class ChatConfiguration implements Configuration {
    final boolean preChatFormEnabled;
    final boolean offlineFormEnabled;
    final boolean agentAvailabilityEnabled;
    final PreChatFormFieldStatus nameFieldStatus;

    private ChatConfiguration(Builder b) {
        preChatFormEnabled = b.preChatFormEnabled;
        offlineFormEnabled = b.offlineFormEnabled;
        agentAvailabilityEnabled = b.agentAvailabilityEnabled;
        nameFieldStatus = b.nameFieldStatus;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean preChatFormEnabled = true;
        private boolean offlineFormEnabled = true;
        private boolean agentAvailabilityEnabled = true;
        private PreChatFormFieldStatus nameFieldStatus = PreChatFormFieldStatus.OPTIONAL;

        public Builder withPreChatFormEnabled(boolean enabled) {
            preChatFormEnabled = enabled;
            return this;
        }

        public Builder withOfflineFormEnabled(boolean enabled) {
            offlineFormEnabled = enabled;
            return this;
        }

        public Builder withAgentAvailabilityEnabled(boolean enabled) {
            agentAvailabilityEnabled = enabled;
            return this;
        }

        public Builder withNameFieldStatus(PreChatFormFieldStatus status) {
            nameFieldStatus = status;
            return this;
        }

        public Builder withTranscriptEnabled(boolean enabled) {
            return this;
        }

        public Builder withEmailFieldStatus(PreChatFormFieldStatus status) {
            return this;
        }

        public Builder withPhoneFieldStatus(PreChatFormFieldStatus status) {
            return this;
        }

        public Builder withDepartmentFieldStatus(PreChatFormFieldStatus status) {
            return this;
        }

        public ChatConfiguration build() {
            return new ChatConfiguration(this);
        }
    }
}
