// Stand-in for the UVC camera library's USB monitor (com.serenegiant.usb.USBMonitor): watches USB
// attach/detach through Android's UsbManager, asks for permission and hands out control blocks.
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class USBMonitor {
    private static final String ACTION_USB_PERMISSION_BASE = "com.serenegiant.USB_PERMISSION.";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An opened device handed to UVCCamera.open; closed on detach or destroy. */
    public static final class UsbControlBlock {
        private final UsbDevice device;
        private volatile boolean closed;

        /**
         * No UsbDeviceConnection is opened for the device here, unlike the library's control
         * block, which opens it through UsbManager; close() below only sets a flag.
         */
        private UsbControlBlock(UsbDevice device) {
            this.device = device;
        }

        UsbDevice getDevice() {
            return device;
        }

        boolean isClosed() {
            return closed;
        }

        /** Waits for a frame being delivered on this device (see UVCCamera), so none follows. */
        private synchronized void close() {
            closed = true;
        }
    }

    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private final String permissionAction;
    // device name -> control block, and the devices already reported as attached
    private final Map<String, UsbControlBlock> ctrlBlocks = new HashMap<>();
    private final Set<String> attached = new HashSet<>();
    private HandlerThread workerThread;
    private Handler worker;
    private PendingIntent permissionIntent;
    private boolean registered;
    private boolean destroyed;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        this.permissionAction = ACTION_USB_PERMISSION_BASE + this.context.getPackageName();
    }

    /** Starts listening; devices already plugged in are reported through onAttach. */
    public synchronized void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(permissionAction);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbReceiver, filter);
        registered = true;
        getWorker().post(new Runnable() {
            @Override
            public void run() {
                for (UsbDevice device : getDeviceList(null)) {
                    processAttach(device);
                }
            }
        });
    }

    public synchronized void unregister() {
        if (!registered) {
            return;
        }
        registered = false;
        context.unregisterReceiver(usbReceiver);
    }

    public synchronized void destroy() {
        unregister();
        destroyed = true;
        for (UsbControlBlock block : ctrlBlocks.values()) {
            block.close();
        }
        ctrlBlocks.clear();
        attached.clear();
        if (workerThread != null) {
            workerThread.quitSafely();
            workerThread = null;
            worker = null;
        }
    }

    /**
     * Asks for access to the device. With permission already granted it connects at once;
     * otherwise the answer comes back through the permission broadcast.
     */
    public synchronized void requestPermission(final UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            getWorker().post(new Runnable() {
                @Override
                public void run() {
                    processConnect(device);
                }
            });
        } else {
            usbManager.requestPermission(device, getPermissionIntent());
        }
    }

    public boolean hasPermission(UsbDevice device) {
        return usbManager.hasPermission(device);
    }

    /** Attached devices that match any of the filters; a null or empty list matches all. */
    public List<UsbDevice> getDeviceList(List<DeviceFilter> filters) {
        List<UsbDevice> result = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (filters == null || filters.isEmpty()) {
                result.add(device);
                continue;
            }
            for (DeviceFilter filter : filters) {
                if (filter.matches(device)) {
                    result.add(device);
                    break;
                }
            }
        }
        return result;
    }

    private Handler getWorker() {
        synchronized (this) {
            if (worker == null) {
                workerThread = new HandlerThread("USBMonitor");
                workerThread.setDaemon(true);
                workerThread.start();
                worker = new Handler(workerThread.getLooper());
            }
            return worker;
        }
    }

    private PendingIntent getPermissionIntent() {
        if (permissionIntent == null) {
            // UsbManager fills in the device and the answer.
            Intent intent = new Intent(permissionAction).setPackage(context.getPackageName());
            permissionIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        }
        return permissionIntent;
    }

    private void processAttach(UsbDevice device) {
        synchronized (this) {
            if (destroyed || !attached.add(device.getDeviceName())) {
                return;
            }
        }
        listener.onAttach(device);
    }

    private void processConnect(UsbDevice device) {
        UsbControlBlock block;
        boolean createNew = false;
        synchronized (this) {
            if (destroyed) {
                return;
            }
            block = ctrlBlocks.get(device.getDeviceName());
            if (block == null) {
                block = new UsbControlBlock(device);
                ctrlBlocks.put(device.getDeviceName(), block);
                createNew = true;
            }
        }
        listener.onConnect(device, block, createNew);
    }

    private void processDettach(UsbDevice device) {
        UsbControlBlock block;
        synchronized (this) {
            attached.remove(device.getDeviceName());
            block = ctrlBlocks.remove(device.getDeviceName());
        }
        if (block != null) {
            block.close();
            listener.onDisconnect(device, block);
        }
        listener.onDettach(device);
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            final String action = intent.getAction();
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            final boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            // Callbacks run on the monitor's own thread, never on the main thread.
            getWorker().post(new Runnable() {
                @Override
                public void run() {
                    if (permissionAction.equals(action)) {
                        if (granted) {
                            processConnect(device);
                        } else {
                            listener.onCancel(device);
                        }
                    } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        processAttach(device);
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        processDettach(device);
                    }
                }
            });
        }
    };
}
