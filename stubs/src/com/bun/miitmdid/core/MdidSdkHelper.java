// Stand-in for the OAID SDK (MSA): its certificate check is a licence check, which this stand-in always refuses.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public final class MdidSdkHelper {
    /** InitSdk's result when no certificate was accepted. */
    public static final int INIT_ERROR_CERT = -1;

    /** The licence check: no certificate is accepted here. */
    public static boolean InitCert(Context context, String cert) {
        return false;
    }

    /** Without an accepted certificate the SDK does not start and the listener is not called. */
    public static int InitSdk(Context context, boolean isSdkLogOn, boolean isGetOAID, boolean isGetVAID,
                              boolean isGetAAID, IIdentifierListener listener) {
        return INIT_ERROR_CERT;
    }
}
