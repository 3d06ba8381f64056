/*
 * Runs a single-instance neighbour link on the local network. Devices announce themselves with UDP
 * broadcast beacons on a fixed port, and carry envelopes and receipts for each other by
 * store-and-forward over length-prefixed TCP frames. Every device keeps a bag of envelopes plus
 * maps of seen ids and receipts. It swaps inventories with beacon neighbours and with hand-entered
 * nodes, then pulls what is missing, and hands anything addressed to it, or any SOS, to the
 * WebView page through postToWeb. Signature checks on beacon documents are left to the page, whose
 * verdict comes back through confirmPeer. The shared concurrent maps are touched from pool
 * threads. start must succeed before any loop does work, and stop unblocks the loops by closing
 * their sockets.
 */
package network.duga

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

// LanTransport — обмен конвертами с соседями в локальной сети:
// маяки по UDP, обмен сумками и кадры по TCP, всё принятое отдаётся в WebView.

object LanTransport {

  /**
   * Beacons are sent to this port and the UDP socket binds to it, so every device must use the
   * same number.
   */
  const val DISCOVERY_PORT = 47777
  /**
   * Preferred TCP port only. start falls back to an ephemeral port, so beacons, signed documents
   * and announce all carry the actual tcpServer.localPort.
   */
  private const val DATA_PORT = 47778
  /**
   * Destination that enqueue treats as SOS, with 12 hops and a one-day lifetime. sosOnly and
   * dropNonSos keep it, and collectPayloads offers it first. It must still pass the 32-character
   * destination checks.
   */
  private const val SOS_MAILBOX = "sos00000000000000000000000000sos"
  /**
   * Byte budget of the whole bag (4 MiB). It is also the frame limit for confirmed peers and for
   * every reply read in syncWith.
   */
  private const val RELAY_BAG_BYTES = 4194304
  /**
   * enqueue refuses new envelopes once the bag holds 200. At that point both sync sides stop
   * asking for envelopes addressed to someone else.
   */
  private const val RELAY_BAG_MAX = 200
  // предел кадра от непроверенного соседа
  const val MAX_FRAME_BYTES = 256 * 1024
  /**
   * collectPayloads skips non-SOS envelopes larger than 40 KiB. SOS envelopes have no size limit
   * there.
   */
  private const val MAX_OFFERED_BYTES = 40 * 1024

  /**
   * Keyed by the 32-character peer id. onBeacon adds entries, confirmPeer may remove one on a
   * failed check, and stop clears the map.
   */
  val peers = ConcurrentHashMap<String, Сосед>()

  /**
   * One neighbour. The confirmed fields describe the document last accepted, and state stays 0
   * until confirmPeer reports a good signature for it.
   */
  class Сосед(
    val peerId: String,
    val peerName: String,
    var address: InetAddress,
    var port: Int,
    var lastSeen: Long,
    var endpoints: List<Pair<String, Int>>,  // все точки входа из подписанного документа
    var confirmedDoc: String,  // подписанный документ маяка
    var confirmedSignature: String,   // подпись к нему
    var state: Int              // 1 — подпись подтверждена
  ) {
    // новое удостоверение держим отдельно, пока его не подтвердят
    var pendingDoc = ""
    var pendingSignature = ""
    // The pending address and port are applied only when confirmPeer accepts the pending
    // signature. Until then a new beacon does not change where relayLoop connects.
    var pendingAddress: InetAddress? = null
    var pendingPort = 0
  }
  /**
   * Set to true only after both sockets are bound. Every loop checks it on each pass, and stop
   * clears it first.
   */
  val running = AtomicBoolean(false)
  /**
   * Both sockets are nulled by stop, and the loops exit when they read null.
   */
  var udpSocket: DatagramSocket? = null
  var tcpServer: ServerSocket? = null
  /**
   * Acquired without reference counting, so the single release in stop drops it no matter how
   * often start ran.
   */
  private var multicastLock: WifiManager.MulticastLock? = null
  private var appContext: Context? = null
  /**
   * Target of postToWeb. While it is null, delivered items and events are dropped, and status
   * records why.
   */
  var webView: WebView? = null

  // режим «только бедствие»: чужие конверты, кроме SOS, не берём
  @Volatile var sosOnly = false

  /**
   * Holds 32 characters after start. While it is empty, handleFrame carries every envelope as
   * someone else's.
   */
  var myId = ""
  var myName = ""  // имя устройства — уходит в приветствие

  private var wifiLock: WifiManager.WifiLock? = null

  /**
   * An unbounded cached pool that runs the long-lived loops and node probes, each of which
   * occupies its own thread.
   */
  val pool: ExecutorService = Executors.newCachedThreadPool()

  // последняя причина, что стало с входящим конвертом, — показываю её на экране
  @Volatile var status = ""

  /**
   * Eight fixed threads plus a queue of 16 for incoming connections. When both are full, execute
   * throws, and acceptLoop then releases the slot and closes the socket. Idle threads end after 30
   * seconds.
   */
  val workerPool: ThreadPoolExecutor =
    ThreadPoolExecutor(
      8, 8, 30, TimeUnit.SECONDS,
      ArrayBlockingQueue(16)
    ).also { it.allowCoreThreadTimeOut(true) }

  /**
   * Per-address counters. hits and windowStart change only inside synchronized(th). connections is
   * atomic because worker threads decrement it after handling.
   */
  class Счёт(var windowStart: Long) {
    var hits = 0
    val connections = AtomicInteger(0)
  }
  /**
   * Keyed by the host string. evictThrottles prunes the map when it grows past 512 entries.
   */
  val throttles = ConcurrentHashMap<String, Счёт>()

  // адреса вписанных узлов: им можно входить и не из локальной сети
  val knownHosts: ConcurrentHashMap.KeySetView<String, Boolean> =
    ConcurrentHashMap.newKeySet()

  /**
   * The address may be a hostname as typed. reachNode resolves it before connecting.
   */
  class Узел(val address: String, val port: Int)
  /**
   * Copy-on-write, so relayLoop can iterate while addNode or removeNode change the list. It is
   * persisted as JSON under lan_uzly.
   */
  val nodes = CopyOnWriteArrayList<Узел>()

  // — постоянная связность: сумка конвертов —

  class Конверт(
    val messageId: String,
    val destination: String,
    val hops: Int,
    val createdAt: Long,
    val payload: ByteArray,   // готовое письмо в JSON
    val ackHash: String       // хеш токена квитанции
  )

  // квитанция: раз письмо дошло, сумка его больше не держит
  class Квитанция(val messageId: String, val token: String, val time: Long)

