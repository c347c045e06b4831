/*
 * Runs a two-choice listening quiz over the pages passed in the launching intent, starting after
 * the last answered page. For each page it shows the question image or the two option images, then
 * plays the question audio. When that audio completes, the answer panel slides in. Tapping A or B
 * submits through the view model, shows a right or wrong icon and plays the matching answer audio.
 * When the answer audio completes, the quiz moves to the next page, or after the last page it
 * fetches the story result and opens ReportActivity. Progress is shared through index, total,
 * currentId and selectedOption, and through the two MediaPlayer fields.
 */
package com.privolor.lilyclub.ui

import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import com.privolor.lilyclub.R
import com.privolor.lilyclub.base.BaseActivity2
import com.privolor.lilyclub.bean.PagerData
import com.privolor.lilyclub.bean.StudyReportData
import com.privolor.lilyclub.databinding.ActivityAnswerBinding
import com.privolor.lilyclub.mvvm.AnswerActivityViewModel
import com.privolor.lilyclub.widget.ScaleImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.jessyan.autosize.internal.CustomAdapt
import utils.Logger
import utils.ToastUtils
import image.ImageLoader

class AnswerActivity : BaseActivity2<AnswerActivityViewModel, ActivityAnswerBinding>(),
    View.OnClickListener, CustomAdapt {
    /**
     * Quiz pages from the "pager" extra; index selects the current page.
     */
    private var pages: List<PagerData>? = null
    private var questionPlayer: MediaPlayer? = null
    private var answerPlayer: MediaPlayer? = null
    /**
     * Zero-based current page, advanced only when the answer audio completes. The options, the
     * result audio and the progress label all read it.
     */
    private var index: Int = 0
    private var total: Int = 0
    private var storyId: String = ""
    /**
     * Id of the page on screen, set in setPaperImg and sent with each answer.
     */
    private var currentId: String = ""
    /**
     * Holds "A" or "B" and is set in onClick before submitAnswer. It decides which option's right
     * flag is checked and which result icon is shown.
     */
    private var selectedOption: String = ""

    override fun getLayoutId(): Int = R.layout.activity_answer

    /**
     * With isBaseOnWidth true, AutoSize scales the layout so that the screen width counts as
     * 812dp.
     */
    override fun getSizeInDp(): Float = 812f

    override fun isBaseOnWidth() = true

    override fun observeViewModel() {
        // The base closes the loading dialog on the error, so the reopened panel can be used.
        super.observeViewModel()
        // showAnswerPanel(true) also re-enables both buttons, so a failed submit can be retried
        // with either option.
        viewModel.answerError.observe(this) {
            showAnswerPanel(true)
        }
    }

    override fun initView() {
        // Kotlin's nullable toString turns a missing extra into the text "null", not an empty
        // string.
        storyId = intent.getStringExtra("storyId").toString()
        pages = intent.extras?.get("pager") as MutableList<PagerData>?
        val result = intent.extras?.get("result") as StudyReportData?
        mViewBind.tvName.text = intent.getStringExtra("name")

        // Throws if the "pager" extra is absent.
        total = pages!!.size
        index = findResumeIndex(result, pages)

        setPaperImg(pages?.get(index))
        playQuestionAudio(pages?.get(index)?.questionAudioCombine)
    }

    /**
     * Returns the page after the last answered one. For page ids p1, p2, p3, a lastId of p2 gives
     * 2. A lastId of p3 restarts at 0, and an unmatched or absent result also gives 0.
     */
    private fun findResumeIndex(result: StudyReportData?, pages: List<PagerData>?): Int {
        if (result?.option?.lastId == pages?.let { it[it.size - 1] }?.id) return 0
        for (i in pages!!.indices) {
            if (result?.option?.lastId == pages[i].id) {
                return i + 1 // 最后一题已在上面处理，i + 1 不会越界
            }
        }
        return 0
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<ScaleImageView>(R.id.btn_answer_A).setOnClickListener(this)
        findViewById<ScaleImageView>(R.id.btn_answer_B).setOnClickListener(this)
        findViewById<ScaleImageView>(R.id.iv_repeat).setOnClickListener(this)
    }

    //播放问题音频
    private fun playQuestionAudio(url: String?) {
        showLoading()
        // Each call builds a new player and overwrites the field. The previous player is released
        // in submitAnswer.
        questionPlayer = MediaPlayer().apply {
            setDataSource(url)
            prepareAsync()
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            setOnBufferingUpdateListener { player, percent -> }
            setOnPreparedListener {
                questionPlayer?.start()
                dismissLoading()
            }
            // The answer options only become usable once the question has finished playing.
            setOnCompletionListener {
                showAnswerPanel(true)
            }
            // Returning false lets MediaPlayer call the completion listener after the error, so
            // the answer panel still opens.
            setOnErrorListener { _, _, _ ->
                dismissLoading()
                ToastUtils.show("无法播放此音频")
                false
            }
        }
    }

    //播放答案音频
    private fun playAnswerAudio(url: String?) {
        showLoading()
        answerPlayer = MediaPlayer().apply {
            setDataSource(url)
            prepareAsync()
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            setOnPreparedListener {
                answerPlayer?.start()
                dismissLoading()
            }
            // Example with total 3: index 2 becomes 3, which is not below 3, so the quiz ends and
            // the report is loaded.
            setOnCompletionListener {
                answerPlayer?.release()
                answerPlayer = null
                index++
                if (index < total) {
                    setPaperImg(pages?.get(index))
                    playQuestionAudio(pages?.get(index)?.questionAudioCombine)
                } else {
                    ToastUtils.show("已回答完所有题")
                    showAnswerPanel(false)
                    loadStoryResult()
                }
            }
            // As with the question audio, a failed clip still completes and moves the quiz on.
            setOnErrorListener { _, _, _ ->
                dismissLoading()
                ToastUtils.show("无法播放此音频")
                false
            }
        }
    }

    private fun loadStoryResult() {
        showLoading()
        // The report only opens once the view model delivers the story detail. The score may be
        // null if the result is missing.
        viewModel.getStoryDetail(storyId).observe(this) {
            val intent = Intent(this, ReportActivity::class.java)
            intent.putExtra("score", it?.result?.score)
            startActivity(intent)
        }
    }

    private fun setPaperImg(paper: PagerData?) {
        // Runs on the main thread because it touches views.
        GlobalScope.launch(Dispatchers.Main) {
            currentId = paper?.id.toString()
            // With index 0 and total 5 this builds "1/5". The "1" is drawn at 16dp and "/5" at
            // 12dp.
            val content = (index + 1).toString() + "/" + total
            val label: SpannableString = SpannableString(content)
            val pos = content.indexOf('/')
            label.setSpan(AbsoluteSizeSpan(16, true), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            label.setSpan(AbsoluteSizeSpan(12, true), pos, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            mViewBind.tvProgress.text = label

            // Clears the icon left over from the previous answer.
            mViewBind.ivResultA.visibility = View.GONE
            mViewBind.ivResultB.visibility = View.GONE
            // A question image takes precedence. Otherwise the first and last options supply
            // images A and B. If a page has neither, the views keep their previous state.
            if (!TextUtils.isEmpty(paper?.questionImg)) {
                mViewBind.llOptionImages.visibility = View.GONE
                mViewBind.ivQuestion.visibility = View.VISIBLE
                ImageLoader.load(mViewBind.ivQuestion, paper?.questionImg)
            } else {
                val options = paper?.options
                if (!options.isNullOrEmpty()) {
                    mViewBind.ivQuestion.visibility = View.GONE
                    mViewBind.llOptionImages.visibility = View.VISIBLE
                    ImageLoader.load(mViewBind.ivOptionA, options.first().img)
                    ImageLoader.load(mViewBind.ivOptionB, options.last().img)
                }
            }
            // Keeps the options hidden until the question audio completes.
            showAnswerPanel(false)
        }
    }

    private fun getOptionsOffset(): Float {
        // Moving the options down by the distance from their top to the container's bottom pushes
        // them out of view. Before layout, their own height is used, and that can still be 0.
        val offset = if (mViewBind.fragmentContainer.height > 0 && mViewBind.llOptions.top > 0) {
            mViewBind.fragmentContainer.height - mViewBind.llOptions.top
        } else {
            mViewBind.llOptions.height
        }
        return offset.toFloat()
    }

    /**
     * 根据显示状态控制答案面板
     * true时显示答案面板，false时隐藏答案面板
     */
    private fun showAnswerPanel(show: Boolean) {
        // Enabled state follows visibility, so the buttons can only be tapped while the panel is
        // shown.
        if (show) {
            mViewBind.answerPanel.visibility = View.VISIBLE
            slideOptionsIn()
            mViewBind.btnAnswerA.isEnabled = true
            mViewBind.btnAnswerB.isEnabled = true
        } else {
            mViewBind.answerPanel.visibility = View.GONE
            slideOptionsOut()
            mViewBind.btnAnswerA.isEnabled = false
            mViewBind.btnAnswerB.isEnabled = false
        }
    }

    /**
     * Snaps the options off screen without animating. If nothing is laid out yet (offset 0), it
     * retries after the next layout pass.
     */
    private fun slideOptionsOut() {
        fadeOutResultCard()
        val offset = getOptionsOffset()
        if (offset <= 0f) {
            mViewBind.llOptions.post { slideOptionsOut() }
            return
        }
        val views = listOf(mViewBind.flAnswerA, mViewBind.flAnswerB)
        for (view in views) {
            view.animate().cancel()
            view.translationY = offset
        }
    }

    private fun slideOptionsIn() {
        fadeInResultCard()
        val views = listOf(mViewBind.flAnswerA, mViewBind.flAnswerB)
        // Option A starts at once and B 100ms later. Each takes 500ms with a slight overshoot.
        for ((index, view) in views.withIndex()) {
            view.animate().cancel()
            view.animate()
                .translationY(0f)
                .setDuration(500)
                .setStartDelay((index * 100).toLong())
                .setInterpolator(OvershootInterpolator(1.2f))
                .start()
        }
    }

    private fun fadeInResultCard() {
        mViewBind.resultCard.animate().cancel()
        // Resetting alpha to 0 makes the card fade from transparent even if a fade-out was
        // interrupted.
        mViewBind.resultCard.alpha = 0f
        mViewBind.resultCard.visibility = View.VISIBLE
        mViewBind.resultCard.animate().alpha(1f).setDuration(200).start()
    }

    private fun fadeOutResultCard() {
        mViewBind.resultCard.animate().cancel()
        mViewBind.resultCard.animate().alpha(0f).setDuration(200).withEndAction {
            mViewBind.resultCard.visibility = View.GONE
        }.start()
    }

    private fun submitAnswer() {
        showLoading()
        viewModel.answer(storyId, "EXAM", currentId, selectedOption, "","", false).observe(this) {
            dismissLoading()
            Logger.log(getClassName(), it.toString())
            mViewBind.answerPanel.visibility = View.GONE
            // Once the question player is released and nulled, the repeat button does nothing for
            // this page.
            questionPlayer?.release()
            questionPlayer = null
            mViewBind.btnAnswerA.isEnabled = false
            mViewBind.btnAnswerB.isEnabled = false

            // Correctness comes from the local page data, not from the response, which is only
            // logged. A maps to the first option and B to the last. For example, B with a last
            // option whose right is false plays errorAudio.
            val isCorrect = if (selectedOption == "A") {
                pages?.get(index)?.options?.first()?.right == true
            } else {
                pages?.get(index)?.options?.last()?.right == true
            }
            if (isCorrect) {
                playAnswerAudio(pages?.get(index)?.rightAudio)
            } else {
                playAnswerAudio(pages?.get(index)?.errorAudio)
            }
            showResultIcon(isCorrect)
        }
    }

    private fun showResultIcon(isCorrect: Boolean) {
        // 回答正确 / 错误的图标资源
        val iconRes = if (isCorrect) R.mipmap.icon_answer_right else R.mipmap.icon_answer_wrong
        // The icon appears over the option that was chosen.
        if (selectedOption == "A") {
            mViewBind.ivResultA.setImageResource(iconRes)
            mViewBind.ivResultA.visibility = View.VISIBLE
        } else {
            mViewBind.ivResultB.setImageResource(iconRes)
            mViewBind.ivResultB.visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> finish()
            R.id.btn_answer_A -> {
                selectedOption = "A"
                submitAnswer()
            }

            R.id.btn_answer_B -> {
                selectedOption = "B"
                submitAnswer()
            }

            R.id.iv_repeat -> {
                // Calling start on a completed MediaPlayer replays the clip from the beginning.
                // Its completion then reopens the panel hidden below.
                questionPlayer?.start()
                showAnswerPanel(false)
            }
        }
    }

    /**
     * Frees both players so that no audio keeps playing after the screen closes.
     */
    override fun onDestroy() {
        super.onDestroy()
        questionPlayer?.stop()
        questionPlayer?.release()
        questionPlayer = null
        answerPlayer?.stop()
        answerPlayer?.release()
        answerPlayer = null
    }
}
