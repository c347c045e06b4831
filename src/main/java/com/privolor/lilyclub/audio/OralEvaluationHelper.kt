/*
 * Runs one spoken-English evaluation session on Tencent Cloud SOE for an H5 page hosted in a web
 * view. onRecordStart fetches temporary credentials through the view model, and startEvaluation
 * then builds the API parameters and TAIConfig, creates the controller and tells JS the recording
 * is ready. While recording, the state listener appends PCM samples to an in-memory buffer under
 * bufferLock, and the result listener keeps the latest server message in lastResult. onStop stores
 * the JS callback in pendingCallback and arms a 10-second timeout. onFinish then parses
 * lastResult, encodes the buffered PCM as WAV, uploads it and answers pendingCallback with the
 * parsed result plus the audio URL.
 */
package com.privolor.lilyclub.audio

import android.Manifest
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.privolor.lilyclub.R
import com.privolor.lilyclub.bean.AudioKey
import com.privolor.lilyclub.bean.JsCallBackBean
import com.privolor.lilyclub.mvvm.repository.DataRepository
import com.privolor.lilyclub.record.RecordLogReportManager
import com.privolor.lilyclub.widget.webview.DxWebView
import com.core.lib_base.base.activity.BaseVmActivity
import com.core.lib_base.network.AppException
import com.tencent.cloud.soe.TAIOralController
import com.tencent.cloud.soe.audio.data.TAIDataSource
import com.tencent.cloud.soe.entity.ClientException
import com.tencent.cloud.soe.entity.ClientExceptionType
import com.tencent.cloud.soe.entity.OralEvaluationRequest
import com.tencent.cloud.soe.entity.ServerException
import com.tencent.cloud.soe.entity.TAIConfig
import com.tencent.cloud.soe.listener.OralEvaluationStateListener
import com.tencent.cloud.soe.listener.TAIListener
import kotlinx.coroutines.MainScope
import pub.devrel.easypermissions.EasyPermissions
import app.soe.SoeDiagnostics
import app.soe.WavEncoder
import utils.JsonUtils
import utils.Logger
import utils.ToastUtils
import java.io.ByteArrayOutputStream
import java.util.TreeMap

/**
 * 口语评测助手（腾讯云 SOE）
 */
