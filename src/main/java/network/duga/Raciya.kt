/*
 * Captures microphone audio at 8 kHz mono, encodes it to AMR-NB on a background thread, and hands
 * Base64 packets of several encoded frames to sendCallback. In the other direction it decodes
 * Base64 packets back to PCM and streams them to an AudioTrack. start builds the recorder and
 * encoder, sets talking, then launches runLoop, which runs until stop clears talking. stop waits
 * for that thread and then releases both. The playback decoder and track are built lazily by
 * playEncoded and torn down by stopPlayback, and incoming audio is dropped while talking is true.
 */
package network.duga

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

// Рация: записываем голос, сжимаем в AMR-NB (8 кГц, 4.75 кбит/с), шлём пакеты кадров
// через Python-мост в mesh; принятые пакеты декодируем и выдаём потоком на AudioTrack.
object Raciya {
    /**
     * Read on the record thread after every encoded frame, so a new value applies to the packet
     * currently being filled.
     */
    @Volatile var framesPerPacket = 10   // 10×20мс = 200 мс голоса на пакет
    /**
     * Loop flag for runLoop: set true in start only after the encoder is running, cleared by stop,
     * and also checked by playEncoded.
     */
    @Volatile var talking = false
    /**
     * The callback returns true when the packet was accepted, and only then is sentCount
     * incremented.
     */
    var sendCallback: ((String, Int) -> Boolean)? = null   // base64 чанк, кол-во кадров
    var statusCallback:((String) -> Unit)? = null

    var recorder: AudioRecord? = null
    var encoder:  MediaCodec?  = null
    private var recordThread: Thread? = null

    private var decoder:  MediaCodec?  = null
    private var player:   AudioTrack?  = null

    private var sentCount = 0
    private var receivedCount = 0
    private var playedCount = 0

    /**
     * Scans the regular codec list for any encoder whose MIME types include audio/3gpp, the AMR-NB
     * type; an exception while enumerating counts as no support.
     */
    fun supportsAmr(): Boolean {
        return try {
            val mediaList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            mediaList.codecInfos.any {
                it.isEncoder && it.supportedTypes.any { t -> t.contains("audio/3gpp") }
            }
        } catch (e: Exception) { false }
    }

