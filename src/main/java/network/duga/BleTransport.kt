/*
 * Runs a BLE link as both GATT server and client around one writable characteristic, with all
 * state kept in this singleton. start checks support and the enabled state, then stores the
 * application context and adapter, opens the GATT server, advertises the service UUID and scans
 * for peers that advertise it. The server callback joins chunked writes per sender address and
 * hands the resulting UTF-8 text to LanTransport.handleFrame. Scan results fill seenDevices,
 * GattClientCallback updates errorCount and lastStatus, and stop clears the per-peer maps so a
 * later start begins empty.
 */
package network.duga

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.ParcelUuid
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Слой BLE GATT: один объект и на сервер, и на клиент.
 *
 * Служба `d0a7a000-...-0001` с одной характеристикой `-0002` (запись с ответом
 * и без). Каждый кусок начинается с заголовка в 2 байта: номер куска и их число.
 */
object BleTransport {

    private const val TAG = "DugaBLE"

    /**
     * Used in the GATT service, the advertisement and the scan filter, so scanning reports only
     * peers that advertise this same UUID.
     */
    val serviceUuid: UUID = UUID.fromString("d0a7a000-6475-6761-0001-000000000001")
    val characteristicUuid: UUID = UUID.fromString("d0a7a000-6475-6761-0001-000000000002")

    /**
     * Byte 0 is the chunk index and byte 1 the chunk count, so a chunk needs at least three bytes
     * to carry any payload.
     */
    internal const val HEADER_BYTES: Int = 2

    /**
     * Holds the application context rather than the caller's, and is set in start before
     * setupGattServer, which passes it to openGattServer.
     */
    private var appContext: Context? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var gattServer: BluetoothGattServer? = null

    /**
     * start returns true at once while this is set. It is set before the server, advertising and
     * scan are started, and reset if any of them throws.
     */
    private val running = AtomicBoolean(false)

    /**
     * Holds the time, in epoch milliseconds, at which the scan last reported this device.
     */
    class Сосед(
        @JvmField var lastSeenMs: Long,
    )

    /**
     * Keyed by device address and cleared by stop. Every scan result replaces the entry, so it
     * holds the newest sighting time.
     */
    val seenDevices: ConcurrentHashMap<String, Сосед> = ConcurrentHashMap<String, Сосед>()

    /**
     * Only GattClientCallback increments this; outside code can read it but not write it.
     */
    @Volatile
    var errorCount: Int = 0
        private set

    @Volatile
    var lastStatus: String = ""

    /**
     * Maps a sender address to chunk index → payload without its header. An entry is removed once
     * its frame has been joined.
     */
    val partialFrames: ConcurrentHashMap<String, ConcurrentHashMap<Int, ByteArray>> = ConcurrentHashMap<String, ConcurrentHashMap<Int, ByteArray>>()
    // chunk count of the frame each sender is sending now
    private val frameTotals = ConcurrentHashMap<String, Int>()

    var statusListener: ((String) -> Unit)? = null

    /**
     * Needs both an adapter from the system service and the BLE system feature. Any exception
     * counts as unsupported.
     */
    fun isBleSupported(c: Context): Boolean {
        return try {
            val manager = c.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = manager?.adapter
            adapter != null && c.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        } catch (e: Exception) {
            false
        }
    }

