/*
 * foundGDBAddress fires once per matching service resolved; failures carry NsdManager's error code
 * as given.
 */
package com.selveto.gdb;

import android.net.nsd.NsdServiceInfo;

/**
 * What NsdHelper reports: the resolved box, or the service it could not find or resolve.
 */
public interface NsdHelperListener {
    void foundGDBAddress(NsdServiceInfo info);

    void failedToFindGDBAddress(String serviceName, int errorCode);
}