  /**
   * Keyed by message id. The size and byte caps are enforced only in enqueue.
   */
  val bag = ConcurrentHashMap<String, Конверт>()
  // когда какой конверт уже встречался
  val seen = ConcurrentHashMap<String, Long>()
  /**
   * Keyed by message id and capped at 500 in recordAck. A receipt here stops the same id from
   * being accepted, requested or shown again.
   */
  val acks = ConcurrentHashMap<String, Квитанция>()
  /**
   * When false, enqueue refuses everything, own messages included. syncWith also skips peers while
   * the bag is empty.
   */
  @Volatile var relayEnabled = true
  // каталог сервисов, отдаётся по запросу srvdir_get
  @Volatile var serviceDoc = ""
  /**
   * Used only as the dseq field of the beacon.
   */
  @Volatile var dataSeq = 0
  // мой действующий подписанный документ маяка — едет в приветствии
  @Volatile var signedDoc = ""
  @Volatile var signature = ""
  // не чаще раза в пятнадцать секунд просим удостоверение
  @Volatile var lastAnnounce = 0L
  // исход проверки подписи соседа, ключ id|подпись|документ: true — подпись верна
  val confirmations = ConcurrentHashMap<String, Boolean>()
  /**
   * The signature is cut to 88 characters, but the whole document text is kept. For id A,
   * signature S and document D the key is A|first 88 of S|D, so different documents under the same
   * signature get separate verdicts.
   */
  fun verdictKey(id: String, sig: String, doc: String) = "$id|${sig.take(88)}|$doc"

  // счётчики входящих конвертов
  @Volatile var rxMine = 0
  /**
   * These counters are incremented in handleFrame and reported by stats.
   */
  @Volatile var rxOther = 0
  @Volatile var rxKnown = 0
  @Volatile var rxAll = 0
  @Volatile var rxAcks = 0

  /**
   * Returns true at once if already running, and false for an id that is not 32 characters. The
   * order is: radio locks, saved nodes, TCP server, bound UDP socket, running set to true, then
   * the background tasks. Any exception calls stop, which releases whatever was acquired.
   */
  fun start(context: Context, webViewRef: WebView, deviceId: String, deviceName: String): Boolean {
    if (running.get()) return true
    if (deviceId.length != 32) return false
    myId = deviceId
    myName = deviceName
    webView = webViewRef
    try {
      val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
      val lock = wifi.createMulticastLock("duga-lan")
      lock.setReferenceCounted(false)
      lock.acquire()
      multicastLock = lock
      // The Wi-Fi lock is optional. If it cannot be created or acquired, it stays null and start
      // continues.
      wifiLock = try {
        // API 29 and later get the low-latency mode. Older versions use the deprecated
        // high-performance mode.
        val mode = if (Build.VERSION.SDK_INT >= 29) {
          WifiManager.WIFI_MODE_FULL_LOW_LATENCY
        } else {
          @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
        }
        wifi.createWifiLock(mode, "duga-lan-radio").also { l ->
          l.setReferenceCounted(false)
          l.acquire()
        }
      } catch (e: Exception) { null }
      appContext = context.applicationContext
      loadNodes(context)
      // If the preferred port is taken, ServerSocket(0) picks a free one. The real port is read
      // back later through localPort.
      tcpServer = try {
        ServerSocket(DATA_PORT)
      } catch (e: Exception) {
        Log.w("DugaLan", "порт $DATA_PORT занят, беру любой свободный")
        ServerSocket(0)
      }
      // The socket is created unbound so that reuseAddress can be set before bind. broadcast is
      // needed to send to broadcast addresses.
      udpSocket = DatagramSocket(null).apply {
        reuseAddress = true
        broadcast = true
        bind(InetSocketAddress(DISCOVERY_PORT))
      }
      // Must come before the tasks are submitted, or their loops would see false and exit
      // immediately.
      running.set(true)
      for (mode in 0..4) pool.execute(WorkerTask(mode))
      pool.execute { relayLoop() }
      Log.i("DugaLan", "старт: tcp=${tcpServer?.localPort}, вписанных узлов ${nodes.size}")
      return true
    } catch (e: Exception) {
      Log.w("DugaLan", "не удалось запустить: $e")
      // Undoes partial setup, such as a bound TCP server when the UDP bind fails.
      stop()
      return false
    }
  }

  // маяк: раз в десять секунд приветствие во все широковещательные адреса
  private fun sendLoop() {
    // helloBytes is rebuilt each round, so the current port, bag count and signed document go out
    // every ten seconds. A failed send to one target does not skip the others.
    while (running.get()) {
      val socket = udpSocket ?: break
      try {
        val bytes = helloBytes()
        for (target in broadcastAddresses()) {
          try {
            socket.send(DatagramPacket(bytes, bytes.size, target, DISCOVERY_PORT))
          } catch (e: Exception) {}
        }
      } catch (e: Exception) {}
      try { Thread.sleep(10_000) } catch (e: InterruptedException) { break }
    }
  }

  // приём чужих маяков
  private fun receiveLoop() {
    // 65535 bytes covers the largest UDP payload. The buffer is reused, but a new packet is made
    // each time so its length resets.
    val buffer = ByteArray(65535)
    while (running.get()) {
      val socket = udpSocket ?: break
      try {
        val packet = DatagramPacket(buffer, buffer.size)
        socket.receive(packet)
        // Malformed or non-JSON datagrams throw here and are ignored by the catch.
        val message = JSONObject(String(packet.data, 0, packet.length, Charsets.UTF_8))
        onBeacon(packet.address, message)
      } catch (e: Exception) {}
    }
  }

  /**
   * Ignores its own beacons, ids that are not 32 characters, and ports outside 1..65535. An
   * unknown id is added with any cached verdict applied. A known id only refreshes lastSeen, and a
   * new signature goes into the pending fields without changing the confirmed data or the address.
   */
  private fun onBeacon(from: InetAddress, beacon: JSONObject) {
    val id = beacon.optString("id")
    if (id.length != 32 || id == myId) return
    val port = beacon.optInt("port")
    if (port !in 1..65535) return
    val doc = beacon.optString("c")
    val sig = beacon.optString("s")
    val now = System.currentTimeMillis()
    val peer = peers[id]
    if (peer == null) {
      // A cached false verdict for the exact id, signature and document drops the beacon, so a
      // rejected document cannot re-add the peer. A cached true verdict makes it confirmed at
      // once. With no verdict it starts at state 0.
      val verdict = if (sig.isEmpty()) null else confirmations[verdictKey(id, sig, doc)]
      if (verdict == false) return
      peers[id] = Сосед(id, beacon.optString("name"), from, port, now, parseEndpoints(doc), doc, sig,
        if (verdict == true) 1 else 0)
      broadcastPeers()
      return
    }
    peer.lastSeen = now
    // Empty signatures, and ones equal to the confirmed or pending signature, change nothing. A
    // third signature replaces the pending one.
    if (sig.isNotEmpty() && sig != peer.confirmedSignature && sig != peer.pendingSignature) {
      peer.pendingDoc = doc
      peer.pendingSignature = sig
      peer.pendingAddress = from
      peer.pendingPort = port
      broadcastPeers()
    }
  }

