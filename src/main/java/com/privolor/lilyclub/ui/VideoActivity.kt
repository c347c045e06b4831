/*
 * Plays one video from a path in the launching intent, resumes it at a saved offset, and reports
 * how far the user got before leaving. initData reads the intent into the video path and start
 * second; onResume starts playback, and onPrepared sizes the view, seeks to positionSeconds and
 * starts a once-a-second timer that copies the player position into the seek bar. positionSeconds
 * is shared state: pausing, going back and completion write it, and submitPlayRecord sends it with
 * the completed flag and finishes the activity when the view model replies. Back and close leave
 * directly only after the video has completed.
 */
package com.privolor.lilyclub.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RenderEffect
import android.graphics.Shader
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.MediaController
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.annotation.RequiresApi
import com.privolor.lilyclub.R
import com.privolor.lilyclub.base.BaseActivity2
import com.privolor.lilyclub.bean.LangData
import com.privolor.lilyclub.bean.ResultLangData
import com.privolor.lilyclub.databinding.ActivityVideoBinding
import com.privolor.lilyclub.mvvm.AnswerActivityViewModel
import com.privolor.lilyclub.widget.FullVideoView
import session.UserSession
import utils.Logger
import utils.ToastUtils
import java.util.Formatter
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt
import me.jessyan.autosize.internal.CustomAdapt

/**
 * The activity is its own listener for clicks and for the player's prepared, info, error and
 * completion events, and its own AutoSize adapter.
 */
@Suppress("UNUSED_PARAMETER")
class VideoActivity : BaseActivity2<AnswerActivityViewModel, ActivityVideoBinding>(), View.OnClickListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnInfoListener, CustomAdapt {

    private var mediaController: MediaController? = null

    private var langData: LangData? = null
    private var resultData: ResultLangData? = null

    /**
     * Whole seconds into the video, while the seek bar holds milliseconds: writers divide by 1000,
     * so progress 65400 gives 65, and onPrepared multiplies it back to 65000.
     */
    private var positionSeconds = 0
    /**
     * Set only in onCompletion; it decides whether back and close leave at once or first submit
     * the record.
     */
    private var completed = false
    private var storyId = ""

    private var handler: Handler? = null
    /**
     * One Timer serves the activity's whole life; its tasks run off the UI thread, and onDestroy
     * cancels it.
     */
    private val progressTimer = Timer()

    override fun getLayoutId() = R.layout.activity_video

    /**
     * Design size for the AutoSize library, measured along the screen width as isBaseOnWidth
     * states.
     */
    override fun getSizeInDp(): Float {
        return 812f
    }

    override fun isBaseOnWidth(): Boolean {
        return true
    }

    init {
        handler = Handler()
    }

    /**
     * Any error the view model posts closes the screen, so a failed submit still leaves the page.
     */
    override fun observeViewModel() {
        viewModel.errorLiveData().observe(this) {
            finish()
        }
    }

    /**
     * Before completion, back does not leave directly: it stores the current second, and the
     * activity closes only when submitPlayRecord's reply arrives.
     */
    override fun onBackPressed() {
        if (completed) {
            super.onBackPressed()
        } else {
            positionSeconds = binding.seekBar.progress / 1000
            submitPlayRecord()
        }
    }

    override fun onClick(view: View?) {
        when(view?.id) {
            R.id.iv_start_large -> playVideo()
            R.id.iv_start_small -> {
                // The small button toggles playback, while the large one only ever starts it.
                if (binding.vvPlayerViewVideo.isPlaying) pauseVideo() else playVideo()
            }
            R.id.iv_back -> {
                if (completed) {
                    finish()
                } else {
                    positionSeconds = binding.seekBar.progress / 1000
                    submitPlayRecord()
                }
            }
            R.id.vv_player_view_video -> showController()
        }
    }

    /**
     * The offset is reset to 0 and the story marked done before submitting, so the saved record
     * starts from the beginning.
     */
    override fun onCompletion(player: MediaPlayer?) {
        binding.ivStartSmall.setImageResource(R.drawable.ic_play)
        binding.ivStartLarge.visibility = View.VISIBLE
        binding.ivStartLarge.setImageResource(R.drawable.ic_startbtn)
        completed = true
        positionSeconds = 0
        submitPlayRecord()
    }

