// Stand-in of the HMS push SDK (Huawei's push kit, not served by any registry here): a push message as the
// push host delivers it, its data payload being a JSON object in a string. Only what HMSMessageService reads.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String messageId;
    private final String data;

    public RemoteMessage(String messageId, String data) {
        this.messageId = messageId;
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public String getMessageId() {
        return messageId;
    }
}