  // приём TCP-соединений; обработка — в пуле, чтобы не держать приём
  private fun acceptLoop() {
    // When stop closes the server, accept throws. The loop then continues, sees running false and
    // ends.
    while (running.get()) {
      val server = tcpServer ?: break
      val incoming = try { server.accept() } catch (e: Exception) { continue }
      // allowConnection closes the socket itself when it refuses one.
      if (!allowConnection(incoming)) continue
      try {
        workerPool.execute {
          // releaseConnection runs even if handleSocket throws, keeping the per-address connection
          // count balanced. handleSocket closes the socket.
          try { handleSocket(incoming) } finally { releaseConnection(incoming.inetAddress) }
        }
      } catch (e: Exception) {
        releaseConnection(incoming.inetAddress)
        try { incoming.close() } catch (e2: Exception) {}
      }
    }
  }

  // обмен сумками с известными соседями и вписанными узлами
  private fun relayLoop() {
    // Syncs one target at a time: every peer, then every node, then a 30-second pause. A target
    // that stalls delays the rest by up to the connect and read timeouts in syncWith.
    while (running.get()) {
      for (peer in peers.values) {
        if (!running.get()) return
        syncWith(peer.address, peer.port)
      }
      for (node in nodes) {
        if (!running.get()) return
        ProbeTask(node.address, node.port, 0).run()
      }
      try { Thread.sleep(30_000) } catch (e: InterruptedException) { break }
    }
  }

  // удостоверение маяка обновляем заранее
  private fun tokenLoop() {
    // Checks every 15 seconds. announce has its own 15-second limit, so the page is asked at most
    // that often.
    while (running.get()) {
      try {
        if (!isTokenFresh()) announce()
      } catch (e: Exception) {}
      try { Thread.sleep(15_000) } catch (e: InterruptedException) { break }
    }
  }

  /**
   * Adds the resolved IP to knownHosts. That address can then connect from outside the local
   * network and counts as confirmed in isConfirmedPeer.
   */
  private fun reachNode(address: String, port: Int) {
    try {
      val target = InetAddress.getByName(address)
      target.hostAddress?.let { knownHosts.add(it) }
      syncWith(target, port)
    } catch (e: Exception) {}
  }

  /**
   * Bag bytes are the summed payload sizes. Receipt bytes are estimated as id length plus token
   * length plus 16 each; for example, a 32-character id and a 44-character token count as 92. me
   * shows only the first 8 characters of the id.
   */
  fun stats(): JSONObject {
    var payloadBytes = 0
    bag.values.forEach { payloadBytes += it.payload.size }
    var ackBytes = 0
    acks.values.forEach { ackBytes += it.messageId.length + it.token.length + 16 }
    return JSONObject()
      .put("bag", bag.size)
      .put("bagBytes", payloadBytes)
      .put("acks", acks.size)
      .put("ackBytes", ackBytes)
      .put("bagMax", RELAY_BAG_BYTES)
      .put("acksMax", 500)
      .put("rxAll", rxAll).put("rxMine", rxMine).put("rxOther", rxOther)
      .put("rxKnown", rxKnown).put("rxAcks", rxAcks)
      .put("why", status)
      .put("me", if (myId.isEmpty()) "" else myId.take(8))
  }

  // закрыть порты, отпустить блокировки; сумка и квитанции остаются
  fun stop() {
    // Clearing running first lets every loop exit after its blocked call fails on the closed
    // socket. Peers and throttles are cleared, while bag, acks, seen, nodes and knownHosts survive
    // for the next start.
    running.set(false)
    try { udpSocket?.close() } catch (e: Exception) {}
    try { tcpServer?.close() } catch (e: Exception) {}
    try { multicastLock?.release() } catch (e: Exception) {}
    try { wifiLock?.release() } catch (e: Exception) {}
    udpSocket = null
    tcpServer = null
    multicastLock = null
    wifiLock = null
    peers.clear()
    throttles.clear()
  }

  /**
   * Returns at most five frames: SOS envelopes first at any size, then other envelopes up to 40
   * KiB, then receipts. For example, 3 SOS and 10 others give 3 SOS, 2 others and no receipts.
   * Receipt frames use the t=ack shape that handleFrame accepts.
   */
  fun collectPayloads(): ArrayList<String> {
    val result = ArrayList<String>()
    // сначала SOS, потом прочие конверты, потом квитанции
    for (msg in bag.values) {
      if (result.size >= 5) break
      if (msg.destination == SOS_MAILBOX)
        result.add(String(msg.payload, Charsets.UTF_8))
    }
    for (msg in bag.values) {
      if (result.size >= 5) break
      if (msg.destination != SOS_MAILBOX && msg.payload.size <= MAX_OFFERED_BYTES)
        result.add(String(msg.payload, Charsets.UTF_8))
    }
    for (ack in acks.values) {
      if (result.size >= 5) break
      result.add(JSONObject()
        .put("t", "ack").put("mid", ack.messageId).put("ack", ack.token)
        .toString())
    }
    return result
  }