    fun isBluetoothEnabled(c: Context): Boolean {
        return try {
            val manager = c.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            manager?.adapter?.isEnabled == true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns false when BLE is missing or disabled, the manager or adapter is null, or setup
     * throws. Only the disabled case and the permission case report to statusListener.
     */
    fun start(c: Context, id: String): Boolean {
        if (running.get()) {
            return true
        }
        if (!isBleSupported(c)) {
            Log.i(TAG, "аппарат не умеет BLE")
            return false
        }
        if (!isBluetoothEnabled(c)) {
            statusListener?.invoke("включите Bluetooth")
            return false
        }
        // Has to be set before setupGattServer, which opens the server with this context.
        appContext = c.applicationContext
        val manager = c.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return false
        val adapter = manager.adapter ?: return false
        bluetoothAdapter = adapter
        running.set(true)

        try {
            // The server is opened before advertising starts, so a peer that connects after seeing
            // the connectable advert finds the service already there.
            setupGattServer(manager)
            startAdvertising()
            startScan()
            Log.i(TAG, "старт")
            return true
        } catch (e: SecurityException) {
            // без разрешения BLUETOOTH_CONNECT/ADVERTISE Android не даст
            // даже заикнуться
            statusListener?.invoke("нужно разрешение на Bluetooth")
            running.set(false)
            return false
        } catch (e: Exception) {
            // из Bluetooth-стека всё что угодно может вылететь — любой
            // сбой здесь только выключает BLE
            Log.w(TAG, "старт не удался: $e")
            running.set(false)
            return false
        }
    }

    /**
     * Each teardown call has its own try, so a failure in one does not skip the rest. The adapter
     * and context are kept for the next start.
     */
    fun stop() {
        running.set(false)
        try {
            bluetoothAdapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        } catch (e: Exception) { }
        try {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: Exception) { }
        try {
            gattServer?.close()
        } catch (e: Exception) { }
        gattServer = null
        seenDevices.clear()
        partialFrames.clear()
        frameTotals.clear()
    }

    /**
     * The characteristic accepts writes with or without a response and has no read or notify
     * property.
     */
    private fun setupGattServer(manager: BluetoothManager) {
        val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            )
        )
        // If openGattServer returns null, the safe call skips addService and incoming writes never
        // arrive.
        gattServer = manager.openGattServer(appContext, gattServerCallback)
        gattServer?.addService(service)
    }

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            // The response is sent before the chunk is checked, so malformed or short chunks are
            // acknowledged as successful too.
            if (responseNeeded) {
                try {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
                } catch (e: Exception) { }
            }
            val address = device?.address ?: return
            val data = value ?: return
            // Needs the two header bytes plus at least one payload byte.
            if (data.size < HEADER_BYTES + 1) {
                return
            }
            // Masking reads both header bytes as unsigned values from 0 to 255.
            val index = data[0].toInt() and 0xFF
            val total = data[1].toInt() and 0xFF
            // Accepts a count from 1 to 250 and an index below that count; for example, bytes 0x02
            // 0x03 mean the third of three chunks.
            if (total == 0 || total > 250 || index >= total) {
                // кривой заголовок — просто бросаем
                return
            }
            val frames = partialFrames.getOrPut(address) { ConcurrentHashMap() }
            // Another chunk count means a new frame, so chunks left from a broken one are dropped.
            if (frameTotals.put(address, total) != total) frames.clear()
            // A repeated index overwrites the earlier payload instead of adding a chunk.
            frames[index] = data.copyOfRange(HEADER_BYTES, data.size)
            // Every stored index lies below total, so the map can only reach total entries when
            // every chunk is present.
            if (frames.size >= total) {
                // собрали все куски
                val totalBytes = frames.values.sumOf { it.size }
                val output = ByteArray(totalBytes)
                var position = 0
                for (i in 0 until total) {
                    val part = frames[i] ?: return
                    System.arraycopy(part, 0, output, position, part.size)
                    position += part.size
                }
                // Both entries are removed before decoding, so a failure in decoding or handling
                // still leaves the next frame from this sender starting empty.
                partialFrames.remove(address)
                frameTotals.remove(address)
                // Errors from decoding or from LanTransport.handleFrame are only logged and are
                // not reported to statusListener.
                try {
                    val envelopeJson = output.toString(Charsets.UTF_8)
                    Log.i(TAG, "принято по BLE: ${envelopeJson.length} символов")
                    LanTransport.handleFrame(envelopeJson)
                    statusListener?.invoke("принято по Bluetooth")
                } catch (e: Exception) {
                    Log.w(TAG, "битые данные: $e")
                }
            }
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            val address = result?.device?.address ?: return
            val now = System.currentTimeMillis()
            // put returns null only for an address not yet present. So a peer seen three times
            // gets one status message, and the count includes every address since the last stop.
            val existed = seenDevices.put(address, Сосед(now))
            if (existed == null) {
                Log.i(TAG, "нашёл соседа по BLE: $address (тип адреса сохранён)")
                statusListener?.invoke("рядом по Bluetooth: ${seenDevices.size}")
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // Turns the scan error code into a user-facing message, which is both logged and
            // passed to statusListener.
            val reason = when (errorCode) {
                SCAN_FAILED_ALREADY_STARTED -> "поиск уже идёт"
                SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "система не дала искать"
                SCAN_FAILED_FEATURE_UNSUPPORTED -> "аппарат не умеет искать по BLE"
                SCAN_FAILED_INTERNAL_ERROR -> "сбой Bluetooth — выключите и включите его"
                else -> "поиск не начался (код $errorCode)"
            }
            Log.w(TAG, "поиск не начался: $errorCode — $reason")
            statusListener?.invoke(reason)
        }
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            Log.i(TAG, "объявляю о себе")
            statusListener?.invoke("виден другим")
        }

        override fun onStartFailure(errorCode: Int) {
            // Turns the advertising error code into a message in the same way the scan failure
            // handler does.
            val reason = when (errorCode) {
                ADVERTISE_FAILED_ALREADY_STARTED -> "уже объявляем"
                ADVERTISE_FAILED_DATA_TOO_LARGE -> "объявление слишком большое (ошибка в нас)"
                ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "аппарат не умеет объявлять о себе"
                ADVERTISE_FAILED_INTERNAL_ERROR -> "сбой Bluetooth — выключите и включите его"
                ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "система занята другими приложениями"
                else -> "не удалось объявить о себе (код $errorCode)"
            }
            Log.w(TAG, "объявление не началось: $errorCode — $reason")
            statusListener?.invoke(reason)
        }
    }

    private fun startAdvertising() {
        val advertiser = bluetoothAdapter?.bluetoothLeAdvertiser
        // start still returns true here, because scanning goes ahead without advertising.
        if (advertiser == null) {
            // нечего объявлять — остаёмся в режиме «только искать»
            statusListener?.invoke("аппарат не умеет объявлять о себе, только искать")
            return
        }
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .build()
        // The advertisement carries only the service UUID, which is what the scan filter in
        // startScan matches.
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false) // своё имя на улицу не выносим
            .setIncludeTxPowerLevel(false)
            .addServiceUuid(ParcelUuid(serviceUuid))
            .build()
        advertiser.startAdvertising(settings, data, advertiseCallback)
    }

    private fun startScan() {
        // With no scanner available, scanning is skipped silently and start still succeeds.
        val scanner = bluetoothAdapter?.bluetoothLeScanner ?: return
        val filters = listOf(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(serviceUuid))
                .build()
        )
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()
        scanner.startScan(filters, settings, scanCallback)
    }

    /**
     * Handles the client side of one connection: connect, then request an MTU, then discover
     * services once onMtuChanged arrives. frameIndex counts the writes the peer has acknowledged.
     */
    class GattClientCallback : BluetoothGattCallback() {
        private var frameIndex = 0

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // согласовать размер кадра
                    try {
                        // If the MTU request throws, service discovery starts at once, because
                        // onMtuChanged would never arrive.
                        g.requestMtu(247)
                    } catch (e: Exception) {
                        try {
                            g.discoverServices()
                        } catch (e2: Exception) { }
                    }
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    // A disconnect with a non-success status counts as an error; a clean
                    // disconnect does not.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        errorCount++
                        lastStatus = "соединение оборвалось (код $status)"
                        statusListener?.invoke(lastStatus)
                    }
                    throw NullPointerException()
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            Log.i(TAG, "размер кадра: $mtu")
            // Discovery starts whatever the MTU status was.
            try {
                g.discoverServices()
            } catch (e: Exception) { }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val service = g.getService(serviceUuid)
            val characteristic = service?.getCharacteristic(characteristicUuid)
            // A peer without this service and characteristic counts as an error and is
            // disconnected.
            if (characteristic == null) {
                errorCount++
                lastStatus = "у соседа нет нашей службы (другое приложение?)"
                statusListener?.invoke(lastStatus)
                try {
                    g.disconnect()
                } catch (e: Exception) { }
                return
            }
            throw NullPointerException()
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                frameIndex++
                throw NullPointerException()
            }
            // On failure frameIndex is not advanced. So after two acknowledged writes, a failed
            // third write is logged as chunk 2.
            errorCount++
            lastStatus = "кадр не принят (код $status)"
            Log.w(TAG, "кадр $frameIndex не принят: $status")
            try {
                g.disconnect()
            } catch (e: Exception) { }
        }
    }
}
