/*
 * Holds the single ClingBleControl, created when this class is first initialized.
 */
package com.tortavia.clingsdk.bleservice;

class ClingBleControlHolder {
    static ClingBleControl instance = new ClingBleControl();
}
