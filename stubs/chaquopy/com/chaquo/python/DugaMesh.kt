// Stand-in for duga_mesh, the mesh engine in Python (over Reticulum) that Duga loads through
// Chaquopy. It is not the engine: it has no radio and no network. It answers the functions the
// Kotlin code calls from the calls it has had: старт makes the folder it is given, which keeps the
// network settings (set.json) and the board settings (radio.json); a frame sent to the own
// duga_id comes back from забрать_принятое (an announcement frame becomes a question for the page);
// what is sent elsewhere waits in the store; the walkie-talkie's air is the queue efir.
package com.chaquo.python

import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONArray
import org.json.JSONObject

class DugaMesh : PyObject("<module 'duga_mesh'>") {
    private var dugaId = ""
    private var folder: File? = null
    private var running = false
    private val journal = JSONArray()
    private val received = ArrayList<String>()
    private val stored = ArrayList<String>()
    private val questions = JSONArray()
    private val announcements = HashMap<String, String>()
    private var sosVoices = 0
    private var walkieOn = false
    private var talking = false
    private var group = ""
    private var packetsSent = 0
    private var packetsHeard = 0
    private val receipts = JSONArray()

    /** Frames of the walkie-talkie heard on the air, as рация_забрать hands them over. */
    val efir = ConcurrentLinkedQueue<JSONObject>()

    @Synchronized
    override fun callAttr(key: String, vararg args: Any?): PyObject {
        if (key !in READS) {
            journal.put(listOf(key, *args).joinToString(" ") { it.toString().take(40) })
            if (journal.length() > 200) journal.remove(0)
        }
        val result: Any? = when (key) {
            "установить_duga_id" -> { dugaId = args[0] as String; null }
            "старт" -> { folder = File(args[0] as String).apply { mkdirs() }; running = folder!!.isDirectory; running }
            "стоп" -> { running = false; walkieOn = false; null }
            "синхронизировать" -> running
            "состояние" -> JSONObject().put("работает", running).put("duga_id", dugaId).put("принято", received.size).put("в_накопителе", stored.size).toString()
            "накопитель_состояние" -> JSONObject().put("сообщений", stored.size).put("байт", stored.sumOf { it.length }).toString()
            "сеть_настройки_json" -> File(args[0] as String, "set.json").let { if (it.exists()) it.readText() else "{}" }
            "сеть_настроить" -> try {
                val text = JSONObject(args[1] as String).toString()
                File(args[0] as String).mkdirs(); File(args[0] as String, "set.json").writeText(text); true
            } catch (e: Exception) { false }
            "радио_настроить" -> {
                File(args[0] as String).mkdirs()
                File(args[0] as String, "radio.json").writeText(JSONObject().put("mac", args[1]).put("vkl", args[2]).put("chastota", args[3])
                    .put("polosa", args[4]).put("sf", args[5]).put("moshchnost", args[6]).toString())
                null
            }
            "радио_состояние" -> {
                val radio = radio(File(args[0] as String))
                val chosen = radio.optBoolean("vkl") && radio.optString("mac").isNotEmpty()
                "vybrana=${if (chosen) 1 else 0};v_rabote=${if (chosen && running) 1 else 0}"
            }
            "послать", "послать_голос" -> running && deliver(args[0] as String,
                if (key == "послать") args[1] as String else JSONObject().put("golos", args[1]).put("rate", args[2]).put("fmt", args[3]).toString())
            "маяк_бедствия" -> running
            "экстренный_голос" -> if (running) ++sosVoices else 0
            "установить_объявление" -> { val ok = (args[0] as String).isNotEmpty() && (args[1] as String).isNotEmpty(); if (ok) announcements[dugaId] = args[1] as String; ok }
            "вердикт_объявления" -> announcements[args[0] as String] == args[1]
            "вердикт_ожидания" -> (0 until questions.length()).firstOrNull { questions.getJSONObject(it).optString("id") == args[0] && questions.getJSONObject(it).optString("s") == args[1] }
                ?.let { questions.remove(it); if (args[2] == true) announcements[args[0] as String] = args[1] as String; true } ?: false
            "журнал" -> journal.toString()
            "рация" -> { walkieOn = args[0] == true && running; if (!walkieOn) talking = false; walkieOn || args[0] == false }
            "рация_состояние" -> JSONObject().put("вкл", walkieOn).put("группа", group).put("говорит", talking)
                .put("кадров_в_посылке", radio(folder).optInt("sf", 5).times(2).coerceIn(4, 40))
                .put("пакетов_послано", packetsSent).put("пакетов_принято", packetsHeard).toString()
            "рация_начать" -> { talking = walkieOn; null }
            "рация_кончить" -> { talking = false; null }
            "рация_послать" -> walkieOn && receipts.put(JSONObject().put("пакет", ++packetsSent).put("кадров", args[1]).put("группа", group)) != null
            "рация_группа" -> (args[0] as String).isNotBlank().also { if (it) group = args[0] as String }
            "рация_забрать" -> JSONArray().also { out -> while (true) { out.put(efir.poll() ?: break); packetsHeard++ } }.toString()
            "квитанции" -> receipts.toString()
            "забыть_квитанции" -> { while (receipts.length() > 0) receipts.remove(0); true }
            "забрать_принятое" -> JSONArray(received).toString().also { received.clear() }
            "забрать_вопросы" -> questions.toString()
            else -> return super.callAttr(key, *args)
        }
        return PyObject(result)
    }

    private companion object {
        val READS = setOf("состояние", "накопитель_состояние", "сеть_настройки_json", "радио_состояние", "журнал",
            "рация_состояние", "рация_забрать", "квитанции", "забрать_принятое", "забрать_вопросы")
    }

    private fun radio(dir: File?): JSONObject =
        try { JSONObject(File(dir, "radio.json").readText()) } catch (e: Exception) { JSONObject() }

    // Свой адрес — кадр возвращается как принятый (объявление — как вопрос странице), чужой ждёт в накопителе.
    private fun deliver(to: String, frame: String): Boolean {
        if (to != dugaId) return stored.add(frame)
        val announce = try { JSONObject(frame).takeIf { it.optString("t") == "объявление" } } catch (e: Exception) { null }
        if (announce != null) questions.put(announce) else received.add(frame)
        return true
    }
}
