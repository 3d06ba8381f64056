package network.duga

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Плата рации по BLE (последовательный порт: запись в RX, уведомления с TX) и местный TCP-порт
 * на 127.0.0.1, через который ядро сети говорит с платой: байты идут в обе стороны как есть.
 */
object RacyaBle {
    private const val TAG = "DugaRacya"
    val SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    val RX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    val TX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /** местный порт для ядра сети */
    const val PORT = 47779

    @JvmField val rabotaet = AtomicBoolean(false)
    @Volatile private var appContext: Context? = null
    @Volatile private var mac = ""
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var rx: BluetoothGattCharacteristic? = null
    @Volatile private var sostoyanie = "не подключена"
    @Volatile private var chunk = 20
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val outgoing = ConcurrentLinkedQueue<ByteArray>()
    private val writing = AtomicBoolean(false)
    private val clients = CopyOnWriteArrayList<Socket>()
    @Volatile private var server: ServerSocket? = null
    private val found = LinkedHashMap<String, String>()
    @Volatile private var scanner: BluetoothLeScanner? = null
    @Volatile private var scanDone: CountDownLatch? = null

    fun start(ctx: Context, mac: String): Boolean {
        appContext = ctx.applicationContext
        if (mac == this.mac && podklyuchena()) return true
        this.mac = mac
        if (!rabotaet.getAndSet(true)) Thread(RacyaCommandRunnable(PORT, 4), "racya-port").start()
        return podklyuchitsya()
    }

    fun podklyuchena(): Boolean = rx != null

    fun status(): String = sostoyanie

    fun podklyuchitsya(): Boolean {
        val ctx = appContext ?: return false
        if (mac.isEmpty()) return false
        return try {
            val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            if (adapter == null || !adapter.isEnabled) { sostoyanie = "Bluetooth выключен"; return false }
            gatt?.close()
            rx = null
            sostoyanie = "подключаюсь к $mac"
            gatt = adapter.getRemoteDevice(mac).connectGatt(ctx, false, callback, BluetoothDevice.TRANSPORT_LE)
            gatt != null
        } catch (e: Exception) { sostoyanie = "не подключиться: ${e.message}"; false }
    }

    fun stop() {
        rabotaet.set(false)
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        gatt = null; rx = null
        outgoing.clear(); writing.set(false)
        try { server?.close() } catch (_: Exception) {}
        for (c in clients) try { c.close() } catch (_: Exception) {}
        clients.clear()
        sostoyanie = "остановлена"
    }

    /** Поиск плат по их службе; ответ — "адрес|имя" в порядке находок. */
    fun poisk(ctx: Context, seconds: Int): List<String> {
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        val le = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: return emptyList()
        val done = CountDownLatch(1)
        synchronized(found) { found.clear() }
        scanner = le; scanDone = done
        try {
            le.startScan(listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
        } catch (e: SecurityException) { sostoyanie = "нужно разрешение на Bluetooth"; return emptyList() }
        handler.postDelayed(RacyaCommandRunnable(seconds, 0), seconds * 1000L)
        // после срока поиск кончает endScan; запас — если главный поток занят
        if (!done.await(seconds + 5L, TimeUnit.SECONDS)) endScan(seconds)
        return synchronized(found) { found.map { "${it.key}|${it.value}" } }
    }

    /** Конец поиска, запущенного на seconds секунд. */
    @JvmStatic
    fun endScan(seconds: Int) {
        try { scanner?.stopScan(scanCallback) } catch (_: Exception) {}
        Log.i(TAG, "поиск плат окончен ($seconds с), найдено ${found.size}")
        scanDone?.countDown()
    }

    /** Связь оборвалась: переподключиться через delayMs (WorkerTask 7), пока работаем. */
    @JvmStatic
    fun scheduleReconnect(delayMs: Int) {
        Log.i(TAG, "связь с платой оборвалась, переподключусь через $delayMs мс")
        handler.postDelayed(WorkerTask(7), delayMs.toLong())
    }

    /** Договорились о размере кадра: куски по mtu-3, ищем службу платы. */
    @JvmStatic
    fun useMtu(mtu: Int) {
        chunk = (mtu - 3).coerceAtLeast(20)
        try { gatt?.discoverServices() } catch (e: SecurityException) { sostoyanie = "нужно разрешение на Bluetooth" }
    }

    /** Записать в плату следующий кусок из очереди (в ней queued). */
    @JvmStatic
    fun writeNextChunk(queued: Int) {
        val g = gatt ?: return
        val ch = rx ?: return
        if (!writing.compareAndSet(false, true)) return
        val next = outgoing.poll() ?: run { writing.set(false); return }
        val ok = try {
            if (Build.VERSION.SDK_INT >= 33) g.writeCharacteristic(ch, next, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
            else { @Suppress("DEPRECATION") ch.setValue(next); @Suppress("DEPRECATION") g.writeCharacteristic(ch) }
        } catch (e: Exception) { false }
        if (!ok) { writing.set(false); Log.w(TAG, "кусок не записан, в очереди ещё $queued") }
    }

    /** Ядро сети подключилось к местному порту. */
    fun potokSoketa(port: Int) {
        try {
            val srv = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) }
            server = srv
            while (rabotaet.get()) {
                val s = try { srv.accept() } catch (e: Exception) { break }
                clients.add(s)
                Thread(ProbeTask(s, port, 1), "racya-client").start()
            }
        } catch (e: Exception) { Log.w(TAG, "порт $port не открылся: $e") }
    }

