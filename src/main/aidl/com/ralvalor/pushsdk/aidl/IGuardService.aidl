package com.ralvalor.pushsdk.aidl;

// The guard service of a package that subscribes topics; the push service binds it.
interface IGuardService {
    boolean isRunningNPCPackage(String pg);
}
