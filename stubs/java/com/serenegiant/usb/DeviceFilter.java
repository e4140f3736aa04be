// Stand-in for the UVC camera library's device filter (com.serenegiant.usb.DeviceFilter): the
// <usb-device> entries of an XML resource, matched against attached USB devices.
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.torrelin.baselib.utils.DDLog;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class DeviceFilter {
    // -1 means "any"
    private final int vendorId;
    private final int productId;
    private final int clazz;
    private final int subclass;
    private final int protocol;

    private DeviceFilter(int vendorId, int productId, int clazz, int subclass, int protocol) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.clazz = clazz;
        this.subclass = subclass;
        this.protocol = protocol;
    }

    /**
     * Reads every <usb-device> element of the XML resource. Attributes: vendor-id, product-id,
     * class, subclass, protocol (decimal); a missing one matches anything.
     */
    public static List<DeviceFilter> getDeviceFilters(Context context, int xmlRes) {
        List<DeviceFilter> filters = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    // Only these five numeric attributes are read; the library's filter also reads
                    // manufacturer-name, product-name and serial-number.
                    filters.add(new DeviceFilter(
                            readInt(parser, "vendor-id"),
                            readInt(parser, "product-id"),
                            readInt(parser, "class"),
                            readInt(parser, "subclass"),
                            readInt(parser, "protocol")));
                }
                event = parser.next();
            }
        } catch (Exception e) {
            DDLog.e("DeviceFilter: cannot read filters: " + e.getMessage());
        } finally {
            parser.close();
        }
        return filters;
    }

    private static int readInt(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? -1 : Integer.parseInt(value);
    }

    /** True when the device itself, or one of its interfaces, fits this filter. */
    boolean matches(UsbDevice device) {
        if (vendorId != -1 && device.getVendorId() != vendorId) {
            return false;
        }
        if (productId != -1 && device.getProductId() != productId) {
            return false;
        }
        if (matchesClass(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (matchesClass(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesClass(int devClass, int devSubclass, int devProtocol) {
        return (clazz == -1 || devClass == clazz)
                && (subclass == -1 || devSubclass == subclass)
                && (protocol == -1 || devProtocol == protocol);
    }
}
