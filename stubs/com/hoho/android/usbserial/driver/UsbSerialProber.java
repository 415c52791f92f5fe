/* Stand-in for usb-serial-for-android, which no registry here serves: it knows USB CDC-ACM devices only. */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** A driver for a device with a CDC data interface, else null. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        return CdcAcmSerialDriver.find(device, UsbConstants.USB_CLASS_CDC_DATA) == null ? null : new CdcAcmSerialDriver(device);
    }
}
