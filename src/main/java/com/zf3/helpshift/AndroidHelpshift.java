/*
 * Wraps the Helpshift SDK for native callers. The four show* methods build the same option map
 * through buildConfig and open the matching support screen on the activity held by ServiceLocator.
 * setUserId logs in with only the non-empty fields, and attachLogs feeds text into Helpshift's
 * debug log line by line. The unread-count result arrives later through the events listener rather
 * than as a return value.
 */
package com.zf3.helpshift;

import services.ServiceLocator;

import com.helpshift.Helpshift;
import com.helpshift.HSDebugLog;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class AndroidHelpshift {

    private static final String TAG = "Helpshift";

    /**
     * Shared option map for every show* call. tags is passed under the "tags" key, not as
     * metadata.
     */
    private Map<String, Object> buildConfig(
            boolean alwaysEnableContactUs,
            boolean fullPrivacy,
            HashMap<String, String> customMetadata,
            String[] tags
    ) {
        Map<String, Object> config = new HashMap<>();
        // A false flag keeps the contact option hidden until FAQs have been viewed.
        config.put("enableContactUs", alwaysEnableContactUs ? "ALWAYS" : "AFTER_VIEWING_FAQS");
        config.put("fullPrivacy", fullPrivacy);
        config.put("customMetadata", customMetadata);
        config.put("tags", tags);
        return config;
    }

    public void attachLogs(String log) {
        // String.split drops trailing empty entries, so "a\nb\n" gives two lines, and any "\r"
        // stays attached to its line.
        for (String line : log.split("\n")) {
            HSDebugLog.d("", line);
        }
    }

    public void requestUnreadMessagesCount(boolean fromServer) {
        // The count is not returned here; it comes back as a receivedUnreadMessageCount event
        // handled by AndroidHelpshiftDelegate.
        Helpshift.requestUnreadMessageCount(fromServer);
    }

    public void setLanguage(String language) {
        Helpshift.setLanguage(language);
    }

    public boolean setUserId(String explicitUserId, String userName, String userAuthToken, String userEmail) {
        // An empty id calls Helpshift.logout() and returns false without applying the other fields.
        // Null arguments throw NullPointerException.
        if (explicitUserId.isEmpty()) {
            Helpshift.logout();
            return false;
        }
        Map<String, String> config = new HashMap<>();
        if (!explicitUserId.isEmpty()) {
            config.put("userId", explicitUserId);
        }
        if (!userName.isEmpty()) {
            config.put("userName", userName);
        }
        if (!userAuthToken.isEmpty()) {
            config.put("userAuthToken", userAuthToken);
        }
        if (!userEmail.isEmpty()) {
            config.put("userEmail", userEmail);
        }
        // Only non-empty fields are sent. For example, ("42", "", "", "a@b") sends userId and
        // userEmail, and the SDK's login result is returned.
        return Helpshift.login(config);
    }

    public void showConversation(
            boolean alwaysEnableContactUs,
            boolean fullPrivacy,
            HashMap<String, String> customMetadata,
            String[] tags
    ) {
        Map<String, Object> config = buildConfig(alwaysEnableContactUs, fullPrivacy, customMetadata, tags);
        Helpshift.showConversation(ServiceLocator.getInstance().getActivity(), config);
    }

    public void showFaqPage(
            boolean alwaysEnableContactUs,
            boolean fullPrivacy,
            HashMap<String, String> customMetadata,
            String[] tags,
            String singleQuestionId
    ) {
        Map<String, Object> config = buildConfig(alwaysEnableContactUs, fullPrivacy, customMetadata, tags);
        // The single question id is passed to the SDK unchanged, alongside the shared options.
        Helpshift.showSingleFAQ(ServiceLocator.getInstance().getActivity(), singleQuestionId, config);
    }

    public void showFaqSection(
            boolean alwaysEnableContactUs,
            boolean fullPrivacy,
            HashMap<String, String> customMetadata,
            String[] tags,
            String questionsSectionName
    ) {
        Map<String, Object> config = buildConfig(alwaysEnableContactUs, fullPrivacy, customMetadata, tags);
        // The section name is passed to the SDK unchanged, alongside the shared options.
        Helpshift.showFAQSection(ServiceLocator.getInstance().getActivity(), questionsSectionName, config);
    }

    public void showFaqs(
            boolean alwaysEnableContactUs,
            boolean fullPrivacy,
            HashMap<String, String> customMetadata,
            String[] tags
    ) {
        Map<String, Object> config = buildConfig(alwaysEnableContactUs, fullPrivacy, customMetadata, tags);
        Helpshift.showFAQs(ServiceLocator.getInstance().getActivity(), config);
    }
}