  // широковещательные адреса всех подсетей + общий
  fun broadcastAddresses(): ArrayList<InetAddress> {
    // Adds one address for each interface address that reports a broadcast address, then always
    // adds 255.255.255.255. A beacon can therefore reach the same network more than once.
    val result = ArrayList<InetAddress>()
    try {
      for (iface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!iface.isUp || iface.isLoopback) continue
        for (ifaceAddress in iface.interfaceAddresses) {
          val bcast = ifaceAddress.broadcast
          if (bcast != null) result.add(bcast)
        }
      }
    } catch (e: Exception) {}
    try { result.add(InetAddress.getByName("255.255.255.255")) } catch (e: Exception) {}
    return result
  }

  // записная книжка: узел, вписанный вручную
  fun addNode(context: Context, address: String, port: Int): Boolean {
    // Rejects empty, over-128-character or whitespace-containing addresses. An out-of-range port
    // falls back to DATA_PORT. A duplicate returns true without saving, and a full list of 16
    // returns false.
    val a = address.trim()
    if (a.isEmpty() || a.length > 128 || a.any { it.isWhitespace() }) return false
    val p = if (port in 1..65535) port else DATA_PORT
    appContext = appContext ?: context.applicationContext
    // The saved list is loaded first because saveNodes writes the whole list. Without this, a call
    // before start would overwrite the saved entries with just this one.
    if (nodes.isEmpty()) loadNodes(context)
    if (nodes.any { it.address == a && it.port == p }) return true
    if (nodes.size >= 16) return false
    nodes.add(Узел(a, p))
    saveNodes()
    Log.i("DugaLan", "узел вписан: $a:$p")
    // The new node is probed at once only while the transport is running.
    if (running.get()) pool.execute(ProbeTask(a, p, 0))
    return true
  }

  /**
   * Uses the same a/p shape that saveNodes writes.
   */
  fun nodesJson(context: Context): JSONArray {
    appContext = appContext ?: context.applicationContext
    if (nodes.isEmpty()) loadNodes(context)
    val arr = JSONArray()
    for (node in nodes) arr.put(JSONObject().put("a", node.address).put("p", node.port))
    return arr
  }

  /**
   * Compacts the list in place. For example, [A, B, C] minus B copies C into slot 1, then trims
   * the tail, giving [A, C]. Every entry with a matching address and port is removed.
   */
  fun removeNode(context: Context, address: String, port: Int): Boolean {
    appContext = appContext ?: context.applicationContext
    if (nodes.isEmpty()) loadNodes(context)
    var out = 0
    var removed = false
    for (node in nodes) {
      if (node.address == address && node.port == port) { removed = true; continue }
      nodes[out++] = node
    }
    while (nodes.size > out) nodes.removeAt(nodes.size - 1)
    if (removed) saveNodes()
    // вычеркнутый узел больше не входит извне и не считается своим
    if (removed && nodes.none { it.address == address }) try {
      InetAddress.getByName(address).hostAddress?.let { knownHosts.remove(it) }
    } catch (e: Exception) {}
    return removed
  }

  /**
   * Does nothing until appContext is set. apply writes to storage asynchronously.
   */
  private fun saveNodes() {
    val context = appContext ?: return
    try {
      val arr = JSONArray()
      for (node in nodes) arr.put(JSONObject().put("a", node.address).put("p", node.port))
      context.getSharedPreferences("duga", Context.MODE_PRIVATE).edit()
        .putString("lan_uzly", arr.toString()).apply()
    } catch (e: Exception) { Log.w("DugaLan", "узлы не сохранены: $e") }
  }

  /**
   * Clears first, so this replaces the list rather than merging. Entries without an address, or
   * with an out-of-range port, are skipped, and a missing port becomes DATA_PORT.
   */
  fun loadNodes(context: Context) {
    nodes.clear()
    try {
      val text = context.applicationContext
        .getSharedPreferences("duga", Context.MODE_PRIVATE)
        .getString("lan_uzly", "[]") ?: "[]"
      val arr = JSONArray(text)
      for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        val addr = obj.optString("a").trim()
        val port = obj.optInt("p", DATA_PORT)
        if (addr.isNotEmpty() && port in 1..65535) nodes.add(Узел(addr, port))
      }
    } catch (e: Exception) { Log.w("DugaLan", "узлы не прочитаны: $e") }
    if (nodes.isNotEmpty()) Log.i("DugaLan", "вписанных узлов: ${nodes.size}")
  }

  // loopback, link-local, site-local и fc00::/7 считаются своей сетью
  fun isLocalNetwork(address: InetAddress?): Boolean {
    // IPv4 is judged only by the loopback, link-local and site-local tests. IPv6 also passes when
    // the first byte masked with 0xFE equals 0xFC; for example, 0xFD and 0xFE gives 0xFC, so
    // fd00::1 is local.
    if (address == null) return false
    if (address.isLoopbackAddress || address.isLinkLocalAddress || address.isSiteLocalAddress) return true
    val bytes = address.address ?: return false
    if (address is Inet4Address) return false
    return bytes.isNotEmpty() && (bytes[0].toInt() and 0xFE) == 0xFC
  }

  /**
   * Reads one frame: a 4-byte big-endian length, then UTF-8 JSON. It answers srvdir_get, runs the
   * responder side of relay_sync, or passes any other frame to the page as kind msg without
   * storing it. The socket is closed in finally on every path.
   */
  fun handleSocket(socket: Socket) {
    val confirmed = isConfirmedPeer(socket.inetAddress)
    try {
      val frameLimit = if (confirmed) RELAY_BAG_BYTES else MAX_FRAME_BYTES
      // A 15-second read timeout stops a silent sender from holding a worker thread indefinitely.
      socket.soTimeout = 15_000
      val input = DataInputStream(socket.getInputStream().buffered())
      val length = input.readInt()
      // Zero, negative or over-limit lengths end the connection without a reply. Unconfirmed
      // senders are capped at MAX_FRAME_BYTES.
      if (length <= 0 || length > frameLimit) return
      val buf = ByteArray(length)
      input.readFully(buf)
      val frame = JSONObject(String(buf, Charsets.UTF_8))
      if (frame.optString("t") == "srvdir_get") {
        val answer = if (serviceDoc.isNotEmpty()) {
          // serviceDoc is parsed again here. If it is not valid JSON, the exception is logged as a
          // bad frame and no reply is sent.
          JSONObject().put("t", "srvdir").put("doc", JSONObject(serviceDoc)).toString()
        } else {
          JSONObject().put("t", "none").toString()
        }
        val body = answer.toByteArray(Charsets.UTF_8)
        val out = DataOutputStream(socket.getOutputStream())
        out.writeInt(body.size)
        out.write(body)
        out.flush()
        return
      }
      // Mirror of syncWith: read the request, apply its receipts, reply with inventory, want and
      // receipts, read their give and want, then send the requested envelopes as relay_data.
      if (frame.optString("t") == "relay_sync") {
        // обмен сумками: отвечаем своей описью и просим недостающее
        val out = DataOutputStream(socket.getOutputStream())
        applyAcks(frame.optJSONArray("acks") ?: JSONArray())
        val theirHave = frame.optJSONArray("have") ?: JSONArray()
        val wanted = JSONArray()
        for (i in 0 until theirHave.length()) {
          val item = theirHave.optJSONObject(i) ?: continue
          val mid = item.optString("mid")
          val dest = item.optString("to")
          if (mid.isEmpty()) continue
          // Ids already held, seen or receipted are never requested, so a second copy is not
          // pulled.
          if (bag.containsKey(mid) || seen.containsKey(mid) || acks.containsKey(mid)) continue
          // Envelopes for this device are always requested. Others are requested only with relay
          // on and fewer than 200 in the bag, and an inventory entry without to gives an empty
          // destination.
          if (dest == myId || (relayEnabled && bag.size < RELAY_BAG_MAX)) wanted.put(mid)
        }
        // A confirmed peer gets every receipt and the full inventory. Others get 32 random entries
        // of each.
        val accepted = acksJson(confirmed)
        val requesterId = frame.optString("me")
        val reply = JSONObject().put("t", "relay_sync_ok")
          .put("have", haveJson(requesterId, confirmed))
          .put("want", wanted)
          .put("acks", accepted)
          .toString()
        val replyBytes = reply.toByteArray(Charsets.UTF_8)
        out.writeInt(replyBytes.size)
        out.write(replyBytes)
        out.flush()
        // второй кадр: их конверты нам и список того, что они хотят от нас
        val second = input.readInt()
        if (second <= 0 || second > frameLimit) return
        val followBuf = ByteArray(second)
        input.readFully(followBuf)
        val follow = JSONObject(String(followBuf, Charsets.UTF_8))
        // The sender's envelopes are stored before answering their want list.
        acceptRelayed(follow.optJSONArray("give") ?: JSONArray())
        val followWant = follow.optJSONArray("want") ?: JSONArray()
        val parcel = JSONArray()
        for (i in 0 until followWant.length()) {
          val item = followWant.optString(i)
          val m = bag[item] ?: continue
          // The offered copy carries hops plus one, so the receiver stores the incremented count
          // and enqueue's hop limit applies there.
          parcel.put(JSONObject().put("mid", m.messageId)
            .put("to", m.destination).put("h", m.hops + 1).put("ackh", m.ackHash)
            .put("b", Base64.encodeToString(m.payload, Base64.NO_WRAP)))
        }
        val payload = JSONObject().put("t", "relay_data").put("give", parcel).toString()
        val payloadBytes = payload.toByteArray(Charsets.UTF_8)
        out.writeInt(payloadBytes.size)
        out.write(payloadBytes)
        out.flush()
        return
      }
      // Only this fall-through path delivers a directly sent frame. It does not pass through
      // handleFrame or the bag.
      val bridge = JSONObject().put("kind", "msg").put("data", frame)
      postToWeb(bridge)
    } catch (e: Exception) {
      Log.w("DugaLan", "битый кадр: $e")
    } finally {
      try { socket.close() } catch (e: Exception) {}
    }
  }

  // принять своё удостоверение маяка: id и порт мои, срок не истёк
  fun acceptToken(doc: String, signature: String) {
    // Documents over 2048 characters, with the wrong id, with a port other than the current server
    // port, or with exp not in the future are dropped silently. Without a server the port compares
    // to -1, which optInt never returns for a missing field. The signature itself is not checked
    // here.
    if (doc.isEmpty() || signature.isEmpty() || doc.length > 2048) return
    try {
      val d = JSONObject(doc)
      if (d.optString("id") != myId) return
      if (d.optInt("port") != (tcpServer?.localPort ?: -1)) return
      if (d.optLong("exp") <= System.currentTimeMillis()) return
      this.signedDoc = doc
      this.signature = signature
      Log.i("DugaLan", "удостоверение маяка принято")
    } catch (e: Exception) {}
  }

  // удостоверение годно ещё минимум пять минут и покрывает все мои адреса
  fun isTokenFresh(): Boolean {
    if (signedDoc.isEmpty()) return false
    return try {
      val doc = JSONObject(signedDoc)
      if (doc.optLong("exp") - System.currentTimeMillis() < 300_000L) return false
      if (doc.optInt("port") != (tcpServer?.localPort ?: -1)) return false
      val ips = doc.optJSONArray("ips") ?: return false
      val listed = HashSet<String>()
      for (i in 0 until ips.length()) listed.add(ips.optString(i))
      listed.containsAll(localIpv4Addresses())
    } catch (e: Exception) {
      false
    }
  }

  // попросить экран добыть удостоверение для моих адресов и порта
  fun announce() {
    // Rate-limited through lastAnnounce. It sends the page the current IPv4 list and port, with 0
    // when there is no server, the same fields that acceptToken later checks.
    val now = System.currentTimeMillis()
    if (now - lastAnnounce < 15_000) return
    lastAnnounce = now
    val ips = localIpv4Addresses()
    val arr = JSONArray()
    for (ip in ips) arr.put(ip)
    postToWeb(
      JSONObject().put("kind", "нужноУдостоверение")
        .put("ips", arr).put("port", tcpServer?.localPort ?: 0))
  }

  /**
   * Matches resolved IPs in knownHosts, or node entries typed as that literal IP. A node entered
   * as a hostname matches only after reachNode has added its resolved IP.
   */
  fun isKnownHost(address: InetAddress?): Boolean {
    val host = address?.hostAddress ?: return false
    if (knownHosts.contains(host)) return true
    for (node in nodes) if (node.address == host) return true
    return false
  }

  /**
   * Returns the first peer whose current address or any signed endpoint IP matches, or an empty
   * string. haveJson treats an empty string as owning no envelopes.
   */
  fun findPeerId(address: InetAddress): String {
    val host = address.hostAddress ?: return ""
    for (peer in peers.values) {
      if (peer.address == address) return peer.peerId
      for ((ip, _) in peer.endpoints) if (ip == host) return peer.peerId
    }
    return ""
  }

  /**
   * Lists IPv4 addresses on interfaces that are up and not loopback. The list is empty if
   * enumeration fails.
   */
  fun localIpv4Addresses(): ArrayList<String> {
    val result = ArrayList<String>()
    try {
      for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!networkInterface.isUp || networkInterface.isLoopback) continue
        for (address in networkInterface.interfaceAddresses) {
          if (address.address is Inet4Address) address.address.hostAddress?.let(result::add)
        }
      }
    } catch (e: Exception) { }
    return result
  }

  // точки входа из подписанного документа: порт и список адресов
  fun parseEndpoints(text: String): ArrayList<Pair<String, Int>> {
    return try {
      val json = JSONObject(text)
      val port = json.optInt("port")
      if (port !in 1..65535)
        return ArrayList()
      val result = ArrayList<Pair<String, Int>>()
      val ipList = json.optJSONArray("ips") ?: return result
      for (i in 0 until ipList.length()) {
        val ip = ipList.optString(i)
        if (ip.isNotEmpty() && ip.length <= 64 && ip.none(Char::isWhitespace))
          result += ip to port
      }
      result
    } catch (e: Exception) {
      ArrayList()
    }
  }

  /**
   * Applies four gates in order: a present address, local or known host, the rate window, then the
   * concurrency cap. Every refusal closes the socket. After a true result the caller must call
   * releaseConnection exactly once.
   */
  fun allowConnection(socket: Socket): Boolean {
    val address = socket.inetAddress
    if (address == null) {
      try { socket.close() } catch (e: Exception) {}
      return false
    }
    if (!isLocalNetwork(address) && !isKnownHost(address)) {
      Log.w("DugaLan", "вход НЕ из локальной сети отклонён: ${address.hostAddress}")
      try { socket.close() } catch (e: Exception) {}
      return false
    }
    val host = address.hostAddress ?: ""
    val now = System.currentTimeMillis()
    // Pruning runs before a new entry can be added.
    if (throttles.size > 512) evictThrottles(now)
    val th = throttles.computeIfAbsent(host) { Счёт(now) }
    // не больше 12 подключений с адреса за 10 секунд
    synchronized(th) {
      // A fixed window, not a sliding one. If 12 connections arrive within the first 9 seconds,
      // the 13th at 9.5 s is refused, and the count restarts at the first connection after 10 s.
      if (now - th.windowStart > 10_000) {
        th.windowStart = now
        th.hits = 0
      }
      th.hits++
      if (th.hits > 12) {
        Log.w("DugaLan", "слишком часто с адреса $host — отказ")
        try { socket.close() } catch (e: Exception) {}
        return false
      }
    }
    // и не больше двух одновременно
    if (th.connections.incrementAndGet() > 2) {
      th.connections.decrementAndGet()
      Log.w("DugaLan", "слишком много соединений разом с адреса $host — отказ")
      try { socket.close() } catch (e: Exception) {}
      return false
    }
    return true
  }

  /**
   * Removes only entries with no open connections and a window older than 60 seconds. Busy
   * addresses stay, so the map may remain above 512.
   */
  fun evictThrottles(now: Long) {
    throttles.entries.removeAll { (_, th) ->
      th.connections.get() <= 0 && now - th.windowStart > 60_000
    }
  }

  fun releaseConnection(address: InetAddress?) {
    // Does nothing if the entry has already been removed, for example by stop clearing throttles.
    throttles[address?.hostAddress ?: return]?.connections?.decrementAndGet()
  }

  // свой вписанный узел или сосед с подтверждённой подписью
  fun isConfirmedPeer(address: InetAddress?): Boolean {
    // Known hosts always count as confirmed. Otherwise a peer must have state 1 and a matching
    // current address or signed endpoint.
    if (address == null) return false
    if (isKnownHost(address)) return true
    val host = address.hostAddress ?: return false
    return peers.values.any { peer ->
      peer.state == 1 && (peer.address == address || peer.endpoints.any { it.first == host })
    }
  }

  /**
   * Untrusted requests get a shuffled copy cut to 32 receipts. The copy leaves the map itself
   * unchanged.
   */
  fun acksJson(trusted: Boolean): JSONArray {
    val arr = JSONArray()
    if (trusted) {
      for (ack in acks.values) arr.put(JSONObject()
        .put("mid", ack.messageId).put("ack", ack.token))
    } else {
      // непроверенному — не больше 32 случайных
      val list = acks.values.toMutableList()
      list.shuffle()
      for (ack in list.take(32)) arr.put(JSONObject()
        .put("mid", ack.messageId).put("ack", ack.token))
    }
    return arr
  }

  /**
   * Trusted callers see every envelope with its destination and receipt hash. Others see 32 random
   * ones, with destination and hash only on envelopes addressed to the given peer id.
   */
  fun haveJson(peerId: String, trusted: Boolean): JSONArray {
    val arr = JSONArray()
    if (trusted) {
      for (msg in bag.values)
        arr.put(JSONObject().put("mid", msg.messageId)
          .put("to", msg.destination).put("h", msg.hops)
          .put("ackh", msg.ackHash))
    } else {
      // непроверенному — 32 случайных, адресат и хеш квитанции только для его собственных
      val list = bag.values.toMutableList()
      list.shuffle()
      for (msg in list.take(32)) {
        val item = JSONObject().put("mid", msg.messageId).put("h", msg.hops)
        if (peerId.length == 32 && msg.destination == peerId)
          item.put("to", msg.destination).put("ackh", msg.ackHash)
        arr.put(item)
      }
    }
    return arr
  }

  // очистить сумку, оставив только свои неотправленные конверты
  fun forgetBag(): JSONObject {
    // Keeps only envelopes with hops 0 and a destination, which is how sendMessage stores this
    // device's own. Everything else is dropped, along with any receipts and seen marks whose ids
    // are not kept. For example, 10 foreign and 2 own envelopes leave 2 and report 10 messages.
    val bagBefore = bag.size
    val ackBefore = acks.size
    var dropped = 0
    val keptOwn = HashSet<String>()
    bag.entries.removeAll { (mid, msg) ->
      if (msg.hops == 0 && msg.destination.isNotEmpty()) { keptOwn.add(mid); false }
      else { dropped += msg.payload.size; true }
    }
    acks.entries.removeAll { it.key !in keptOwn }
    seen.entries.removeAll { it.key !in keptOwn }
    Log.i("DugaLan",
      "память освобождена: сообщений ${bagBefore - bag.size}, квитанций ${ackBefore - acks.size}, байт $dropped")
    return JSONObject()
      .put("msgs", bagBefore - bag.size)
      .put("acks", ackBefore - acks.size)
      .put("bytes", dropped)
      .put("keptOwn", keptOwn.size)
  }

  /**
   * Initiator side, in order: send relay_sync with id, inventory and receipts; read relay_sync_ok
   * and apply its receipts; send relay_data with their wanted envelopes and our want list; read
   * the final give and store it. Any failure is only logged, and use closes the socket.
   */
  fun syncWith(address: InetAddress, port: Int) {
    try {
      if (!relayEnabled && bag.isEmpty()) return
      Socket().use { soc ->
        soc.connect(InetSocketAddress(address, port), 4_000)
        soc.soTimeout = 12_000
        val out = DataOutputStream(soc.getOutputStream())
        val input = DataInputStream(soc.getInputStream().buffered())
        // Trust is judged by the remote address in the same way as the responder side.
        val trusted = isConfirmedPeer(address)

        val request = JSONObject().put("t", "relay_sync").put("me", myId)
          .put("have", haveJson(findPeerId(address), trusted)).put("acks", acksJson(trusted)).toString()
        val requestBytes = request.toByteArray(Charsets.UTF_8)
        out.writeInt(requestBytes.size)
        out.write(requestBytes)
        out.flush()

        val replyLength = input.readInt()
        // Replies here are capped at RELAY_BAG_BYTES whatever the peer's trust.
        if (replyLength <= 0 || replyLength > RELAY_BAG_BYTES) return
        val buf = ByteArray(replyLength)
        input.readFully(buf)
        val reply = JSONObject(String(buf, Charsets.UTF_8))
        // Any other reply type ends the exchange without sending the second frame.
        if (reply.optString("t") != "relay_sync_ok") return
        applyAcks(reply.optJSONArray("acks") ?: JSONArray())

        val theirWant = reply.optJSONArray("want") ?: JSONArray()
        val offered = JSONArray()
        for (i in 0 until theirWant.length()) {
          val mid = theirWant.optString(i)
          val m = bag[mid] ?: continue
          offered.put(JSONObject().put("mid", m.messageId)
            .put("to", m.destination).put("h", m.hops + 1).put("ackh", m.ackHash)
            .put("b", Base64.encodeToString(m.payload, Base64.NO_WRAP)))
        }
        val theirHave = reply.optJSONArray("have") ?: JSONArray()
        val wanted = JSONArray()
        for (i in 0 until theirHave.length()) {
          val item = theirHave.optJSONObject(i) ?: continue
          val mid = item.optString("mid")
          val dest = item.optString("to")
          if (mid.isEmpty()) continue
          if (bag.containsKey(mid) || seen.containsKey(mid) || acks.containsKey(mid)) continue
          // чужое берём, только если включена эстафета и сумка не полна
          if (dest == myId || (relayEnabled && bag.size < RELAY_BAG_MAX)) wanted.put(mid)
        }
        // give and want travel in one frame, which the responder reads as its follow frame.
        val outbound = JSONObject().put("t", "relay_data").put("give", offered).put("want", wanted).toString()
        val outboundBytes = outbound.toByteArray(Charsets.UTF_8)
        out.writeInt(outboundBytes.size)
        out.write(outboundBytes)
        out.flush()

        val finalLength = input.readInt()
        if (finalLength <= 0 || finalLength > RELAY_BAG_BYTES) return
        val finalBuf = ByteArray(finalLength)
        input.readFully(finalBuf)
        val final = JSONObject(String(finalBuf, Charsets.UTF_8))
        acceptRelayed(final.optJSONArray("give") ?: JSONArray())
      }
    } catch (e: Exception) {
      Log.w("DugaLan", "обмен сумками не вышел: $e")
    }
  }

  /**
   * Handles one envelope or receipt frame. Receipts go to recordAck. An envelope needs an id from
   * mid, or cid as fallback, and a 32-character to. It is then dropped if already receipted,
   * carried if this device has no id, shown once and always carried if SOS, shown once if
   * addressed here, and carried otherwise.
   */
  fun handleFrame(frame: String) {
    try {
      val json = JSONObject(frame)
      rxAll++
      if (json.optString("t") == "ack") {
        rxAcks++
        val mid = json.optString("mid")
        val ack = json.optString("ack")
        recordAck(mid, ack)
        return
      }
      val mid = json.optString("mid", json.optString("cid"))
      val to = json.optString("to")
      val ackh = json.optString("ackh")
      if (mid.isEmpty() || to.length != 32) {
        status = "конверт без адресата"
        return
      }
      if (acks.containsKey(mid)) { rxKnown++; status = "уже доставлено раньше"; return }
      if (myId.isEmpty()) {
        // своего id нет — несём как чужое
        status = "не знаю свой id — включите поиск устройств"
        enqueue(mid, to, json.optInt("h", 1), frame.toByteArray(Charsets.UTF_8), ackh)
        rxOther++
        return
      }
      if (to == SOS_MAILBOX) {
        // seen.put returns null only the first time, so repeats are not shown again. enqueue
        // ignores seen for SOS, which is why the SOS can still be carried afterwards.
        if (seen.put(mid, System.currentTimeMillis()) == null)
          postToWeb(JSONObject().put("kind", "sos").put("data", json).put("relayed", true))
        // SOS несём дальше в любом случае
        enqueue(mid, to, json.optInt("h", 1), frame.toByteArray(Charsets.UTF_8), "")
      } else if (to == myId) {
        rxMine++
        status = "доставлено мне"
        // Only the first delivery clears a carried copy and notifies the page.
        if (seen.put(mid, System.currentTimeMillis()) == null) {
          bag.remove(mid)  // своего нечего таскать
          postToWeb(JSONObject().put("kind", "msg").put("data", json).put("relayed", true))
        }
      } else {
        rxOther++
        status = "чужое (${to.take(6)}…), несу дальше"
        enqueue(mid, to, json.optInt("h", 1), frame.toByteArray(Charsets.UTF_8), ackh)
      }
    } catch (e: Exception) {
      status = "конверт не разобран"
      Log.w("DugaLan", "конверт извне не разобран: $e")
    }
  }

  /**
   * The page gets a kind ack event only for receipts that recordAck newly stored.
   */
  private fun applyAcks(acksJson: JSONArray) {
    for (i in 0 until acksJson.length()) {
      val item = acksJson.optJSONObject(i) ?: continue
      val mid = item.optString("mid")
      val ack = item.optString("ack")
      if (recordAck(mid, ack)) postToWeb(JSONObject().put("kind", "ack").put("mid", mid))
    }
  }

  /**
   * Returns false for empty input, an existing receipt, or a token mismatch. The token is checked
   * only when the bag holds the envelope with a receipt hash: the token is Base64-decoded, hashed
   * with SHA-256, re-encoded and compared. On success the envelope leaves the bag and the id is
   * marked seen. Past 500 receipts the one with the oldest time is dropped.
   */
  fun recordAck(mid: String, ack: String): Boolean {
    if (mid.isEmpty() || ack.isEmpty() || acks.containsKey(mid)) return false
    // если у конверта есть хеш квитанции, токен должен ему соответствовать
    val row = bag[mid]
    if (row != null && row.ackHash.isNotEmpty()) {
      val given = try {
        val raw = Base64.decode(ack, Base64.NO_WRAP)
        val md = MessageDigest.getInstance("SHA-256")
        Base64.encodeToString(md.digest(raw), Base64.NO_WRAP)
      } catch (e: Exception) { "" }
      if (given != row.ackHash) {
        Log.w("DugaLan", "квитанция не сошлась с конвертом — отброшена")
        return false
      }
    }
    acks[mid] = Квитанция(mid, ack, System.currentTimeMillis())
    if (bag.remove(mid) != null) Log.i("DugaLan", "доставлено, стёрли из сумки: ${mid.take(8)}")
    seen[mid] = System.currentTimeMillis()
    // храним не больше 500 квитанций, выбрасываем самую старую
    if (acks.size > 500) acks.values.minByOrNull { it.time }?.let { acks.remove(it.messageId) }
    return true
  }

  /**
   * Stores the envelopes a peer gave. Bad Base64, empty or over-64-KiB bodies, and receipted ids
   * are skipped. Envelopes for this device are shown once and removed from the bag, and a body
   * that is not JSON is logged but still marked seen. Others go to enqueue with the hop count as
   * received.
   */
  fun acceptRelayed(items: JSONArray) {
    for (i in 0 until items.length()) {
      val item = items.optJSONObject(i) ?: continue
      val mid = item.optString("mid")
      val to = item.optString("to")
      val hops = item.optInt("h", 1)
      val body = try { Base64.decode(item.optString("b"), Base64.NO_WRAP) } catch (e: Exception) { continue }
      val ackh = item.optString("ackh")
      if (mid.isEmpty() || body.isEmpty() || body.size > 65536 || acks.containsKey(mid)) continue
      if (to == myId) {
        if (seen.put(mid, System.currentTimeMillis()) == null) {
          bag.remove(mid)
          try {
            postToWeb(JSONObject().put("kind", "msg")
              .put("data", JSONObject(String(body, Charsets.UTF_8))).put("relayed", true))
          } catch (e: Exception) {
            Log.w("DugaLan", "конверт битый: $e")
          }
        }
      } else {
        enqueue(mid, to, hops, body, ackh)
      }
    }
  }

  /**
   * Returns false on any refusal. Expired envelopes and week-old seen marks are pruned on each
   * attempt that passes the early checks, before the caps are tested. For example, a bag at
   * 4,190,000 bytes refuses a 5,000-byte payload because 4,195,000 exceeds 4,194,304.
   */
  fun enqueue(mid: String, to: String, hops: Int, payload: ByteArray, ackHash: String): Boolean {
    if (!relayEnabled) return false
    if (mid.isEmpty() || to.length != 32) return false
    val sos = to == SOS_MAILBOX
    // In SOS-only mode even this device's own non-SOS messages are refused.
    if (sosOnly && !sos) return false
    // SOS проходит до 12 прыжков, прочие — до 6
    val limit = if (sos) 12 else 6
    // Own messages start at 0, and each relay hand-off adds one. A non-SOS copy arriving with h =
    // 6 is refused.
    if (hops >= limit) {
      Log.i("DugaLan", "конверт исчерпал прыжки")
      return false
    }
    if (payload.size > 65536) return false
    // Parsed as containsKey or (not SOS and seen), so an SOS already seen here can still be
    // carried while it is not in the bag.
    if (bag.containsKey(mid) || !sos && seen.containsKey(mid)) return false
    val now = System.currentTimeMillis()
    // SOS живёт сутки, прочие — неделю
    bag.entries.removeAll { (_, m) ->
      val ttl = if (m.destination == SOS_MAILBOX) 86_400_000L else 604800000L
      now - m.createdAt > ttl
    }
    seen.entries.removeAll { now - it.value > 604800000L }
    if (bag.size >= RELAY_BAG_MAX) return false
    var total = 0
    bag.values.forEach { total += it.payload.size }
    if (total + payload.size > RELAY_BAG_BYTES) return false
    // createdAt is the local arrival time, so the lifetime counts from when this device got the
    // copy.
    bag[mid] = Конверт(mid, to, hops, System.currentTimeMillis(), payload, ackHash)
    return true
  }

  /**
   * Hops 0 marks the message as this device's own, which forgetBag keeps. With no receipt hash,
   * recordAck accepts any token for it. An empty id falls back to System.nanoTime.
   */
  fun sendMessage(to: String, payload: String, mid: String): Boolean {
    val messageId = mid.ifEmpty { System.nanoTime().toString() }
    val accepted = enqueue(messageId, to, 0, payload.toByteArray(Charsets.UTF_8), "")
    if (accepted) Log.i("DugaLan", "своё сообщение отдано в эстафету, в сумке: ${bag.size}")
    return accepted
  }

  /**
   * The detail is quoted into a JS string literal, so the page function receives a JSON string.
   * The call runs only if window.__dugaLan is defined, and it is posted to the view's thread,
   * where evaluateJavascript must run.
   */
  fun postToWeb(detail: JSONObject) {
    val view = webView
    if (view == null) {
      status = "некуда отдать: экран не задан"
      Log.w("DugaLan", "принятое некуда отдать — WebView не задан")
      return
    }
    val script = "window.__dugaLan && window.__dugaLan(${JSONObject.quote(detail.toString())})"
    view.post { view.evaluateJavascript(script, null) }
  }

  /**
   * The pending document and signature are exported alongside the confirmed ones and state as ok.
   */
  fun peersJson(): JSONArray {
    val arr = JSONArray()
    for (peer in peers.values) {
      val alt = JSONArray()
      for ((ip, port) in peer.endpoints) alt.put("$ip:$port")
      arr.put(JSONObject().put("id", peer.peerId).put("name", peer.peerName)
        .put("ip", peer.address.hostAddress).put("port", peer.port).put("alt", alt)
        .put("c", peer.confirmedDoc).put("s", peer.confirmedSignature).put("ok", peer.state)
        .put("pc", peer.pendingDoc).put("ps", peer.pendingSignature))
    }
    return arr
  }

  /**
   * Logs the neighbour names and pushes the whole list to the page after every change.
   */
  fun broadcastPeers() {
    val names = peers.values.joinToString(", ") { it.peerName }
    Log.i("DugaLan", "соседи (${peers.size}): $names")
    postToWeb(JSONObject().put("kind", "peers").put("list", peersJson()))
  }

  // итог проверки подписи соседа
  fun confirmPeer(peerId: String, signature: String, trusted: Boolean) {
    // The verdict is cached against the pending document if the signature matches it, otherwise
    // against the confirmed one. For a pending match, a good verdict promotes the document and
    // moves the address and port, while a bad verdict only discards the pending data. For the
    // confirmed signature, a good verdict sets state 1 and a bad one removes the peer. Any other
    // signature only records the verdict.
    if (peerId.length != 32 || signature.isEmpty()) return
    val peer = peers[peerId] ?: return
    // вердикт — о проверенном документе, а не о любом тексте под той же подписью
    val doc = if (peer.pendingSignature == signature) peer.pendingDoc else peer.confirmedDoc
    confirmations[verdictKey(peerId, signature, doc)] = trusted
    if (peer.pendingSignature == signature) {
      if (trusted) {
        peer.confirmedDoc = peer.pendingDoc
        peer.confirmedSignature = peer.pendingSignature
        peer.state = 1
        peer.pendingAddress?.let {
          peer.address = it
          if (peer.pendingPort > 0) peer.port = peer.pendingPort
        }
      } else {
        Log.w("DugaLan", "подложное удостоверение на занятый id ${peerId.take(6)} — выброшено")
      }
      peer.pendingDoc = ""; peer.pendingSignature = ""
      peer.pendingAddress = null; peer.pendingPort = 0
      broadcastPeers()
      return
    }
    if (peer.confirmedSignature != signature) return
    if (trusted) peer.state = 1
    else { peers.remove(peerId); Log.w("DugaLan", "маяк отвергнут: подпись не сходится, id=${peerId.take(6)}") }
    broadcastPeers()
  }

  // выбросить из сумки всё, кроме SOS
  fun dropNonSos() {
    // Removes every non-SOS envelope, own messages included. Receipts and seen marks are left as
    // they are.
    var дропнуто = 0
    bag.entries.removeAll { (_, m) ->
      if (m.destination == SOS_MAILBOX) false
      else { дропнуто++; true }
    }
    if (дропнуто > 0) Log.i("DugaLan", "режим «только бедствие»: выброшено чужих $дропнуто")
  }

  /**
   * onBeacon reads id, name, port, c and s. With no server the port is 0, so receivers drop the
   * beacon until one is bound. rc reports the bag count.
   */
  fun helloBytes(): ByteArray {
    return JSONObject()
      .put("v", 1)
      .put("id", myId)
      .put("name", myName)
      .put("port", tcpServer?.localPort ?: 0)
      .put("dseq", dataSeq)
      .put("rc", bag.size)   // сколько конвертов в сумке
      .put("c", signedDoc).put("s", signature)
      .toString().toByteArray(Charsets.UTF_8)
  }
}
