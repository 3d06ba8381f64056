package network.duga

import android.content.Context
import android.hardware.usb.UsbManager

/** Заливка прошивки в плату по USB: пока только список подключённых устройств. */
class ZalivkaUsb(context: Context) {
    /**
     * Each new instance overwrites the shared manager; before the first one, probeDevices returns
     * an empty list.
     */
    init { usbManager = context.applicationContext.getSystemService(Context.USB_SERVICE) as? UsbManager }

    companion object {
        @Volatile private var usbManager: UsbManager? = null

        /** Подключённые устройства: "vid:pid имя". */
        @JvmStatic
        fun probeDevices(): List<String> = usbManager?.deviceList?.values?.map {
            "%04x:%04x %s".format(it.vendorId, it.productId, it.productName ?: it.deviceName)
        } ?: emptyList()
    }
}