    fun start(): Boolean {
        if (talking) return true
        if (!supportsAmr()) {
            statusCallback?.invoke("этот телефон не умеет сжимать голос AMR")
            return false
        }
        return try {
            // Four times the platform minimum, but at least 5120 bytes, which holds 2560 16-bit
            // samples, or 320 ms at 8 kHz.
            val minBuf = (AudioRecord.getMinBufferSize(
                8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            ) * 4).coerceAtLeast(5120)
            val rec = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf
            )
            // The recorder is released here directly because it is not yet stored in recorder, so
            // releaseRecorder would not see it.
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                statusCallback?.invoke("микрофон не открылся — проверьте разрешение")
                rec.release()
                return false
            }
            recorder = rec
            val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1)
            fmt.setInteger(MediaFormat.KEY_BIT_RATE, 4750)
            // One 20 ms read is 160 samples, or 320 bytes, which is under this limit.
            fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 640)
            val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB)
            encoder = enc
            enc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()
            // Set before the thread starts, because runLoop exits as soon as it sees talking
            // false.
            talking = true
            rec.startRecording()
            val t = Thread { runLoop() }
            t.priority = Thread.MAX_PRIORITY
            t.start()
            recordThread = t
            statusCallback?.invoke("говорю")
            true
        } catch (e: Exception) {
            Log.w("DugaRaciya", "не начали: $e")
            statusCallback?.invoke("не удалось начать: ${e.message ?: "ошибка"}")
            // Releases whatever recorder and encoder were stored before the exception.
            releaseRecorder()
            false
        }
    }

    /**
     * Each call has its own try, so a failure in one stop or release still lets the rest run and
     * the fields be cleared.
     */
    private fun releaseRecorder() {
        try { recorder?.stop() }  catch (_: Exception) {}
        try { recorder?.release() } catch (_: Exception) {}
        try { encoder?.stop() }  catch (_: Exception) {}
        try { encoder?.release() } catch (_: Exception) {}
        recorder = null; encoder = null
        recordThread = null
    }

    private fun runLoop() {
        val pcmBuf = ShortArray(160)  // 160 сэмплов = 20 мс при 8 кГц
        var amrChunk = ByteArrayOutputStream()
        var chunkFrames = 0

        while (talking) {
            val n = recorder!!.read(pcmBuf, 0, pcmBuf.size)
            // A zero or negative result from read, which is an error code, sleeps 5 ms and
            // retries.
            if (n <= 0) { Thread.sleep(5); continue }

            // Samples are laid out little-endian, so n = 160 gives 320 bytes.
            val pcmBytes = ByteArray(n * 2)
            ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcmBuf, 0, n)
            // кодируем в AMR через MediaCodec
            val inIdx = encoder!!.dequeueInputBuffer(10000)
            // If no input buffer frees up within 10 ms, this PCM block is dropped, but pending
            // output is still drained below.
            if (inIdx >= 0) {
                // A null buffer skips to the next read without draining output this round.
                val inBuf = encoder!!.getInputBuffer(inIdx) ?: continue
                inBuf.clear(); inBuf.put(pcmBytes)
                encoder!!.queueInputBuffer(inIdx, 0, pcmBytes.size, System.nanoTime()/1000, 0)
            }

            val enc = encoder!!
            val bi = MediaCodec.BufferInfo()
            var outIdx = enc.dequeueOutputBuffer(bi, 0)
            // Output is polled with zero timeout and drained fully, so one PCM block can yield
            // zero or several encoded frames.
            while (outIdx >= 0) {
                val outBuf = enc.getOutputBuffer(outIdx)
                // Codec-config buffers are skipped, and every other non-empty output buffer is
                // counted as one frame.
                if (outBuf != null && bi.size > 0 && (bi.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    val chunk = ByteArray(bi.size)
                    outBuf.position(bi.offset); outBuf.get(chunk)
                    amrChunk.write(chunk)
                    chunkFrames++
                    if (chunkFrames >= framesPerPacket) {
                        sendEncoded(amrChunk.toByteArray(), chunkFrames)
                        amrChunk = ByteArrayOutputStream()
                        chunkFrames = 0
                    }
                }
                enc.releaseOutputBuffer(outIdx, false)
                outIdx = enc.dequeueOutputBuffer(bi, 0)
            }
        }
        // досылаем остаток
        if (amrChunk.size() > 0) sendEncoded(amrChunk.toByteArray(), chunkFrames)
    }

    /**
     * NO_WRAP keeps the Base64 on one line; a null callback or a false return leaves sentCount
     * unchanged.
     */
    fun sendEncoded(data: ByteArray, frames: Int) {
        val b64 = Base64.encodeToString(data, Base64.NO_WRAP)
        if (sendCallback?.invoke(b64, frames) == true) sentCount++
    }

    fun stop() {
        if (!talking) return
        talking = false
        // Waits at most 600 ms for runLoop to see talking false and send its final partial packet
        // before the encoder is released.
        try { recordThread?.join(600) } catch (_: InterruptedException) {}
        releaseRecorder()
        statusCallback?.invoke("отпустил")
    }

    fun playEncoded(b64Data: String, frames: Int) {
        // Incoming packets are discarded, not queued, while transmitting.
        if (talking) return   // пока говорю — игнорирую чужое
        // Track and decoder are built together whenever either one is missing, for example on the
        // first packet after stopPlayback.
        if (player == null || decoder == null) {
            try {
                // The track buffer is twice this minimum, but at least 8000 bytes, which is 500 ms
                // of 16-bit mono at 8 kHz.
                val minBuf = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(8000)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes((minBuf * 2).coerceAtLeast(8000))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                player = track
                track.play()
                val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1)
                val dec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB)
                decoder = dec
                dec.configure(fmt, null, null, 0)
                dec.start()
            } catch (e: Exception) {
                Log.w("DugaRaciya", "выдача не поднялась: $e")
                // the track and decoder made before the failure are released
                stopPlayback()
                return
            }
        }
        val dec = decoder ?: return
        val trk = player ?: return
        try {
            val data = Base64.decode(b64Data, Base64.NO_WRAP)
            // AMR-NB: 13 байт = 1 кадр 20 мс при 4750 bps
            val frameLen = 13
            var off = 0
            val bi = MediaCodec.BufferInfo()
            // The loop stops early when data runs out: with 130 bytes and frames = 12 it plays 10
            // frames, since at off = 130 the next 13 bytes do not fit.
            for (i in 0 until frames) {
                if (off + frameLen > data.size) break
                val frame = data.copyOfRange(off, off+frameLen); off += frameLen
                val inIdx = dec.dequeueInputBuffer(20000)
                // If the decoder has no free input within 20 ms, the rest of this packet is
                // dropped.
                if (inIdx < 0) break
                val buf = dec.getInputBuffer(inIdx) ?: break
                buf.clear(); buf.put(frame)
                dec.queueInputBuffer(inIdx, 0, frame.size, System.nanoTime() / 1000, 0)
                // Decoded PCM is written to the stream-mode track right after each frame is
                // queued.
                var outIdx = dec.dequeueOutputBuffer(bi, 0L)
                while (outIdx >= 0) {
                    val outBuf = dec.getOutputBuffer(outIdx)
                    if (outBuf != null && bi.size > 0) {
                        val pcm = ByteArray(bi.size)
                        outBuf.position(bi.offset); outBuf.get(pcm)
                        trk.write(pcm, 0, pcm.size)
                        // Counts PCM output buffers written, not packets or frames.
                        playedCount++
                    }
                    dec.releaseOutputBuffer(outIdx, false)
                    outIdx = dec.dequeueOutputBuffer(bi, 0L)
                }
            }
            // Counted even when frames were skipped, while an exception anywhere above skips this
            // count.
            receivedCount++
        } catch (e: Exception) {
            Log.w("DugaRaciya", "не сыграли: $e")
        }
    }

    /**
     * The "кодек" entry enumerates the codec list again on every call.
     */
    fun getStats() = JSONObject()
        .put("послано", sentCount)
        .put("принято", receivedCount)
        .put("сыграно", playedCount)
        .put("говорим", talking)
        .put("кодек", supportsAmr())

    fun stopPlayback() {
        // Waits 250 ms only when a track exists, then stops and releases the decoder and the
        // track, each in its own try.
        try { if (player != null) Thread.sleep(250) } catch (_: InterruptedException) {}
        try { decoder?.stop(); decoder?.release() } catch (_: Exception) {}
        try { player?.stop(); player?.release()   } catch (_: Exception) {}
        decoder = null; player = null
    }
}
