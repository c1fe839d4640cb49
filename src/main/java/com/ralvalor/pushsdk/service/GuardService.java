package com.ralvalor.pushsdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralvalor.pushsdk.NPCManager;
import com.ralvalor.pushsdk.aidl.IGuardService;

/**
 * App side. The push service binds it in each package that subscribes topics, and rebinds when the
 * binding drops.
 */
public class GuardService extends Service {

    private final IGuardService.Stub binder = new IGuardService.Stub() {
        /**
         * Whether package pg is this app and its push service is running.
         */
        @Override
        public boolean isRunningNPCPackage(String pg) {
            return getPackageName().equals(pg) && NPCManager.isNPCService(GuardService.this);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
