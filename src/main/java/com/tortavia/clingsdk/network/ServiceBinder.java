/*
 * Binder that hands bound clients the ClingNetWorkService instance it was created with.
 */
package com.tortavia.clingsdk.network;

import android.os.Binder;

public class ServiceBinder extends Binder {
    final ClingNetWorkService service;

    public ServiceBinder(final ClingNetWorkService service) {
        super();
        this.service = service;
    }

    public ClingNetWorkService getService() {
        return this.service;
    }
}