    override fun onDestroy() {
        binding.vvPlayerViewVideo.stopPlayback()
        mediaController = null
        handler = null
        progressTimer.cancel()
        super.onDestroy()
    }

    /**
     * Returning true reports the error as handled to the player.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        dismissLoading()
        ToastUtils.show("无法播放此视频")
        return true
    }

    /**
     * Buffering start and end drive the loading indicator; any other info code returns false as
     * unhandled.
     */
    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        when (what) {
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                showLoading()
                return true
            }
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                dismissLoading()
                return true
            }
            else -> {
            }
        }
        return false
    }

    override fun onPause() {
        super.onPause()
        // The place is saved only while playing; pauseVideo covers a video that was already
        // paused.
        if (binding.vvPlayerViewVideo.isPlaying) {
            binding.vvPlayerViewVideo.pause()
            positionSeconds = binding.seekBar.progress / 1000
        }
    }

    /**
     * The saved second is applied as milliseconds, e.g. offset 65 seeks to 65000. The seek bar max
     * is set to the duration in milliseconds, so its progress and seekTo share units.
     */
    override fun onPrepared(player: MediaPlayer?) {
        player?.let {
            adjustVideoSize(player.videoWidth.toFloat(), player.videoHeight.toFloat())
        }
        binding.vvPlayerViewVideo.seekTo(positionSeconds * 1000)
        player?.let {
            binding.tvTotalTime.text = formatTime(player.duration)
            binding.seekBar.max = player.duration
        }
        startProgressUpdates()
        dismissLoading()
    }

    override fun onResume() {
        super.onResume()
        // This restarts playback after onPause; the loading indicator stays until onPrepared or a
        // buffering end dismisses it.
        if (!binding.vvPlayerViewVideo.isPlaying) {
            showLoading()
            playVideo()
        }
    }

    override fun initData() {
        binding.vvPlayerViewVideo.setOnCompletionListener(this)
        binding.vvPlayerViewVideo.setOnPreparedListener(this)
        binding.vvPlayerViewVideo.setOnInfoListener(this)
        binding.vvPlayerViewVideo.setOnErrorListener(this)
        binding.vvPlayerViewVideo.setMediaController(mediaController)

        // toString on a missing extra yields the text "null" rather than an empty id.
        storyId = intent.getStringExtra("storyId").toString()

        intent.apply {
            langData = getSerializableExtra("lang") as LangData?
            resultData = extras?.get("result") as ResultLangData?
        }

        binding.tvTitle.text = langData?.name

        binding.vvPlayerViewVideo.setVideoPath(langData?.source)

        // A saved offset from the result replaces the default start of 0.
        resultData?.let {
            if (resultData?.offset != null) {
                positionSeconds = resultData?.offset?.toInt() ?: 0
            }
        }

        // Only these accounts may drag the seek bar; everyone else gets it disabled
        when (UserSession.getMaskedPhone()) {
            "100****0001", "100****0003", "100****0002"-> {
                // Dragging seeks straight to the millisecond progress; the fromUser check keeps
                // the timer's own progress updates from seeking the player.
                binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        if (fromUser) binding.vvPlayerViewVideo.seekTo(progress)
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {

                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {

                    }

                })
            }
            else -> {
                binding.seekBar.isEnabled = false
            }
        }
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_start_small).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_start_large).setOnClickListener(this)
        findViewById<FullVideoView>(R.id.vv_player_view_video).setOnClickListener(this)
    }

    /**
     * Milliseconds are split into hours, minutes and seconds: 3725000 gives 3725 s and "1:02:05",
     * while 125000 gives "02:05" with no hour part.
     */
    private fun formatTime(timeMs: Int): String {
        val formatBuilder = StringBuilder()
        val formatter = Formatter(formatBuilder, Locale.getDefault())
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        return if (hours > 0) formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() else formatter.format("%02d:%02d", minutes, seconds).toString()
    }

    private fun pauseVideo() {
        binding.vvPlayerViewVideo.pause()
        // Kept here too, as onPause only saves the place of a video that is still playing.
        positionSeconds = binding.seekBar.progress / 1000
        binding.ivStartSmall.setImageResource(R.drawable.ic_play)
        binding.ivStartLarge.visibility = View.VISIBLE
        binding.ivStartLarge.setImageResource(R.drawable.ic_startbtn)
    }

    private fun playVideo() {
        binding.vvPlayerViewVideo.start()
        binding.ivStartSmall.setImageResource(R.drawable.ic_suspend)
        binding.ivStartLarge.visibility = View.GONE
    }

    private fun showController() {
        // This guard stops a repeated tap from queuing another hide task while the controls are
        // showing.
        if (binding.controllerLayout.visibility == View.VISIBLE) return
        binding.controllerLayout.visibility = View.VISIBLE
        binding.bottomView.visibility = View.VISIBLE
        captureBlurBackground()
        // Both views hide after 5 seconds; once onDestroy has cleared the handler, nothing more is
        // posted.
        handler?.postDelayed({ binding.controllerLayout.visibility = View.GONE; binding.bottomView.visibility = View.GONE }, 5000)
    }

    /**
     * Only landscape media are resized: the height is screen width times the aspect ratio, e.g.
     * 1920×1080 on a 1080 px wide screen gives 607 px, centred. Portrait media keep the layout's
     * size.
     */
    private fun adjustVideoSize(mediaWidth: Float, mediaHeight: Float) {
        if (mediaWidth > mediaHeight) {
            val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (mediaHeight / mediaWidth * resources.displayMetrics.widthPixels).toInt()
            )
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
            binding.vvPlayerViewVideo.layoutParams = layoutParams
        }
    }

    /**
     * RenderEffect needs API 31, so older devices show the bottom bar without a blurred backdrop.
     */
    private fun captureBlurBackground() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return

        // Posting waits for a layout pass, so the newly visible bottom view has a measured height.
        binding.bottomView.post {
            captureBottomRegion()
        }
    }

    /**
     * The container is snapshotted with the bottom bar hidden, so the blur shows the content
     * behind the bar and not the bar itself.
     */
    private fun captureBottomRegion() {
        val w = binding.fragmentContainer.width
        val h = binding.fragmentContainer.height
        val bottomH = binding.bottomView.height
        if (w <= 0 || h <= 0 || bottomH <= 0) return

        // 先隐藏bottomView
        binding.bottomView.visibility = View.INVISIBLE

        // 绘制整个根视图到临时Bitmap
        val tempBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(tempBitmap)
        binding.fragmentContainer.draw(canvas)

        // 恢复bottomView可见
        binding.bottomView.visibility = View.VISIBLE

        // 裁剪底部区域
        val bottomBitmap = Bitmap.createBitmap(tempBitmap, 0, h - bottomH, w, bottomH)
        tempBitmap.recycle()

        applyBlurBackground(bottomBitmap)
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun applyBlurBackground(bitmap: Bitmap) {
        // Six dp in pixels, e.g. density 3 gives a radius of 18.
        val radius = 6f * resources.displayMetrics.density

        binding.ivBlurBackground.setImageBitmap(bitmap)
        binding.ivBlurBackground.setRenderEffect(
            RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
        )
    }

    private fun startProgressUpdates() {
        // The task runs on the timer's thread and hands the view work to the UI thread.
        progressTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    run {
                        var position = binding.vvPlayerViewVideo.currentPosition
                        // The position is rounded to a whole second except in the last second,
                        // e.g. 4600 becomes 5000; near the end the exact position is kept so the
                        // bar can reach its max.
                        if (position + 1000 < binding.vvPlayerViewVideo.duration) {
                            position = ((position / 1000f).roundToInt() * 1000)
                        }
                        binding.seekBar.progress = position
                        // Secondary progress is the buffered share of the duration, e.g. 40% of
                        // 200000 ms gives 80000.
                        binding.seekBar.secondaryProgress = (binding.vvPlayerViewVideo.bufferPercentage/100f*binding.vvPlayerViewVideo.duration).toInt()
                    }
                }
            }
        }, 0, 1000)
    }

    private fun submitPlayRecord() {
        // finish runs only when the reply arrives, so leaving waits for the request.
        viewModel.answer(storyId, "LEARN", "", "", langData?.lang!!, positionSeconds.toString(), completed).observe(this) {
            Logger.log(this.getClassName(), it.toString())
            finish()
        }
    }
}