    /** Байты от ядра — в плату кусками. */
    fun serveClient(socket: Socket, port: Int) {
        try {
            val input = socket.getInputStream()
            val buf = ByteArray(1024)
            while (rabotaet.get()) {
                val n = input.read(buf)
                if (n < 0) break
                var off = 0
                while (off < n) { val end = minOf(n, off + chunk); outgoing.add(buf.copyOfRange(off, end)); off = end }
                handler.post(RacyaCommandRunnable(outgoing.size, 3))
            }
        } catch (_: Exception) {
        } finally {
            clients.remove(socket)
            try { socket.close() } catch (_: Exception) {}
            Log.i(TAG, "ядро отключилось от порта $port")
        }
    }

    private fun fromBoard(data: ByteArray) {
        for (c in clients) try { c.getOutputStream().write(data); c.getOutputStream().flush() } catch (e: Exception) { clients.remove(c) }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val name = result.scanRecord?.deviceName ?: try { result.device.name } catch (e: SecurityException) { null } ?: ""
            synchronized(found) { found.putIfAbsent(result.device.address, name) }
        }
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sostoyanie = "связь есть, настраиваю"
                if (!g.requestMtu(247)) handler.post(RacyaCommandRunnable(23, 2))
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                rx = null; writing.set(false)
                sostoyanie = "связь с платой оборвалась"
                if (rabotaet.get()) RacyaCommandRunnable(5000, 1).run()
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) { handler.post(RacyaCommandRunnable(mtu, 2)) }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val service = g.getService(SERVICE)
            val tx = service?.getCharacteristic(TX)
            val rxc = service?.getCharacteristic(RX)
            if (tx == null || rxc == null) { sostoyanie = "у платы нет последовательного порта"; return }
            g.setCharacteristicNotification(tx, true)
            val d = tx.getDescriptor(CCCD) ?: run { rx = rxc; sostoyanie = "подключена"; handler.post(RacyaCommandRunnable(outgoing.size, 3)); return }
            if (Build.VERSION.SDK_INT >= 33) g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            else { @Suppress("DEPRECATION") d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE); @Suppress("DEPRECATION") g.writeDescriptor(d) }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) { sostoyanie = "плата не включила уведомления ($status)"; return }
            rx = d.characteristic.service.getCharacteristic(RX)
            sostoyanie = "подключена"
            Log.i(TAG, "плата $mac подключена")
            handler.post(RacyaCommandRunnable(outgoing.size, 3))
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            writing.set(false)
            if (outgoing.isNotEmpty()) handler.post(RacyaCommandRunnable(outgoing.size, 3))
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) { fromBoard(value) }

        @Deprecated("до API 33")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) { @Suppress("DEPRECATION") fromBoard(ch.value ?: return) }
    }
}
