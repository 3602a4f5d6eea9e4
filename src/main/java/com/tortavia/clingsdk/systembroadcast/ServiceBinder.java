/*
 * Binder carrying a reference to the SystemBroadcastService that created it, in a package-private
 * field.
 */
package com.tortavia.clingsdk.systembroadcast;

import android.os.Binder;

public class ServiceBinder extends Binder
{
     final SystemBroadcastService service;

     public ServiceBinder (SystemBroadcastService service)
     {
          this.service = service;
     }
}
