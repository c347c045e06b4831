/*
 * Collects diagnostics for the assessment SDK in four bounded in-memory buffers guarded by one
 * lock: SDK log lines routed in by a listener, plus timestamped events, messages and errors
 * written by callers. enableSdkLogging must run first for SDK lines to arrive, while the other log
 * methods work without it. parseErrorResponse pulls a code out of a JSON reply, and
 * getErrorMessage turns a code into readable text.
 */
package app.soe

import android.content.Context
import com.tencent.cloud.soe.log.AAILogger
import utils.Logger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import org.json.JSONObject

/**
 * SOE SDK 诊断辅助：
 * - 打开 SDK 内置日志并把日志转发到自有缓冲
 * - 解析服务端错误响应（code=xxxxx）
 * - 维护最近的事件 / 消息 / 错误历史
 *
 * 各缓冲区的读写通过同一把锁同步。
 */
object SoeDiagnostics {

    private const val TAG = "SoeDiagnostics"

    /**
     * Raw SDK lines, capped at 400, stored without timestamps.
     */
    private val logs = LinkedList<String>()
    /**
     * Each of these three keeps only the latest 20 entries, each prefixed with the time.
     */
    private val eventLog = LinkedList<String>()
    private val messageLog = LinkedList<String>()
    private val errorLog = LinkedList<String>()

    /**
     * Used only inside synchronized(lock), which matters because SimpleDateFormat is not
     * thread-safe.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    private val lock = Any()

    private var initialized = false

    /**
     * 将 SDK 内部的日志输出写到自有缓冲区。
     * 仅初始化一次。
     */
    fun enableSdkLogging(context: Context) {
        // The flag is set before the SDK calls run, so even if they fail, a later call returns at
        // once and does not retry.
        synchronized(lock) {
            if (initialized) return
            initialized = true
        }
        // Any exception from the SDK setup is caught and logged instead of thrown.
        runCatching {
            AAILogger.enableDebug()
            // 把日志写入文件
            AAILogger.setNeedLogFile(true, context.applicationContext)
            // 将 SDK 输出同时引流到应用自有缓冲区
            AAILogger.setLoggerListener { line -> appendLog(line) }
        }.onFailure {
            Logger.log(TAG, "开启 SDK 日志失败: ${it.message}")
        }
    }

    /** 追加一条 SDK 日志。 */
    private fun appendLog(line: String?) {
        if (line.isNullOrEmpty()) return
        synchronized(lock) {
            logs.addLast(line)
            // 保留最近 400 行
            if (logs.size > 400) logs.removeFirst()
        }
        // Forwarded outside the lock, so the app logger never runs while the buffers are held.
        Logger.log(TAG, line)
    }

    fun logError(desc: String) {
        if (desc.isEmpty()) return
        synchronized(lock) {
            errorLog.addLast("${timeFormat.format(Date())} $desc")
            if (errorLog.size > 20) errorLog.removeFirst()
        }
        Logger.log(TAG, "ERROR: $desc")
    }

    fun logEvent(event: String) {
        if (event.isEmpty()) return
        synchronized(lock) {
            eventLog.addLast("${timeFormat.format(Date())} $event")
            if (eventLog.size > 20) eventLog.removeFirst()
        }
        Logger.log(TAG, event)
    }

    /**
     * Unlike events and errors, messages are only buffered and not sent to Logger.
     */
    fun logMessage(msg: String) {
        if (msg.isEmpty()) return
        synchronized(lock) {
            messageLog.addLast("${timeFormat.format(Date())} $msg")
            if (messageLog.size > 20) messageLog.removeFirst()
        }
    }

    /**
     * Clears the three timestamped buffers; the SDK line buffer is kept.
     */
    fun clearLogs() {
        synchronized(lock) {
            eventLog.clear()
            messageLog.clear()
            errorLog.clear()
        }
    }

    /**
     * Example: {"code":4002,"message":"x"} gives (4002, "x"); text without a code, or text that is
     * not valid JSON, gives null, and a missing message becomes an empty string.
     */
    fun parseErrorResponse(message: String?): Pair<Int, String>? {
        if (message.isNullOrBlank()) return null
        return runCatching {
            val json = JSONObject(message)
            val code = json.optInt("code", Int.MIN_VALUE)
            // Int.MIN_VALUE marks an absent code, and this return leaves the whole function, not
            // just the lambda.
            if (code == Int.MIN_VALUE) return null
            val msg = json.optString("message", "")
            code to msg
        }.getOrNull()
    }

    /**
     * Codes not in the table map to a generic unknown-code text, so every Int yields a string.
     */
    fun getErrorMessage(code: Int): String {
        return when (code) {
            -100 -> "AudioRecord 初始化失败"
            -101 -> "AudioRecord 启动失败"
            -102 -> "★重复启动评测（上一次的评测未释放，需先 release/cancel）"
            -103 -> "评测线程启动失败"
            -104 -> "数据源为空"
            -105 -> "评测请求为空"
            -106 -> "Websocket 网络异常"
            -107 -> "评测已取消"
            -1 -> "未知异常"

            4000 -> "音频发送速率过快（需 1:1 实时率）"
            4001 -> "参数不合法（看 message，常见：score_coeff 传了非数字）"
            4002 -> "★鉴权失败 —— 多半是 STS 的 CAM 策略 action 未改为 soe:SpeakingAssessmentStream"
            4003 -> "★AppID 服务未开通 —— 去新版控制台开通"
            4004 -> "★资源包耗尽 —— 新版需单独购买资源包/开后付费"
            4005 -> "账户欠费"
            4006 -> "并发超限"
            4007 -> "音频解码失败（格式与参数不符）"
            4008 -> "客户端超过 15 秒未发送音频"
            4009 -> "客户端连接断开"
            4010 -> "客户端上传未知文本消息"
            4011 -> "分片音频数据太大"
            4102 -> "ref_text 无效或为空"
            4103 -> "ref_text 含 OOV 词汇"
            4104 -> "ref_text 字数超限"
            4105 -> "请求音频无人声"
            4106, 4014 -> "输入音频时长超限"
            4107 -> "音频数据长度必须为偶数"
            4108 -> "引擎未识别到有效语音"
            4109 -> "该评测功能暂不支持"
            4110, 4111 -> "ref_text 语法错误"
            4112 -> "参考文本含大量多音字"
            4113 -> "ref_text 指定发音无效"
            4114 -> "ref_text 内容无效"
            4115 -> "RefText 与引擎不匹配（中英文用错引擎）"

            5000, 5001, 5002 -> "服务端负载过高/网络抖动，重试即可"
            else -> "（未知错误码）"
        }
    }

    /** 当前为空实现。 */
    fun prepare(context: Context?) {}

}
