// Stand-in for the app's backend (ApiService, captcha, log, upload, protocol and game URLs): an in-process HTTP server on 127.0.0.1.
package backend

import com.core.lib_base.data.bean.ApiResponse
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/**
 * Accounts, stories, versions and protocol texts come from the seed file backend/seed.json (a
 * class path resource). Replies to API calls follow ApiResponse: status, msg, data.
 */
class BackendServer(seed: String) {

    constructor() : this(BackendServer::class.java.getResource("seed.json")!!.readText())

    private class Code(val code: String, val until: Long)
    private class Session(val userId: Int, var until: Long)
    private class Credential(val secretKey: String, val until: Long)
    private class Learn(var offset: String, var finish: Boolean, var time: String)
    private class Progress {
        val learn = HashMap<String, Learn>()
        val answers = LinkedHashMap<String, Boolean>()
        var lastId = ""
        var lastTime = ""
        var score: JsonObject? = null
    }

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val data: JsonObject = JsonParser.parseString(seed).asJsonObject
    private val accounts: List<JsonObject> = data.getAsJsonArray("accounts").map { it.asJsonObject }
    private val stories: List<JsonObject> = data.getAsJsonArray("stories").map { it.asJsonObject }.sortedBy { it["sort"].asInt }
    private val captchas = HashMap<String, Long>()
    private val smsCodes = HashMap<String, Code>()
    private val forgetCodes = HashMap<String, Code>()
    private val quickTokens = HashMap<String, String>()
    private val sessions = HashMap<String, Session>()
    /** Accounts with a paid order: none, unless a test marks one with [markPaid]. */
    private val paidUsers = HashSet<Int>()
    private val credentials = HashMap<String, Credential>()
    private val progress = HashMap<String, Progress>()
    private val files = HashMap<String, Pair<String, ByteArray>>()

    /** The stand-in's own log: captcha codes, SMS codes (as the phone would show them), requests. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    /** Bodies posted to the log URL. */
    val collected: MutableList<JsonObject> = java.util.Collections.synchronizedList(ArrayList())
    /** Every request as received, headers included. */
    val received: MutableList<RecordedRequest> = java.util.Collections.synchronizedList(ArrayList())
    @Volatile var lastCaptcha: String? = null
        private set

    val baseUrl: String get() = "http://127.0.0.1:${server.port}/"

