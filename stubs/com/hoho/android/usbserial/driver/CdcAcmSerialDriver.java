/*
 * Stand-in for usb-serial-for-android's CDC-ACM driver (no registry here serves that library): one serial
 * port over android.hardware.usb, SET_LINE_CODING and SET_CONTROL_LINE_STATE on the communication interface,
 * data through the bulk endpoints of the CDC data interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = Collections.singletonList(new Port());

    CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    static UsbInterface find(UsbDevice device, int usbClass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == usbClass) return device.getInterface(i);
        }
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    private class Port implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface control;
        private UsbEndpoint in, out;
        private boolean dtr, rts;

        /**
         * Opening an open port just claims the interfaces again in this stub, whereas the
         * library's port throws IOException when it is already open.
         */
        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            UsbInterface data = find(device, UsbConstants.USB_CLASS_CDC_DATA);
            control = find(device, UsbConstants.USB_CLASS_COMM);
            if (control != null && !connection.claimInterface(control, true) || !connection.claimInterface(data, true)) {
                throw new IOException("cannot claim the CDC interfaces");
            }
            for (int i = 0; i < data.getEndpointCount(); i++) {
                UsbEndpoint e = data.getEndpoint(i);
                if (e.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (e.getDirection() == UsbConstants.USB_DIR_IN) in = e;
                else out = e;
            }
            if (in == null || out == null) throw new IOException("no bulk endpoints");
            this.connection = connection;
        }

        /**
         * Closing a port that is not open reaches a null connection here, where the library throws
         * IOException.
         */
        @Override
        public void close() {
            connection.close();
            connection = null;
        }

        private void request(int request, int value, byte[] data) throws IOException {
            int index = control == null ? 0 : control.getId();
            if (connection.controlTransfer(0x21, request, value, index, data, data == null ? 0 : data.length, 5000) < 0) {
                throw new IOException("control request 0x" + Integer.toHexString(request) + " failed");
            }
        }

        /**
         * Any stop-bits value other than STOPBITS_1 becomes 2, and no argument is checked. The
         * library maps each of its stop-bit constants and throws IllegalArgumentException for
         * unknown values or a baud rate of zero or less.
         */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            request(SET_LINE_CODING, 0, new byte[] {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits});
        }

        @Override
        public int read(byte[] dest, int timeout) {
            return Math.max(connection.bulkTransfer(in, dest, dest.length, timeout), 0);
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            for (int off = 0; off < src.length; ) {
                int n = connection.bulkTransfer(out, src, off, src.length - off, timeout);
                if (n <= 0) throw new IOException("write failed after " + off + " bytes");
                off += n;
            }
        }

        private void setLines(boolean dtr, boolean rts) throws IOException {
            request(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
            this.dtr = dtr;
            this.rts = rts;
        }

        @Override
        public boolean getDTR() {
            return dtr;
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            setLines(value, rts);
        }

        @Override
        public boolean getRTS() {
            return rts;
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            setLines(dtr, value);
        }
    }
}
