/*
 * Binder wrapping a ClingCommunicatorService, so a local client holding it can call getService to
 * reach that instance.
 */
package com.tortavia.clingsdk.bleservice;

import android.os.Binder;

public class CommunicatorBinder extends Binder
{
    final ClingCommunicatorService service;

    public CommunicatorBinder (ClingCommunicatorService service)
    {
        this.service = service;
    }

    public ClingCommunicatorService getService ()
    {
        return service;
    }
}