    fun start(port: Int = 0): BackendServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@BackendServer) {
                try { route(request) } catch (e: Exception) { json(500, "服务器错误: ${e.message}", null) }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        say("backend at $baseUrl")
        return this
    }

    /** The last SMS code (login or forgotten password) sent to [phone]. */
    @Synchronized fun lastSmsCode(phone: String): String? = (smsCodes[phone] ?: forgetCodes[phone])?.code

    /** The secret key of unexpired temporary audio credentials, for the evaluation-server stand-in. */
    @Synchronized fun secretKey(secretId: String): String? =
        credentials[secretId]?.takeIf { it.until > System.currentTimeMillis() }?.secretKey

    /** A one-tap sign-in token for [phone], as the carrier service would hand it to the app. */
    @Synchronized fun quickLoginToken(phone: String): String = hex(16).also { quickTokens[it] = phone }

    /** Gives [phone]'s account a paid order; only a test's own call does. */
    @Synchronized fun markPaid(phone: String) { paidUsers += account(phone)!!["userId"].asInt }

    /** Lets every issued login token run out, as time would. */
    @Synchronized fun expireSessions() = sessions.values.forEach { it.until = 0 }

    private fun say(line: String) { log += line; println("[backend] $line") }

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val path = url.encodedPath.replace(Regex("/+"), "/").removePrefix("/")
        val base = "http://${r.getHeader("Host")}/"
        say("${r.method} /$path")
        received += r
        when {
            path == "" -> return html(gamePage())
            path == "collect" -> { collected += body(r); return ok("ok") }
            path == "api/usercenter/common/app/captcha" -> return png(captcha())
            path == "api/cmscore/protocol" -> return protocol(url.queryParameter("type"))
            path == "api/cmscore/equipment/v/up" -> return ok(absolute(data["version"], base))
            path.startsWith("img/") -> return png(placeholder(path))
            path.startsWith("media/") -> return MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(silence()))
            path.startsWith("files/") -> return files[path]?.let {
                MockResponse().setHeader("Content-Type", it.first).setBody(Buffer().write(it.second))
            } ?: MockResponse().setResponseCode(404)
            path == "level" -> return html(levelPage(url.queryParameter("level")))
            path == "api/usercenter/common/verifyCode" -> return smsCode(url.queryParameter("phone"), url.queryParameter("captcha"))
            path == "api/usercenter/common/forget/pw/verifycode" -> return forgetCode(url.queryParameter("phone"))
            path == "api/usercenter/common/forget/password" -> return forgetPassword(body(r))
            path == "api/usercenter/user/app/login" -> return login(body(r))
        }
        val token = r.getHeader("token")
        val session = token?.let { sessions[it] }
            ?: return json(-101101005, "请先登录", null)
        if (session.until < System.currentTimeMillis()) return json(-101101013, "登录已过期，请重新登录", null)
        val user = accounts.first { it["userId"].asInt == session.userId }
        return when {
            path == "api/usercenter/user/logout" -> { sessions.remove(token); ok("退出成功") }
            path == "api/usercenter/user/update/password" -> updatePassword(user, body(r))
            path == "api/usercenter/user/idCard/verify" -> verifyIdCard(user, body(r))
            path == "api/usercenter/user/core/level/address" -> ok(JsonObject().apply {
                addProperty("image", "${base}img/level_${user["level"].asInt}.png")
                addProperty("url", "${base}level?level=${user["level"].asInt}")
            })
            path == "api/study/update" -> updateStudy(user, body(r))
            path.startsWith("api/study/select/") ->
                if (path.substringAfterLast('/') != user["userId"].asString) json(-1, "无权查看该用户", null)
                else ok(personal(user))
            path == "api/exam/story/list" -> ok(JsonArray().apply { stories.forEach { add(story(it, user, base)) } })
            path == "api/exam/story/info" -> stories.firstOrNull { it["id"].asString == url.queryParameter("storyId") }
                ?.let { ok(story(it, user, base)) } ?: json(-1, "故事不存在", null)
            path == "api/exam/story/upload" -> uploadStory(user, body(r))
            path == "api/imgup/audio/tencent/init" -> audioKey(user)
            path.startsWith("api/imgup/") && path.endsWith("/upload/neverexpire") -> upload(r, base)
            else -> MockResponse().setResponseCode(404)
        }
    }

    // ---------- replies ----------

    private fun json(status: Int, msg: String, data: Any?): MockResponse {
        val body = JsonObject().apply {
            addProperty("status", status)
            addProperty("msg", msg)
            add("data", if (data is JsonElement) data else if (data == null) JsonNull.INSTANCE else Gson().toJsonTree(data))
        }
        return MockResponse().setHeader("Content-Type", "application/json;charset=utf-8").setBody(body.toString())
    }

    private fun ok(data: Any?, msg: String = "操作成功") = json(ApiResponse.SUCCESS, msg, data)
    private fun fail(msg: String) = json(-1, msg, null)
    private fun html(page: String) = MockResponse().setHeader("Content-Type", "text/html;charset=utf-8").setBody(page)
    private fun png(bytes: ByteArray) = MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(bytes))
    private fun body(r: RecordedRequest): JsonObject {
        val text = r.body.readUtf8()
        if (r.getHeader("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true) {
            return JsonObject().apply {
                text.split('&').filter { '=' in it }.forEach {
                    addProperty(URLDecoder.decode(it.substringBefore('='), "UTF-8"), URLDecoder.decode(it.substringAfter('='), "UTF-8"))
                }
            }
        }
        return if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
    }

    private fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""
    private fun account(phone: String?) = accounts.firstOrNull { it.str("phone") == phone }
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun digits(n: Int) = (1..n).map { random.nextInt(10) }.joinToString("")

    // ---------- sign-in ----------

    private fun captcha(): ByteArray {
        val code = digits(4)
        captchas[code] = System.currentTimeMillis() + CODE_LIFE
        lastCaptcha = code
        say("captcha $code")
        return captchaImage(code)
    }

    private fun smsCode(phone: String?, captcha: String?): MockResponse {
        val issued = captchas.remove(captcha ?: "") ?: return fail("图形验证码错误")
        if (issued < System.currentTimeMillis()) return fail("图形验证码已过期")
        if (account(phone) == null) return fail("该手机号未注册")
        val code = digits(6)
        smsCodes[phone!!] = Code(code, System.currentTimeMillis() + CODE_LIFE)
        say("SMS to $phone: 登录验证码 $code")
        return ok("验证码已发送")
    }

    private fun forgetCode(phone: String?): MockResponse {
        if (account(phone) == null) return fail("该手机号未注册")
        val code = digits(6)
        forgetCodes[phone!!] = Code(code, System.currentTimeMillis() + CODE_LIFE)
        say("SMS to $phone: 找回密码验证码 $code")
        return ok("验证码已发送")
    }

    private fun takeCode(codes: HashMap<String, Code>, phone: String, code: String): Boolean {
        val issued = codes[phone] ?: return false
        if (issued.code != code || issued.until < System.currentTimeMillis()) return false
        codes.remove(phone)
        return true
    }

    private fun passwordRule(newPassword: String, conPassword: String): String? = when {
        newPassword != conPassword -> "两次输入的密码不一致"
        newPassword.length !in 8..22 || !newPassword.any { it.isDigit() } || !newPassword.any { it.isLetter() } ->
            "请输入 8-22 位同时包含数字和字母的密码组合"
        else -> null
    }

    private fun forgetPassword(b: JsonObject): MockResponse {
        val user = account(b.str("phone")) ?: return fail("该手机号未注册")
        passwordRule(b.str("newPassword"), b.str("conPassword"))?.let { return fail(it) }
        if (!takeCode(forgetCodes, b.str("phone"), b.str("verifyCode"))) return fail("验证码错误或已过期")
        user.addProperty("password", b.str("newPassword"))
        return ok("密码重置成功")
    }

    private fun login(b: JsonObject): MockResponse {
        val user = when (b.str("type")) {
            "1" -> account(b.str("phone"))?.takeIf { it.str("password") == b.str("password") }
                ?: return fail("手机号或密码错误")
            "2" -> account(b.str("phone"))?.takeIf { takeCode(smsCodes, b.str("phone"), b.str("verifyCode")) }
                ?: return fail("验证码错误或已过期")
            "3" -> account(quickTokens.remove(b.str("token"))?.takeIf { b.str("accessToken").isNotEmpty() })
                ?: return fail("一键登录失败")
            else -> return fail("不支持的登录方式")
        }
        val token = hex(16)
        sessions[token] = Session(user["userId"].asInt, System.currentTimeMillis() + SESSION_LIFE)
        say("login ${user.str("phone")} type ${b.str("type")}")
        return ok(JsonObject().apply {
            addProperty("name", user.str("cnName"))
            addProperty("phone", user.str("phone"))
            addProperty("token", token)
            addProperty("userId", user["userId"].asInt)
            addProperty("isPassVerify", user["isPassVerify"].asInt)
        })
    }

    private fun updatePassword(user: JsonObject, b: JsonObject): MockResponse {
        passwordRule(b.str("newPassword"), b.str("conPassword"))?.let { return fail(it) }
        user.addProperty("password", b.str("newPassword"))
        return ok("密码修改成功", "密码修改成功")
    }

    /** Name in Chinese characters; 18-character number with a valid birth date and check character. */
    private fun verifyIdCard(user: JsonObject, b: JsonObject): MockResponse {
        val name = b.str("cardName")
        val number = b.str("cardNumber").uppercase()
        val valid = name.matches(Regex("[\\u4e00-\\u9fa5]{1,15}(·[\\u4e00-\\u9fa5]{1,15})?")) && name.length >= 2 &&
                number.matches(Regex("\\d{17}[\\dX]")) &&
                runCatching {
                    SimpleDateFormat("yyyyMMdd").apply { isLenient = false }.parse(number.substring(6, 14))!!.before(Date())
                }.getOrDefault(false) &&
                "10X98765432"[(0 until 17).sumOf { (number[it] - '0') * ID_WEIGHTS[it] } % 11] == number[17]
        if (valid) {
            user.addProperty("idCardName", name)
            user.addProperty("idCard", number)
            user.addProperty("isPassVerify", 1)
        }
        return ok(valid.toString())
    }

    // ---------- profile ----------

    private fun personal(user: JsonObject) = JsonObject().apply {
        listOf("cnName", "idCard", "headImg", "idCardName", "nickName").forEach { addProperty(it, user.str(it)) }
        listOf("gameLockStatus", "sex", "birthday").forEach { add(it, user[it]) }
        addProperty("havePaidOrder", if (user["userId"].asInt in paidUsers) 1 else 0)
    }

    private fun updateStudy(user: JsonObject, b: JsonObject): MockResponse {
        if (b.str("id").isNotEmpty() && b.str("id") != user["userId"].asString) return fail("无权修改该用户")
        b.str("cnName").takeIf { it.isNotBlank() }?.let { user.addProperty("cnName", it.trim()) }
        b.str("headImg").takeIf { it.isNotBlank() }?.let { user.addProperty("headImg", it) }
        b.str("birthday").takeIf { it.isNotBlank() }?.let { user.addProperty("birthday", it.toLongOrNull() ?: return fail("生日格式错误")) }
        return ok("修改成功", "修改成功")
    }

    // ---------- stories ----------

    private fun absolute(e: JsonElement?, base: String): JsonElement = when {
        e == null || e.isJsonNull -> JsonNull.INSTANCE
        e.isJsonObject -> JsonObject().also { o -> e.asJsonObject.entrySet().forEach { (k, v) -> o.add(k, absolute(v, base)) } }
        e.isJsonArray -> JsonArray().also { a -> e.asJsonArray.forEach { a.add(absolute(it, base)) } }
        e.asJsonPrimitive.isString && e.asString.startsWith("/") -> JsonPrimitive(base + e.asString.substring(1))
        else -> e
    }

    /** Chinese video first, then English, then the quiz: each opens when the one before is finished. */
    private fun story(seed: JsonObject, user: JsonObject, base: String): JsonObject {
        val p = progress.getOrPut("${user["userId"]}/${seed.str("id")}") { Progress() }
        val s = absolute(seed, base).asJsonObject
        s.getAsJsonObject("zh").addProperty("lock", false)
        s.getAsJsonObject("en").addProperty("lock", p.learn["zh"]?.finish != true)
        s.getAsJsonArray("paper").forEach { it.asJsonObject.addProperty("lock", p.learn["en"]?.finish != true) }
        fun langResult(lang: String) = p.learn[lang]?.let {
            JsonObject().apply {
                addProperty("lastTime", it.time); addProperty("offset", it.offset)
                addProperty("lastId", ""); addProperty("finish", it.finish.toString())
            }
        }
        s.add("result", JsonObject().apply {
            add("score", p.score)
            add("zh", langResult("zh"))
            add("en", langResult("en"))
            add("option", if (p.lastId.isEmpty()) null else JsonObject().apply {
                addProperty("lastTime", p.lastTime); addProperty("offset", p.answers.size.toString())
                addProperty("lastId", p.lastId); addProperty("finish", (p.score != null).toString())
            })
        })
        return s
    }

    /** EXAM: storyId is the story, paperId the question, option the letter. LEARN: lang, offset, finish. */
    private fun uploadStory(user: JsonObject, b: JsonObject): MockResponse {
        val seed = stories.firstOrNull { it.str("id") == b.str("storyId") } ?: return fail("故事不存在")
        val p = progress.getOrPut("${user["userId"]}/${seed.str("id")}") { Progress() }
        if (b.str("type") == "EXAM") {
            val papers = seed.getAsJsonArray("paper").map { it.asJsonObject }
            val paper = papers.firstOrNull { it.str("id") == b.str("paperId") } ?: return fail("题目不存在")
            val options = paper.getAsJsonArray("options").map { it.asJsonObject }
            val chosen = options.firstOrNull { it.str("option") == b.str("option") } ?: return fail("选项不存在")
            if (paper.str("id") == papers.first().str("id")) p.answers.clear()
            p.answers[paper.str("id")] = chosen["right"].asBoolean
            p.lastId = paper.str("id")
            p.lastTime = now()
            if (papers.all { it.str("id") in p.answers }) {
                val right = p.answers.values.count { it }
                val score = right * 100 / papers.size
                p.score = JsonObject().apply {
                    addProperty("score", score); addProperty("rightNum", right); addProperty("questionNum", papers.size)
                    addProperty("star", (score + 19) / 20); addProperty("time", p.lastTime)
                }
            }
            return ok(chosen["right"].asBoolean.toString())
        }
        val lang = b.str("lang").takeIf { it == "zh" || it == "en" } ?: return fail("语言错误")
        val finish = b["finish"]?.asBoolean == true
        val learn = p.learn.getOrPut(lang) { Learn("0", false, "") }
        learn.offset = (b.str("offset").toIntOrNull() ?: 0).coerceAtLeast(0).toString()
        learn.finish = learn.finish || finish
        learn.time = now()
        return ok("记录成功")
    }

    // ---------- files and keys ----------

    private fun upload(r: RecordedRequest, base: String): MockResponse {
        val boundary = r.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: return fail("请上传文件")
        val folder = (r.getHeader("app") ?: "210").replace(Regex("[^A-Za-z0-9_]"), "")
        val out = JsonArray()
        MultipartReader(r.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = (Regex("filename=\"([^\"]*)\"").find(part.headers["Content-Disposition"] ?: "")?.groupValues?.get(1) ?: "file")
                    .substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
                val path = "files/$folder/${hex(4)}_$name"
                files[path] = (part.headers["Content-Type"] ?: "application/octet-stream") to part.body.readByteArray()
                say("stored /$path")
                out.add(JsonObject().apply { addProperty("url", base + path); addProperty("path", "/$path") })
            }
        }
        return if (out.size() == 0) fail("请上传文件") else ok(out, "上传成功")
    }

    private fun audioKey(user: JsonObject): MockResponse {
        val id = "AKID" + hex(12)
        val key = hex(16)
        val until = System.currentTimeMillis() + KEY_LIFE
        credentials[id] = Credential(key, until)
        return ok(JsonObject().apply {
            addProperty("RequestId", UUID.randomUUID().toString())
            addProperty("ExpiredTime", until / 1000)
            add("Credentials", JsonObject().apply {
                addProperty("TmpSecretId", id); addProperty("TmpSecretKey", key); addProperty("Token", hex(24))
            })
            addProperty("userId", user["userId"].asString)
        })
    }

    // ---------- pages ----------

    private fun protocol(type: String?): MockResponse {
        val p = data.getAsJsonObject("protocols").getAsJsonObject(type ?: "")
            ?: return html("<h1>404</h1>").setResponseCode(404)
        return html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${p.str("title")}</title></head>" +
                "<body><h1>${p.str("title")}</h1><p>${p.str("body")}</p></body></html>")
    }

    private fun gamePage() = """<!DOCTYPE html><html><head><meta charset="utf-8"><title>LILY</title></head><body>
<h1>LILY 故事会</h1><p id="user"></p><p id="lock"></p><img id="shot" src="data:image/png;base64,${Base64.getEncoder().encodeToString(placeholder("img/share.png"))}" width="60">
<button onclick="androidObject.goUserCenter()">个人中心</button>
<button onclick="androidObject.awakenLock()">家长解锁</button>
<button onclick="androidObject.share2WX(document.getElementById('shot').src)">分享</button>
<button onclick="androidObject.goLogin()">退出登录</button>
<script>
window.appSdk = { confirmLock: function (p) { document.getElementById('lock').textContent = p ? '已解锁' : '未解锁'; } };
var t = JSON.parse(androidObject.getToken() || '{}');
document.getElementById('user').textContent = t.token ? '用户 ' + t.userId : '未登录';
</script></body></html>"""

    private fun levelPage(level: String?) = """<!DOCTYPE html><html><head><meta charset="utf-8"><title>Level $level</title></head><body>
<h1>Level $level</h1><p id="result"></p>
<button onclick="audioObject.recordPrepare(JSON.stringify({mode:'0',text:'hello',audioFileName:'level$level.wav',ScoreCoeff:1.0}))">开始朗读</button>
<button onclick="audioObject.recordStop()">结束</button>
<button onclick="androidObject.goUserCenter()">个人中心</button>
<button onclick="androidObject.goLogin()">重新登录</button>
<script>
function show(s) { document.getElementById('result').textContent = s; }
window.appSdk = { recordPrepare: show, recordStop: show };
</script></body></html>"""

    // ---------- images and sound ----------

    private fun captchaImage(code: String): ByteArray {
        val scale = 4
        val w = (code.length * 4 + 1) * scale
        val h = 7 * scale
        return png(w, h) { x, y ->
            val gx = x / scale - 1; val gy = y / scale - 1
            val c = gx / 4; val col = gx % 4
            val ink = gx >= 0 && gy in 0..4 && c < code.length && col < 3 &&
                    (DIGITS[code[c] - '0'] shr (14 - (gy * 3 + col))) and 1 == 1
            if (ink) 0x203060 else if (random.nextInt(12) == 0) 0x9090A0 else 0xE8ECF4
        }
    }

    private fun placeholder(path: String): ByteArray {
        val rgb = (path.hashCode() and 0x7F7F7F) or 0x404040
        return png(64, 64) { _, _ -> rgb }
    }

    private fun png(w: Int, h: Int, pixel: (Int, Int) -> Int): ByteArray {
        val raw = ByteArrayOutputStream()
        DeflaterOutputStream(raw).use { z ->
            for (y in 0 until h) {
                z.write(0)
                for (x in 0 until w) pixel(x, y).let { z.write(it shr 16); z.write(it shr 8); z.write(it) }
            }
        }
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, bytes: ByteArray) {
            d.writeInt(bytes.size)
            val typed = type.toByteArray() + bytes
            d.write(typed)
            d.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
        chunk("IDAT", raw.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** Half a second of 16 kHz mono silence as a WAV file, for the story audio in the seed. */
    private fun silence(): ByteArray {
        val samples = 8000
        val b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        return b.array()
    }

    companion object {
        private const val CODE_LIFE = 5 * 60 * 1000L
        private const val SESSION_LIFE = 7 * 24 * 3600 * 1000L
        private const val KEY_LIFE = 30 * 60 * 1000L
        private val ID_WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        /** 3x5 digit shapes, one bit a cell, top row first. */
        private val DIGITS = intArrayOf(
            0b111101101101111, 0b010110010010111, 0b111001111100111, 0b111001111001111, 0b101101111001001,
            0b111100111001111, 0b111100111101111, 0b111001001001001, 0b111101111101111, 0b111101111001111
        )
    }
}

/** Starts the stand-in on the port given as the first argument (any free port when absent) and keeps it running. */
fun main(args: Array<String>) {
    val backend = BackendServer().start(args.firstOrNull()?.toInt() ?: 0)
    println("-Dlilyclub.server=${backend.baseUrl}")
    Thread.currentThread().join()
}
