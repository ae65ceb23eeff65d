/*
 * Bound service whose binder answers every transaction alike, ignoring the code and flags. It
 * reads the OpenUDID from its private preferences on each call, so the reply reflects the latest
 * stored value.
 */
package com.if2.plugin;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public class IronForce2OpenUDIDService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            // Echoes the caller's int back, followed by the stored OpenUDID
            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                SharedPreferences preferences = getSharedPreferences("IronForce2OPENUDIDPREFS", MODE_PRIVATE);

                reply.writeInt(data.readInt());
                // Writes null when no OpenUDID has been stored yet.
                reply.writeString(preferences.getString("IronForce2OPENUDID", null));
                return true;
            }
        };
    }
}
