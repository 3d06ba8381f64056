package network.duga

import android.media.MediaFormat
import android.view.KeyEvent
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class MeshTest : AppTest() {
    private val mac = "AA:BB:CC:DD:EE:01"

    private fun meshUp(activity: MainActivity): MeshBridge {
        val mesh = activity.bridge<MeshBridge>("DugaMesh")
        mesh.start(pass)
        waitFor { MeshCore.running }
        return mesh
    }

    private fun MainActivity.radio(sf: Int) = MeshCore.configureRadio(this, filesDir.absolutePath + "/reticulum", mac, true, 868_800_000, 125_000, sf, 14)

    @Test
    fun startRunsTheMeshAndStopClearsTheChoice() {
        val activity = startApp()
        val mesh = activity.bridge<MeshBridge>("DugaMesh")
        mesh.start("не тот")
        // A wrong pass must not start the mesh; 200 ms gives a start time to show.
        Thread.sleep(200)
        assertFalse(MeshCore.running)
        mesh.start(pass)
        waitFor { MeshCore.running && activity.pageGot("дальняя сеть поднята") }
        assertTrue(JSONObject(mesh.state()).getBoolean("работает"))
        val prefs = activity.getSharedPreferences("duga", 0)
        // Starting saves the choice as mesh_hotel; stop clears it.
        assertTrue(prefs.getBoolean("mesh_hotel", false))
        mesh.stop(pass)
        assertFalse(JSONObject(mesh.state()).getBoolean("работает") || prefs.getBoolean("mesh_hotel", true))
    }

    @Test
    fun aSavedChoiceStartsTheMeshByItselfAfter4s() {
        val board = Board(mac)
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        app.getSharedPreferences("duga", 0).edit().putBoolean("mesh_hotel", true).putString("racya_mac", mac).apply()
        startApp()
        Thread.sleep(3000)
        // No link is opened in the first 3 s, so the saved choice starts the mesh only later.
        assertTrue(board.links.isEmpty())
        board.answer(this)
        waitFor { MeshCore.running }
    }

    @Test
    fun netAndRadioSettingsAreKeptInTheMeshFolder() {
        val activity = startApp()
        val mesh = activity.bridge<MeshBridge>("DugaMesh")
        val settings = JSONObject().put("interfaces", JSONArray().put("rnode")).toString()
        assertTrue(mesh.setNetSettings(pass, settings))
        assertFalse(mesh.setNetSettings(pass, "не json"))
        assertEquals(settings, mesh.netSettings())
        // radioState gives the same answer off and on the main thread; after the radio is set it
        // is chosen but not yet running.
        assertEquals("vybrana=0;v_rabote=0", offMain { mesh.radioState() })
        activity.radio(9)
        assertEquals("vybrana=1;v_rabote=0", offMain { mesh.radioState() })
        assertEquals("vybrana=1;v_rabote=0", mesh.radioState())
    }

    @Test
    fun framesToTheOwnIdReachThePageAndAnnouncementsBecomeQuestions() {
        val activity = startApp()
        val mesh = meshUp(activity)
        assertTrue(mesh.setMyId(pass, ID_A))
        assertEquals(ID_A, LanTransport.myId)
        // A frame to the own id comes straight back to the page as a msg.
        assertTrue(mesh.send(pass, ID_A, JSONObject().put("mid", "x1").put("to", ID_A).put("text", "эхо").toString()))
        waitFor { activity.pageGot("эхо") && activity.pageGot("msg") }
        mesh.send(pass, ID_A, JSONObject().put("t", "объявление").put("id", ID_B).put("s", "подпись").toString())
        // A received announcement is passed to the page as a question.
        waitFor { activity.pageGot("вопросы") }
        assertTrue(mesh.announceVerdict(pass, ID_B, "подпись", true))
    }

    @Test
    fun sosAndVerdictsFollowTheirRules() {
        val mesh = meshUp(startApp())
        assertTrue(mesh.sos(pass, true, "55.75", "abc", "Аня", 10))
        assertTrue(mesh.sos(pass, false, "55.75", "37.6", "Аня", 15))
        // An unparsable longitude is logged as 0.0; with the flag true the interval 10 is logged
        // as 60, while with false 15 stays 15.
        assertTrue(mesh.log().contains("маяк_бедствия true 55.75 0.0 Аня 60") && mesh.log().contains("маяк_бедствия false 55.75 37.6 Аня 15"))
        // Each sosVoice call returns a count one higher than the last.
        assertEquals(listOf(1, 2), listOf(mesh.sosVoice(pass, "AAAA", 8000, 1), mesh.sosVoice(pass, "AAAA", 8000, 1)))
        mesh.setMyId(pass, ID_A)
        assertTrue(mesh.setAnnounceCert(pass, "{\"id\":\"$ID_A\"}", "подпись"))
        assertTrue(mesh.announceVerdict(pass, ID_A, "подпись", true))
        // A verdict for a signature other than the one set is refused.
        assertFalse(mesh.announceVerdict(pass, ID_A, "чужая", true))
    }

    @Test
    fun thePagesDugaIdIsTakenOnce() {
        val activity = startApp()
        meshUp(activity)
        waitFor { activity.pageGot("duga.accounts") }
        // An id one character short is ignored; the first full id is kept and a later one does not
        // replace it.
        activity.answer("duga.accounts", "\"${ID_B.drop(1)}\"")
        assertEquals("", MeshCore.dugaId)
        activity.answer("duga.accounts", "\"$ID_B\"")
        activity.answer("duga.accounts", "\"$ID_A\"")
        assertEquals(ID_B to ID_B, MeshCore.dugaId to LanTransport.myId)
    }

    @Test
    fun theWalkieTalkieOpensOnTheMeshAndFollowsItsState() {
        val activity = startApp()
        val walkie = activity.bridge<RaciyaBridge>("DugaRaciya")
        assertFalse(walkie.open(pass))
        meshUp(activity)
        activity.radio(9)
        assertTrue(walkie.open(pass))
        // With sf 9 a packet holds 18 frames.
        assertEquals(18, Raciya.framesPerPacket)
        assertTrue(walkie.group(pass, "Альфа"))
        val state = JSONObject(walkie.state())
        assertEquals("Альфа", state.getString("группа"))
        assertTrue(state.has("пакетов_послано") && state.has("послано"))
        assertNotNull(activity.pushToTalk)
        walkie.close(pass)
        assertNull(activity.pushToTalk)
        mesh.efir.add(JSONObject().put("вид", "конец").put("кто", 1))
        Thread.sleep(300)
        assertEquals(1, mesh.efir.size)
    }

    @Test
    fun voiceIsRecordedEncodedSentAndReceivedVoicePlayed() {
        // the phone's AMR codec and microphone: Robolectric's media shadows
        val amr = MediaFormat.MIMETYPE_AUDIO_AMR_NB
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("amr.enc").setIsEncoder(true).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat(amr, 8000, 1)).setIsEncoder(true).build()).build())
        // The encoder turns 640 bytes of PCM into a 13-byte frame and the decoder turns 13 bytes
        // into 320 of silence, so three frames are 39 bytes.
        ShadowMediaCodec.addEncoder(amr, ShadowMediaCodec.CodecConfig(640, 13) { pcm, frame -> frame.put(ByteArray(13) { pcm.get(it * 2) }); pcm.position(pcm.limit()) })
        ShadowMediaCodec.addDecoder(amr, ShadowMediaCodec.CodecConfig(13, 320) { frame, pcm -> pcm.put(ByteArray(320)); frame.position(frame.limit()) })
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Sleeping 20 ms per read keeps the recorder at a real-time pace.
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int { Thread.sleep(20); return size }
        })
        val activity = startApp()
        val walkie = activity.bridge<RaciyaBridge>("DugaRaciya")
        meshUp(activity)
        // Ten frames per packet fill a packet quickly, and the first receipt reports 10.
        Raciya.framesPerPacket = 10
        assertTrue(walkie.open(pass))
        assertTrue(walkie.press(pass))
        waitFor { JSONArray(walkie.receipts()).length() >= 2 }
        walkie.release(pass)
        assertEquals(10, JSONArray(walkie.receipts()).getJSONObject(0).getInt("кадров"))
        assertFalse(Raciya.talking)
        // The headset hook key talks while it is held down.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
        assertTrue(Raciya.talking)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK))
        assertFalse(Raciya.talking)

        // Counters are read first so only the increase is checked.
        val stats = { key: String -> JSONObject(walkie.state()).getInt(key) }
        val heard = stats("принято")
        val played = stats("сыграно")
        mesh.efir.add(JSONObject().put("вид", "голос").put("кадров", 3).put("звук", Base64.getEncoder().encodeToString(ByteArray(39))))
        waitFor { stats("принято") == heard + 1 }
        assertTrue(stats("сыграно") > played)
        mesh.efir.add(JSONObject().put("вид", "конец").put("кто", 7))
        waitFor { activity.pageGot("конец") }
        walkie.close(pass)
    }
}
