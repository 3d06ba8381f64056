/*
 * Runs one background job chosen by mode. The long-lived loops are a stale-peer sweeper, a UDP
 * hello receiver that admits, refreshes or defers peers, a TCP accept loop, a periodic hello
 * broadcaster, a pinger for configured nodes, a poller draining frames and questions from a Python
 * module, and a push-to-talk audio encoder. A few other modes are one-shot calls. The loops share
 * state held in LanTransport (running flag, peers map, sockets, pools), MeshCore and Raciya. Each
 * loop runs only while its own running or talking flag stays set.
 */
package network.duga

import android.media.MediaCodec
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.InetAddress
import java.util.concurrent.RejectedExecutionException

/**
 * Mode 8 and every mode outside 0–7 do the same thing: they invoke the Wi-Fi Direct completion
 * callback.
 */
class WorkerTask(val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // --- sweep: вычистка протухших соседей раз в 2 секунды ---
                while (LanTransport.running.get()) {
                    try {
                        Thread.sleep(2000)
                    } catch (e: InterruptedException) {
                        // An interrupt during the sleep ends the sweeper at once.
                        return
                    }
                    val now = System.currentTimeMillis()
                    // watchdog пиров: TTL не соблюдён — считаем ушедшим
                    if (LanTransport.peers.entries.removeIf(StalePeerFilter(now))) {
                        LanTransport.broadcastPeers()
                    }
                    // Throttle eviction runs every round with the same timestamp as the peer
                    // check, whether or not any peer was dropped.
                    LanTransport.evictThrottles(now)
                }
                return
            }

            1 -> {
                // --- приём UDP-приветствий ---
                val buf = ByteArray(2048)
                while (LanTransport.running.get()) {
                    try {
                        // A fresh packet over the shared buffer is built for each receive, because
                        // receive shrinks a packet's length to the datagram it got. Reusing one
                        // packet would truncate larger later datagrams.
                        val pkt = DatagramPacket(buf, 2048)
                        // If the socket has been cleared, the receiver thread ends.
                        val sock = LanTransport.udpSocket ?: return
                        sock.receive(pkt)
                        // Принимаем только свою локальную сеть или уже знакомый узел.
                        if (!LanTransport.isLocalNetwork(pkt.address) && !LanTransport.isKnownHost(pkt.address)) continue
                        val obj =
                            JSONObject(String(pkt.data, 0, pkt.length, Charsets.UTF_8))
                        if (obj.optInt("v") != 1) continue
                        val peerId = obj.optString("id")
                        // The id must be exactly 32 characters, and the node's own id is ignored
                        // so its own beacons are not added as a peer.
                        if (peerId.length != 32 || peerId == LanTransport.myId) continue
                        var peerPort = obj.optInt("port")
                        if (peerPort <= 0 || peerPort > 65535) continue   // битый порт не пускаем в сеть
                        var pc = obj.optString("c")
                        val ps = obj.optString("s")
                        // Удостоверение годно, если есть подпись, сертификат того же id
                        // не истёк и содержит список адресов.
                        var certified = false
                        // The signature is not checked at this point; its verdict is looked up
                        // later in confirmations. Certificates longer than 2048 characters are
                        // never parsed.
                        if (ps.isNotEmpty() && pc.isNotEmpty() && pc.length <= 2048) {
                            try {
                                val cert = JSONObject(pc)
                                if (cert.optInt("v") == 1 && cert.optString("id") == peerId &&
                                    cert.optLong("exp") > System.currentTimeMillis()
                                ) {
                                    certified = cert.optJSONArray("ips") != null
                                }
                            } catch (_: Exception) {}
                        }
                        // Указан ли адрес отправителя среди адресов сертификата.
                        var senderListed = false
                        if (certified) {
                            val host = pkt.address.hostAddress
                            if (host != null) {
                                // The sender is listed only when its textual address equals the
                                // host part of some certificate endpoint.
                                senderListed = LanTransport.parseEndpoints(pc).any { it.first == host }
                            }
                        }
                        val endpoints: List<Pair<String, Int>> =
                            if (certified) LanTransport.parseEndpoints(pc) else emptyList()
                        val address: InetAddress
                        if (!certified || senderListed) {
                            address = pkt.address
                        } else {
                            // Иначе связываемся по первому адресу из сертификата.
                            val first = endpoints.firstOrNull() ?: continue
                            address = try { InetAddress.getByName(first.first) } catch (_: Exception) { continue }
                            peerPort = first.second
                        }

                        // The result has three states: true or false when a verdict is stored for
                        // this id, signature and certificate; null when the beacon is uncertified
                        // or has no verdict yet. Only an explicit false rejects the beacon.
                        val verified: Boolean? =
                            if (certified) LanTransport.confirmations[LanTransport.verdictKey(peerId, ps, pc)] else null
                        if (verified == false) continue
                        val peers = LanTransport.peers
                        val old = peers[peerId]
                        // An uncertified beacon can never overwrite a peer in state 1.
                        if (old != null && old.state == 1 && !certified) {
                            Log.w(
                                "DugaLan",
                                "маяк без удостоверения на занятый id " + peerId.take(6) + " от " +
                                    pkt.address.hostAddress + " — отброшен"
                            )
                            continue
                        }
                        // A known peer in state 1 is refreshed rather than replaced. With the same
                        // signature, its address and port change only if that signature is
                        // confirmed true.
                        if (old != null && old.state == 1) {
                            old.lastSeen = System.currentTimeMillis()
                            if (ps == old.confirmedSignature) {
                                if (verified == true) {
                                    old.address = address
                                    old.port = peerPort
                                    old.endpoints = endpoints
                                }
                                continue
                            }
                            // Новая подпись — откладываем до проверки.
                            if (old.pendingSignature != ps) {
                                old.pendingDoc = pc
                                old.pendingSignature = ps
                                old.pendingAddress = address
                                old.pendingPort = peerPort
                                LanTransport.broadcastPeers()
                            }
                            continue
                        }
                        // New peers are capped at 64 unless the beacon is already verified true;
                        // existing entries are not affected by the cap.
                        if (old == null && peers.size >= 64 && verified != true) continue
                        val name = obj.optString("name")
                        val now = System.currentTimeMillis()
                        // An uncertified peer is stored with an empty certificate and signature.
                        if (!certified) pc = ""
                        // Any entry not in state 1 is fully replaced. The new entry gets state 1
                        // only when the verdict is true, otherwise 0.
                        peers[peerId] =
                            LanTransport.Сосед(
                                peerId,
                                name,
                                address,
                                peerPort,
                                now,
                                endpoints,
                                pc,
                                if (certified) ps else "",
                                if (verified == true) 1 else 0
                            )
                        // The list is broadcast for a new peer or a changed signature.
                        // Re-sightings with the same signature stay quiet.
                        if (old == null || old.confirmedSignature != ps) LanTransport.broadcastPeers()

                        // У соседа данные новее наших — забираем.
                        val dataSeq = obj.optInt("dseq", 0)
                        if (dataSeq > LanTransport.dataSeq) {
                            // The fetch targets the chosen address and port, which may be a
                            // certificate endpoint rather than the packet's source.
                            LanTransport.pool.execute(NetTask(address, peerPort, 1))
                        }
                        // Only a first sighting goes on to NetTask mode 0. Example: rc 0 with an
                        // empty local bag skips it; rc 2, or any item in the bag, schedules it.
                        if (old != null) continue
                        val replicas = obj.optInt("rc", 0)
                        if (replicas <= 0 && LanTransport.bag.size <= 0) continue
                        LanTransport.pool.execute(NetTask(address, peerPort, 0))
                    } catch (_: Exception) {
                    }
                }
                return
            }

            2 -> {
                // --- TCP-сервер данных: каждое входящее соединение обрабатывается в пуле ---
                while (LanTransport.running.get()) {
                    try {
                        // If the server socket has been cleared, the accept loop ends.
                        val server = LanTransport.tcpServer ?: return
                        val sock = server.accept()
                        if (!LanTransport.allowConnection(sock)) continue
                        try {
                            // When the worker pool refuses the task, releaseConnection is called
                            // for the client's address before the socket is closed, matching the
                            // allowConnection that admitted it.
                            LanTransport.workerPool.execute(dispatchTask(0, sock))
                        } catch (e: RejectedExecutionException) {
                            Log.w("DugaLan", "приём переполнен — соединение отклонено")
                            LanTransport.releaseConnection(sock.inetAddress)
                            try { sock.close() } catch (_: Exception) {}
                            continue
                        }
                    } catch (e: Exception) {
                        // Errors while running only restart the loop. Once running is false, a
                        // failing accept ends the thread.
                        if (!LanTransport.running.get()) return
                    }
                }
                return
            }

            3 -> {
                // --- маяк: периодически рассылает приветствие ---
                while (LanTransport.running.get()) {
                    try {
                        // The token is refreshed before the hello bytes are built, so every send
                        // in this round carries the current token.
                        if (!LanTransport.isTokenFresh()) LanTransport.announce()
                        val helloData = LanTransport.helloBytes()
                        // Each send has its own catch, so a failing broadcast address does not
                        // stop the others.
                        for (bcast in LanTransport.broadcastAddresses()) {
                            try {
                                LanTransport.udpSocket?.send(DatagramPacket(helloData, helloData.size, bcast, LanTransport.DISCOVERY_PORT))
                            } catch (_: Exception) {
                            }
                        }
                        // Unicast на уже знакомых соседей.
                        for (p in LanTransport.peers.values) {
                            try {
                                LanTransport.udpSocket?.send(DatagramPacket(helloData, helloData.size, p.address, LanTransport.DISCOVERY_PORT))
                            } catch (_: Exception) {
                            }
                        }
                    } catch (_: Exception) {
                    }
                    try {
                        // An interrupt during the 3-second pause stops the beacon.
                        Thread.sleep(3000)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
                return
            }

            4 -> {
                // --- hello настроенным вручную узлам; каждый шестой круг — ещё и проба ---
                var round = 0
                while (LanTransport.running.get()) {
                    try {
                        for (node in LanTransport.nodes) {
                            // Unresolvable nodes are skipped for this round. Resolved nodes are
                            // recorded in knownHosts before the hello is sent.
                            val hostAddress = try { InetAddress.getByName(node.address) } catch (_: Exception) { continue }
                            val host = hostAddress.hostAddress
                            if (host != null) LanTransport.knownHosts.add(host)
                            // The hello bytes are rebuilt for each node rather than once per
                            // round.
                            val helloData = LanTransport.helloBytes()
                            try { LanTransport.udpSocket?.send(DatagramPacket(helloData, helloData.size, hostAddress, LanTransport.DISCOVERY_PORT)) } catch (_: Exception) {}
                            if (round % 6 == 0) LanTransport.pool.execute(NodeProbeTask(hostAddress, 2, node))
                        }
                    } catch (_: Exception) {
                    }
                    round++
                    try {
                        Thread.sleep(5000)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
                return
            }

            5 -> {
                // Забираем из Python принятые кадры и вопросы.
                while (MeshCore.running) {
                    try {
                        // If the Python module is missing, polling ends for good rather than
                        // waiting.
                        val py = MeshCore.pythonModule ?: break
                        // Both calls return JSON text. An empty string or "[]" means there is
                        // nothing to process.
                        val frames = py.callAttr("\u0437\u0430\u0431\u0440\u0430\u0442\u044c_\u043f\u0440\u0438\u043d\u044f\u0442\u043e\u0435").toString()
                        if (frames.isNotEmpty() && frames != "[]") {
                            val arr = JSONArray(frames)
                            var fi = 0
                            while (fi < arr.length()) {
                                // Each frame has its own catch, so one bad frame does not drop the
                                // rest of the batch.
                                try { LanTransport.handleFrame(arr.getString(fi)) } catch (_: Exception) {}
                                fi++
                            }
                        }
                        // Questions are passed on as raw JSON text without being parsed here.
                        val q = py.callAttr("\u0437\u0430\u0431\u0440\u0430\u0442\u044c_\u0432\u043e\u043f\u0440\u043e\u0441\u044b").toString()
                        if (q.isNotEmpty() && q != "[]") {
                            MeshCore.pushQuestions(q)
                        }
                    } catch (_: Exception) {
                    }
                    try {
                        Thread.sleep(2000)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
                return
            }

            6 -> {
                // --- рация: захват AudioRecord -> кодек -> отправка пакетами ---
                val rec = Raciya.recorder ?: return
                val enc = Raciya.encoder ?: return
                val pcmBuf = ByteArray(1280)
                val frame = ByteArrayOutputStream()
                // The accumulator holds two full reads of 1280 bytes. Example: a 1280-byte read
                // with an empty accumulator queues up to four 320-byte blocks, and any blocks the
                // encoder cannot take within 10 ms stay buffered.
                val inBuf = ByteArray(2560) // накопитель PCM для кодека
                var inFill = 0
                var framesInPkt = 0
                val info = MediaCodec.BufferInfo()
                while (Raciya.talking) {
                    val got = try { rec.read(pcmBuf, 0, 1280) } catch (_: Exception) { -1 }
                    if (got > 0) {
                        // кладём в кодер блоками по 320 байт
                        var off = 0
                        while (off < got) {
                            // Copying stops when the accumulator is full (the rest of this read
                            // is dropped and the output drained); the outer loop resumes after
                            // 320-byte blocks are drained.
                            val take = minOf(got - off, 2560 - inFill)
                            if (take == 0) break
                            System.arraycopy(pcmBuf, off, inBuf, inFill, take)
                            off += take; inFill += take
                            while (inFill >= 320) {
                                val ix = try { enc.dequeueInputBuffer(10000) } catch (_: Exception) { -1 }
                                // If no input buffer is free, the leftover bytes wait for the next
                                // read.
                                if (ix < 0) break
                                val ib = enc.getInputBuffer(ix) ?: break
                                ib.clear(); ib.put(inBuf, 0, 320)
                                // The presentation time is given in microseconds, derived from
                                // nanoTime.
                                enc.queueInputBuffer(ix, 0, 320, System.nanoTime() / 1000, 0)
                                inFill -= 320
                                // The remaining bytes are shifted down after each block so that
                                // the next block always starts at index 0.
                                System.arraycopy(inBuf, 320, inBuf, 0, inFill)
                            }
                        }
                        // забираем готовые кадры
                        while (true) {
                            // A timeout of 0 makes this non-blocking. Any negative index,
                            // including the format-changed and try-again codes, ends draining for
                            // this read.
                            val oix = try { enc.dequeueOutputBuffer(info, 0) } catch (_: Exception) { -1 }
                            if (oix < 0) break
                            val ob = enc.getOutputBuffer(oix)
                            if (ob != null && info.size > 0) {
                                val acc = ByteArray(info.size)
                                // Exactly info.size bytes are copied, starting at info.offset.
                                ob.position(info.offset); ob.get(acc)
                                frame.write(acc)
                                framesInPkt++
                            }
                            // Every dequeued buffer is released, including empty ones, so the
                            // encoder can reuse it.
                            enc.releaseOutputBuffer(oix, false)
                            // Encoded frames are batched, framesPerPacket per send, each batch
                            // carrying its frame count.
                            if (framesInPkt >= Raciya.framesPerPacket) {
                                Raciya.sendEncoded(frame.toByteArray(), framesInPkt)
                                frame.reset(); framesInPkt = 0
                            }
                        }
                    }
                }
                // остаток
                if (framesInPkt > 0) Raciya.sendEncoded(frame.toByteArray(), framesInPkt)
                return
            }

            7 -> {
                // The connect call is made only while the rabotaet flag is set; otherwise the task
                // does nothing.
                if (RacyaBle.rabotaet.get()) RacyaBle.podklyuchitsya()
                return
            }

            8 -> {
                // The callback is optional; if it is null, nothing happens.
                WifiDirect.onDone?.invoke()
                return
            }

            else -> {
                WifiDirect.onDone?.invoke()
                return
            }
        }
    }
}
