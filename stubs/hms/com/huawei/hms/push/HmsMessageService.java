// Stand-in of the HMS push SDK (Huawei's push kit, not served by any registry here): the service that the
// push host hands each message to. Only what HMSMessageService extends and calls.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    /** Called by the push host for each data message; subclasses show it. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