class OralEvaluationHelper(
    private val activity: BaseVmActivity<*>,
    private val webView: DxWebView
) {

    // ======================
    // SDK 相关
    // ======================
    private var oralController: TAIOralController? = null

    private val scope by lazy { MainScope() }   // 首次使用时创建
    /**
     * Set in onRecordStart only after the credentials check passes; while it is null, the volume
     * updates and resets do nothing.
     */
    private var volumeView: ImageView? = null

    // ======================
    // 状态相关
    // ======================
    private var pendingCallback: ((JsCallBackBean) -> Unit)? = null
    /**
     * Assigned first thing in onRecordStart. It has already received a success once
     * startEvaluation reaches the SDK, and onError falls back to it when no stop callback is
     * waiting.
     */
    private lateinit var jsCallStart: (JsCallBackBean) -> Unit

    /**
     * Set by cancel() or onStop(true) and cleared only by onRecordStart. uploadAudio reads it from
     * the SDK's finish callback to decide whether to discard the audio.
     */
    @Volatile
    private var isBreak = false

    /**
     * Makes onStop act at most once per session; only onRecordStart clears it.
     */
    @Volatile
    private var stopped = false

    // 文件命名
    private var audioFileName = ""

    // PCM 内存缓冲区
    private val pcmBuffer = ByteArrayOutputStream()
    /**
     * Guards pcmBuffer, because SDK audio callbacks write to it while startEvaluation resets it
     * and uploadAudio copies and resets it.
     */
    private val bufferLock = Any()

    private val TAG = "OralEvaluationHelper"

    // ======================
    // 超时机制
    // ======================
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the posted runnable so that cancelTimeout can remove exactly that one from the
     * main-looper handler.
     */
    private var timeoutTask: Runnable? = null

    /**
     * How long after onStop the helper waits for onFinish before forcing a release.
     */
    private val timeoutMillis = 10_000L

    /** 最近一次服务端返回的结果，用于解析评测结果与服务端错误码 */
    @Volatile
    private var lastResult: String = ""

    init {
        // Enabled once per helper instance, not once per session.
        SoeDiagnostics.enableSdkLogging(activity)
    }

    // =======================================================================
    // 核心功能方法
    // =======================================================================

    // -----------------------------------------------------------------
    // 1. onRecordStart —— 开始录音
    // -----------------------------------------------------------------
    /**
     * 开始录音
     * @param text     评测参考文本（段落模式使用）
     * @param filename 上传文件名前缀
     * @param type     评测模式："paragraph" 段落 / 其他 自由说
     * @param score_coeff 评分系数
     * @param view     音量展示 ImageView
     */
    fun onRecordStart(text: String?, filename: String, type: String?, score_coeff: Double, view: ImageView?, jsCallStart: (JsCallBackBean) -> Unit) {
        RecordLogReportManager.log("start", "success-H5调用录音开始")

        // All per-session state is reset before the asynchronous key request, so a stop callback
        // or timer left over from a previous session is never answered or fired for this one.
        this.jsCallStart = jsCallStart
        pendingCallback = null

        stopped = false
        isBreak = false
        cancelTimeout()

        // Cleared here so the diagnostics log holds only this session's events.
        SoeDiagnostics.clearLogs()
        SoeDiagnostics.logEvent(
            "H5 recordPrepare 收到调用 refTextLen=${text?.length ?: -1} " +
                    "mode=$type （-1 表示 H5 未带 text 字段）"
        )

        // Failures of the key request itself go only to the start callback; no controller has been
        // created at that point.
        activity.viewModel.launchRequest(true, { e: AppException ->
            RecordLogReportManager.log("sdkinit", "fail-初始化SDK KEY;code:${e.errCode},desc:${e.errorMsg}", true)
            jsCallStart(JsCallBackBean(false, e.errorMsg))
        }) {
            val result = DataRepository().audioKey()
            val key = result.data as AudioKey

            if (key.isExpired()) {
                // ExpiredTime is in seconds and currentTimeMillis is in milliseconds, so this
                // gives whole minutes past expiry. For example, ExpiredTime=1000 and now=1_300_000
                // ms give 300 s, which is 5 minutes; 90 s would truncate to 1.
                val msg = "凭证已过期${(System.currentTimeMillis() - key.ExpiredTime * 1000) / 1000 / 60}分钟"
                RecordLogReportManager.log("sdkinit", "fail-$msg", true)
                Logger.log(TAG, msg + "，ExpiredTime=${key.ExpiredTime}")
                jsCallStart(JsCallBackBean(false, msg))
                // Returns before startEvaluation, so no controller exists for this session and a
                // later onStop answers with a failure straight away.
                return@launchRequest
            }

            RecordLogReportManager.log("sdkinit", "success-初始化SDK KEY 指纹=${key.getCredentialFingerprint()}")
            SoeDiagnostics.logEvent(
                "凭证 appId=${key.userId} 指纹=${key.getCredentialFingerprint()} " +
                        "ExpiredTime=${key.ExpiredTime} 已过期=${key.isExpired()}"
            )

            // 真正的录音逻辑
            volumeView = view
            // Clearing isBreak again means a cancel() made while the key request was running does
            // not carry into this session.
            isBreak = false
            startEvaluation(key, text, filename, type, score_coeff)
        }
    }

    // -----------------------------------------------------------------
    // 2. onStop —— 停止录音
    //    - 调用 stopOralEvaluation() 后需等待 onFinish 才算完成。
    //    - 10 秒内仍未收到 onFinish 则强制释放并返回失败
    // -----------------------------------------------------------------
    fun onStop(isBreak: Boolean = false, jsCallBack: (JsCallBackBean) -> Unit) {

        // A second stop in the same session is dropped silently, and its callback is never
        // invoked.
        if (stopped) {
            SoeDiagnostics.logEvent("重复的 onStop 调用（isBreak=$isBreak），已忽略")
            return
        }

        // There is no controller when the session already finished, failed, timed out or never
        // started. The stop callback is answered at once and no timeout is armed.
        val controller = oralController ?: run {
            SoeDiagnostics.logEvent("onStop 时无活动会话，直接回调失败")
            stopped = true
            resetVolumeViewOnUi()
            jsCallBack(JsCallBackBean(false, "评测会话已结束"))
            return
        }

        stopped = true
        // pendingCallback is stored before stopOralEvaluation so that onFinish or onError can find
        // it. The parameter shadows the field, hence the qualified name; OR-ing keeps a cancel
        // flag that is already set.
        pendingCallback = jsCallBack
        this@OralEvaluationHelper.isBreak = this@OralEvaluationHelper.isBreak || isBreak

        // This only sends the end of the stream; the final result and the upload are driven from
        // onFinish.
        controller.stopOralEvaluation()
        // If onFinish does not arrive within timeoutMillis, onTimeout answers pendingCallback with
        // a failure and releases the controller.
        scheduleTimeout()

        resetVolumeViewOnUi()
        SoeDiagnostics.logEvent("onStop 已发送结束包，等待 onFinish")
        RecordLogReportManager.log("endwithwebrecord", "success-通知录音结束")
    }

    // -----------------------------------------------------------------
    // 3. cancel —— 原生直接取消，并通知 H5 录音取消
    // -----------------------------------------------------------------
    fun cancel() {
        isBreak = true
        runCatching { oralController?.cancelOralEvaluation() }
        releaseController()
        // Tells the page the recording was cancelled and hides the volume icon.
        notifyRecordCancel()
    }

    // =======================================================================
    // 内部：开始评测
    // =======================================================================
    private fun startEvaluation(
        key: AudioKey,
        text: String?,
        filename: String,
        type: String?,
        scoreCoeff: Double
    ) {
        // The permission is checked before anything is created, and its failure goes to the start
        // callback.
        if (!EasyPermissions.hasPermissions(activity, Manifest.permission.RECORD_AUDIO)) {
            ToastUtils.show("不能录音，无麦克风权限")
            jsCallStart(JsCallBackBean(false, "无麦克风权限"))
            RecordLogReportManager.log("startrecord", "fail-开始录音；无麦克风权限", true)
            return
        }

        // 清空录音数据
        synchronized(bufferLock) { pcmBuffer.reset() }
        // Cleared so that neither onError's fallback parse nor uploadAudio can pick up a previous
        // session's result.
        lastResult = ""

        // 构建 API 参数
        val apiParams = TreeMap<String, Any>().apply {
            put("server_engine_type", "16k_en")
            // Any type other than "paragraph", including null, counts as free speech; for example,
            // type=null yields eval_mode 3.
            val isFreeSpeech = type != "paragraph"
            // 自由说 eval_mode=3，段落 eval_mode=2
            put("eval_mode", if (isFreeSpeech) 3 else 2)
            put("text_mode", 0)
            // 总分系数
            put("score_coeff", scoreCoeff.toString())
            // 开启逐句信息
            put("sentence_info_enabled", 1)
            // voice_format=0：PCM
            put("voice_format", 0)
            if (isFreeSpeech) {
                // ➜ 自由说：ref_text 传空字符串
                put("ref_text", "")
                SoeDiagnostics.logEvent("自由说模式 ref_text 传空字符串（H5 传入 text 长度=${text?.length ?: 0}）")
            } else {
                // ➜ 段落模式：ref_text 为实际参考文本；缺失即视为配置错误
                if (text.isNullOrBlank()) {
                    // With blank paragraph text, the ref_text key is left out of the map entirely
                    // rather than sent empty.
                    SoeDiagnostics.logError("段落模式 ref_text 为空，服务端将返回 4102")
                } else {
                    put("ref_text", text)
                }
            }
        }

        // 创建配置
        val taiConfig = TAIConfig.Builder()
            .appID(key.userId.toIntOrNull() ?: 0)
            .secretID(key.Credentials.TmpSecretId)
            .secretKey(key.Credentials.TmpSecretKey)
            .token(key.Credentials.Token)
            .apiParams(apiParams)
            .enableVAD(true)
            .vadInterval(5000L)
            .vadDBThreshold(20)
            .stopOnVadDetected(false)
            .dataSource(TAIDataSource(true))
            .connectTimeout(10 * 1000) // 10s
            .build()

        // 设置目标文件名
        audioFileName = filename + "-" + System.currentTimeMillis() + ".wav"

        // 创建控制器
        releaseController()
        // The previous controller was released just above, so at most one controller is held at a
        // time. The appID falls back to 0 when userId is not numeric.
        oralController = TAIOralController(taiConfig)

        // 显示音量视图
        volumeView?.visibility = View.VISIBLE

        // 立即回调 JS：录音已准备好
        jsCallStart(JsCallBackBean(true, "success"))

        // 启动评测
        val refTextUploaded = apiParams["ref_text"]
        // Three cases are distinguished: null means the key was omitted (paragraph mode with blank
        // text), "" means free speech, and anything else is the reference text, reported by its
        // length.
        val refInfo = when (refTextUploaded) {
            null -> "refText=未上送"
            "" -> "refText=上送(空字符串)"
            else -> "refText=上送(${(refTextUploaded as String).length}字符)"
        }
        SoeDiagnostics.logEvent(
            "启动评测 appId=${key.userId} engine=16k_en " +
                    "evalMode=${apiParams["eval_mode"]} scoreCoeff=${apiParams["score_coeff"]} " +
                    "voiceFormat=pcm " +
                    refInfo
        )
        // If starting throws, the start callback is invoked a second time, now with failure, after
        // the success it already received, and the controller is released.
        runCatching {
            oralController?.startOralEvaluation(createTAIListener(), createStateListener())
        }.fold(
            onSuccess = {
                RecordLogReportManager.log("startrecord", "success-开始录音")
            },
            onFailure = { e ->
                SoeDiagnostics.logError(
                    "startOralEvaluation 抛异常: ${e::class.java.simpleName} ${e.message}"
                )
                SoeDiagnostics.prepare(activity)
                notifyRecordCancel()
                jsCallStart(JsCallBackBean(false, e.message ?: "启动评测失败"))
                RecordLogReportManager.log("startrecord", "fail-启动评测异常:${e.message}", true)
                releaseController()
            }
        )
    }

    // =======================================================================
    // SDK 状态监听（收录 PCM 数据）
    // =======================================================================
    private fun createStateListener(): OralEvaluationStateListener =
        object : OralEvaluationStateListener {
            override fun onStartRecord(request: OralEvaluationRequest?) {}
            override fun onStopRecord(request: OralEvaluationRequest?) {}

            // Null or empty deliveries are skipped; each chunk is converted to PCM bytes and
            // appended in arrival order.
            override fun onAudioData(buffer: ShortArray?, length: Int) {
                if (buffer == null || length <= 0) return
                val audioData = WavEncoder.toPcmBytes(buffer, length)
                synchronized(bufferLock) {
                    pcmBuffer.write(audioData)
                }
            }
        }

    // =======================================================================
    // SDK 结果回调
    // =======================================================================
    private fun createTAIListener(): TAIListener =
        object : TAIListener {
            override fun onVad() {}

            // The dB value is truncated to Int and applied on the UI thread, since SDK callbacks
            // may arrive elsewhere.
            override fun onVolumeDb(volume: Float) {
                activity.runOnUiThread { updateVolumeIcon(volume.toInt()) }
            }

            // Only the most recent non-empty message is kept; onError's fallback parse and
            // uploadAudio read it.
            override fun onMessage(result: String?) {
                if (!result.isNullOrEmpty()) {
                    lastResult = result
                    SoeDiagnostics.logMessage("[onMessage] $result")
                }
            }

            override fun onError(
                request: OralEvaluationRequest?,
                clientException: ClientException?,
                severExcecption: ServerException?,
                response: String?
            ) {
                // code=-107 是取消触发的收尾回调，并非真正错误，按正常取消流程处理。
                if (clientException?.code == ClientExceptionType.ORAL_EVALUATION_CANCEL.code) {
                    // The cancel case only releases the controller: no JS callback and no
                    // recordCancel notification.
                    SoeDiagnostics.logEvent("收到 -107（评测已取消），按正常流程处理")
                    releaseController()
                    return
                }

                val message = buildString {
                    clientException?.let { append("ClientException(code=${it.code}): ${it.message} | ") }
                    severExcecption?.let { append("ServerException: $it") }
                    response?.let { append(" response=$it") }
                }
                // When all three parts are null, the message falls back to the generic failure
                // text.
                val combined = message.ifEmpty { "评测失败" }

                // The error response takes priority, and the last streamed message is used only
                // when the response yields nothing.
                val serverError = SoeDiagnostics.parseErrorResponse(response)
                    ?: SoeDiagnostics.parseErrorResponse(lastResult)

                val diag = buildString {
                    append(combined)
                    if (serverError != null) {
                        val (code, msg) = serverError
                        append("\n服务端 code=$code message=$msg")
                        append(" → ${SoeDiagnostics.getErrorMessage(code)}")
                    }
                    clientException?.let {
                        append("\n客户端错误码 ${it.code} → ${SoeDiagnostics.getErrorMessage(it.code)}")
                    }
                }
                SoeDiagnostics.logError(diag)
                Logger.log(TAG, "onError: $diag")

                activity.runOnUiThread { SoeDiagnostics.prepare(activity) }

                notifyRecordCancel()
                RecordLogReportManager.log("processrecord", "fail-录音过程;desc:$diag", true)

                val bean = JsCallBackBean(false, diag)
                // After onStop the error goes to the stop callback and is cleared; before onStop
                // it goes to the start callback, which has already received a success.
                if (pendingCallback != null) {
                    pendingCallback?.invoke(bean)
                    pendingCallback = null
                } else {
                    jsCallStart(bean)
                }

                // Releasing also cancels any pending stop timeout.
                releaseController()
            }

            override fun onFinish(serverResult: String?) {
                // Cancelled first so that onTimeout cannot fire and answer the callback while the
                // upload is in progress.
                cancelTimeout()
                SoeDiagnostics.logEvent("收到 onFinish，开始解析与上传")

                if (!serverResult.isNullOrEmpty()) {
                    lastResult = serverResult
                    SoeDiagnostics.logMessage("[onFinish] $serverResult")
                }

                val serverError = SoeDiagnostics.parseErrorResponse(serverResult)
                if (serverError != null) {
                    val (code, msg) = serverError
                    // A non-zero server code is only logged here, and the upload still proceeds
                    // with whatever parse finds.
                    if (code != 0) {
                        SoeDiagnostics.logError(
                            "服务端返回非 0：code=$code message=$msg → ${SoeDiagnostics.getErrorMessage(code)}"
                        )
                    }
                }

                // This catches exceptions thrown while uploadAudio runs; failures of the upload
                // request itself are handled by launchRequest's error lambda inside uploadAudio.
                runCatching {
                    // 上传 PCM -> WAV -> 返回 H5
                    uploadAudio()
                }.onFailure { e ->
                    val stackDump = e.stackTrace.take(6).joinToString("\n")
                    SoeDiagnostics.logError(
                        "uploadAudio 抛异常: ${e::class.java.simpleName}: ${e.message}\n$stackDump"
                    )
                    activity.runOnUiThread { SoeDiagnostics.prepare(activity) }
                    Logger.log(TAG, "uploadAudio 异常")
                    releaseController()
                    pendingCallback?.invoke(JsCallBackBean(false, e.message ?: "上传失败"))
                }
            }
        }

    // =======================================================================
    // 释放控制器
    // =======================================================================
    private fun releaseController() {
        // The timeout is cancelled unconditionally. Nulling the field before cancelling makes the
        // method idempotent: any nested call it triggers finds null and returns.
        cancelTimeout()
        val c = oralController ?: return
        oralController = null
        // If cancelOralEvaluation throws, release is skipped; either exception is caught and
        // logged rather than propagated.
        val r = runCatching {
            c.cancelOralEvaluation()
            c.release()
        }
        if (r.isFailure)
            SoeDiagnostics.logEvent("释放评测控制器异常: ${r.exceptionOrNull()?.message}")
        // Logged even when release failed, because the field is already cleared by then.
        SoeDiagnostics.logEvent("已释放评测控制器")
    }

    // =======================================================================
    // 上传 WAV，并回调 H5
    // =======================================================================
    private fun uploadAudio() {
        // Set by cancel() or onStop(true). The recorded audio is discarded and nothing is
        // uploaded; a waiting stop callback hears that the evaluation was cancelled.
        if (isBreak) {
            pendingCallback?.invoke(JsCallBackBean(false, "评测已取消"))
            releaseController()
            return
        }

        // When parsing yields null (for example when lastResult is ""), a default SoeResultRet is
        // used, so the reply can still carry the URL.
        val parserRet = SoeResultParser.parse(lastResult) ?: SoeResultRet()

        // A copy is taken under the lock, so later audio callbacks cannot change what gets
        // encoded.
        val pcm = synchronized(bufferLock) { pcmBuffer.toByteArray() }

        // An empty buffer means no audio callback delivered any samples during the session.
        if (pcm.isEmpty()) {
            RecordLogReportManager.log("uploadaudio", "fail-录音数据为空", true)
            pendingCallback?.invoke(JsCallBackBean(false, "录音数据为空"))
            releaseController()
            return
        }

        activity.viewModel
            .launchRequest(false, { e ->
                RecordLogReportManager
                    .log("uploadaudio", "fail-编码上传至服务器;code:${e.errCode},desc:${e.errorMsg}", true)
                // An upload failure goes to the stop callback and still releases the controller.
                pendingCallback?.invoke(JsCallBackBean(false, e.errorMsg))
                releaseController()
            }) {

                RecordLogReportManager.log("uploadaudio", "success-编码成功上传至服务器")

                // PCM -> WAV
                val wav = WavEncoder.encodeWav(pcm)

                // audioFileName was fixed in startEvaluation as the prefix, a hyphen, the
                // millisecond start time and ".wav".
                val result = DataRepository().uploadAudio(wav, audioFileName)
                val json = result.data!![0]

                // A missing or non-string url field yields an empty URL rather than an exception.
                val url = runCatching { json["url"]?.asString }.getOrNull()
                parserRet.audioUrl = url ?: ""

                Logger.log(TAG, "URL：${parserRet.audioUrl}")

                // 清空缓存省内存
                synchronized(bufferLock) { pcmBuffer.reset() }

                RecordLogReportManager
                    .log("resultwithweb", "success-获取URL拼接结果返回H5", true)

                // The success payload is the parser result serialized to JSON, with audioUrl
                // filled in.
                pendingCallback?.invoke(JsCallBackBean(true, JsonUtils.toJson(parserRet)))
                releaseController()
            }
    }

    // =======================================================================
    // 工具方法
    // =======================================================================

    /** 统一通知 H5：录音取消 */
    private fun notifyRecordCancel() {
        // Invoked on every failure or cancel path so that the page can leave its recording state.
        webView.callJs("recordCancel", null)
        resetVolumeViewOnUi()
    }

    /** 主线程重置图标 */
    private fun resetVolumeViewOnUi() {
        // Posted to the UI thread because callers include SDK callbacks.
        activity.runOnUiThread { resetVolumeView() }
    }

    /** 重置音量图标 */
    private fun resetVolumeView() {
        volumeView?.setImageResource(R.mipmap.icon_volume_0)
        volumeView?.visibility = View.GONE
    }

    /** 开启 10 秒强制释放计时 */
    private fun scheduleTimeout() {
        // Any earlier timer is removed first, so at most one timeout is pending.
        cancelTimeout()
        val task = Runnable { onTimeout() }
        timeoutTask = task
        handler.postDelayed(task, timeoutMillis)
    }

    private fun onTimeout() {
        // onStop 后 10 秒没有收到 onFinish，直接释放，返回失败
        if (oralController != null) {
            SoeDiagnostics.logEvent("stop 后 ${timeoutMillis}ms 未收到 onFinish，强制释放")
            pendingCallback?.invoke(JsCallBackBean(false, "评测超时，请重试"))
            // Cleared so that the same callback cannot be answered again by a late onFinish.
            pendingCallback = null
            releaseController()
        }
    }

    /** 取消超时计时 */
    private fun cancelTimeout() {
        timeoutTask?.let { handler.removeCallbacks(it) }
        timeoutTask = null
    }

    /** 音量图标切换 */
    private fun updateVolumeIcon(volume: Int) {
        // Volume buckets map to icons; for example, 25 falls in 19..40 and shows icon_volume_3.
        // Negative values and values above 120 leave the icon unchanged.
        val iv = volumeView ?: return

        when {
            volume == 0 -> iv.setImageResource(R.mipmap.icon_volume_0)
            volume in 1..6 -> iv.setImageResource(R.mipmap.icon_volume_1)
            volume in 7..18 -> iv.setImageResource(R.mipmap.icon_volume_2)
            volume in 19..40 -> iv.setImageResource(R.mipmap.icon_volume_3)
            volume in 41..75 -> iv.setImageResource(R.mipmap.icon_volume_4)
            volume in 76..100 -> iv.setImageResource(R.mipmap.icon_volume_5)
            volume in 101..120 -> iv.setImageResource(R.mipmap.icon_volume_6)
        }
    }

}
