/*
 * Static registry that fans USB attach and detach events out to every registered listener, on the
 * calling thread. Because the set is copy-on-write, a listener may register or unregister during
 * dispatch without a ConcurrentModificationException. The loop then walks the set as it stood when
 * iteration began, and adding a listener twice has no effect.
 */
package com.torrelin.baselib.listeners;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class GlobalListener {

    private static Set<OnUsbAttachListener> usbAttachListeners = new CopyOnWriteArraySet<>();

    public static void addUsbAttachListener(OnUsbAttachListener listener){
        if (!usbAttachListeners.contains(listener)){
            usbAttachListeners.add(listener);
        }
    }

    public static void removeUsbAttachListener(OnUsbAttachListener listener){
        if (usbAttachListeners.contains(listener)){
            usbAttachListeners.remove(listener);
        }
    }

    public static void onUsbAttach(){
        for (OnUsbAttachListener attachListener:usbAttachListeners){
            attachListener.onUsbAttached();
        }
    }

    public static void onUsbDetach(){
        for (OnUsbAttachListener attachListener:usbAttachListeners){
            attachListener.onUsbDetached();
        }
    }

    public interface OnUsbAttachListener{
        void onUsbAttached();
        void onUsbDetached();
    }

}
