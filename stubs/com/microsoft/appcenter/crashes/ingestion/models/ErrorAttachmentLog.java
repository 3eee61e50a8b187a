// Stand-in for App Center Crashes' report attachment (com.microsoft.appcenter:appcenter-crashes): nothing is sent.
package com.microsoft.appcenter.crashes.ingestion.models;

public class ErrorAttachmentLog {
    public static ErrorAttachmentLog attachmentWithText(String text, String fileName) {
        return new ErrorAttachmentLog();
    }
}
