/*
 * Shows one story's detail screen, with its name, three entry images and an optional result
 * report. initData reads the story id and shows a loading indicator. Every onResume asks the view
 * model for that story and observes it, and each delivery goes through updateStory, which caches
 * the story and refreshes the name, the locked states and the report area. Clicks open
 * VideoActivity for the Chinese or English entry or AnswerActivity for the paper. The report click
 * fills and shows the result panel from the cached story.
 */
package com.privolor.lilyclub.ui

import android.content.Intent
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.View
import android.widget.ImageView

import com.privolor.lilyclub.R
import com.privolor.lilyclub.base.BaseActivity2
import com.privolor.lilyclub.bean.PagerData
import com.privolor.lilyclub.bean.StoryData
import com.privolor.lilyclub.databinding.ActivityHomeContentBinding
import com.privolor.lilyclub.mvvm.HomeContentActivityViewModel

import java.util.ArrayList

import me.jessyan.autosize.internal.CustomAdapt

class HomeContentActivity :
    BaseActivity2<HomeContentActivityViewModel, ActivityHomeContentBinding>(),
    View.OnClickListener,
    CustomAdapt {
    /**
     * Read from the launching intent in initData; passed to the view model and forwarded to every
     * screen launched from here.
     */
    private var storyId: String = ""

    /**
     * Latest story delivered by the observer; stays null until the first delivery, so clicks
     * before then send null extras.
     */
    private var story: StoryData? = null

    // Locked entries are shown desaturated and cannot be clicked
    private fun setGrayed(grayedView: ImageView, grayed: Boolean) {
        // Saturation 0 renders the image in grayscale, and a disabled view no longer delivers
        // clicks to onClick.
        if (grayed) {
            val colorMatrix = ColorMatrix()
            colorMatrix.setSaturation(0f)
            grayedView.colorFilter = ColorMatrixColorFilter(colorMatrix)
            grayedView.isEnabled = false
        } else {
            grayedView.clearColorFilter()
            grayedView.isEnabled = true
        }
    }

    /**
     * A null story or a missing lock flag counts as unlocked, so the entry stays clickable.
     */
    private fun updateStory(story: StoryData?) {
        this.story = story
        mViewBind.tvStoryName.text = story?.name
        setGrayed(mViewBind.ivCh, (story?.zh?.lock ?: false) == true)
        setGrayed(mViewBind.ivEn, (story?.en?.lock ?: false) == true)
        // The evaluation entry's lock comes only from the first paper; a null or empty paper list
        // leaves it enabled.
        setGrayed(mViewBind.ivEva, (story?.paper?.let { it.firstOrNull() }?.lock ?: false))
        // The report area appears only when the story has a score, since bindResult needs one to
        // fill anything.
        if (null != story?.result?.score) {
            mViewBind.layoutReport.visibility = View.VISIBLE
        } else {
            mViewBind.layoutReport.visibility = View.GONE
        }
    }

    private fun bindResult() {
        // Without a score, nothing is changed and the panel stays hidden.
        val score = this.story?.result?.score ?: return
        // Star i is full when its index is below score.star; e.g. star 3 fills stars 1–3 and
        // empties 4–5, values of 5 or more fill all five, and 0 or less fill none.
        listOf(
            mViewBind.ivStar1,
            mViewBind.ivStar2,
            mViewBind.ivStar3,
            mViewBind.ivStar4,
            mViewBind.ivStar5
        ).forEachIndexed { index, star ->
            star.setImageResource(
                if (index < score.star) {
                    R.mipmap.icon_star_full
                } else {
                    R.mipmap.icon_star_empty
                }
            )
        }
        mViewBind.tvResultName.text = this.story?.name
        mViewBind.tvRightNum.text = score.rightNum.toString()
        // Wrong count is derived rather than stored, e.g. 10 questions with 7 right shows 3 wrong.
        mViewBind.tvWrongNum.text = (score.questionNum - score.rightNum).toString()
        mViewBind.tvQuestionNum.text = score.questionNum.toString()
        // Shown only after every field is filled; hidden again by resultClose through
        // hideResultPanel.
        mViewBind.layoutResult.visibility = View.VISIBLE
    }
    override fun onResume() {
        super.onResume()
        // Re-requesting on each resume refreshes lock states and the score after returning from
        // VideoActivity or AnswerActivity.
        observeStory()
    }
    override fun initData() {
        this.storyId = this.intent.getStringExtra("storyId").toString()
        this.showLoading()
    }

    override fun initListeners() {
        mViewBind.ivBack.setOnClickListener(this)
        mViewBind.ivCh.setOnClickListener(this)
        mViewBind.ivEn.setOnClickListener(this)
        mViewBind.ivEva.setOnClickListener(this)
        mViewBind.ivReport.setOnClickListener(this)
        // The close button uses its own handler, so onClick has no branch for it.
        mViewBind.resultClose.setOnClickListener(this::hideResultPanel)
    }

    override fun getLayoutId(): Int = R.layout.activity_home_content

    private fun observeStory() {
        this.viewModel.refreshData(this.storyId).observe(this) {
            updateStory(it)
        }
    }

    private fun hideResultPanel(view: View) {
        mViewBind.layoutResult.visibility = View.GONE
    }

    /**
     * Branches on view id; each id must match a view registered with this listener in
     * initListeners.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_back -> {
                finish()
            }
            R.id.iv_ch -> {
                startActivity(Intent(this, VideoActivity::class.java).apply {
                    putExtra("storyId", storyId)
                    // Sends the language entry and its matching result; either may be null if the
                    // story or result lacks it.
                    putExtra("lang", story?.zh)
                    putExtra("result", story?.result?.zh)
                })
            }
            R.id.iv_en -> {
                startActivity(Intent(this, VideoActivity::class.java).apply {
                    putExtra("storyId", storyId)
                    putExtra("lang", story?.en)
                    putExtra("result", story?.result?.en)
                })
            }
            R.id.iv_eva -> {
                startActivity(
                    Intent(this, AnswerActivity::class.java).apply {
                        putExtra("storyId", storyId)
                        // The list is copied into a java.util.ArrayList so it can travel as an
                        // Intent extra; a null paper list becomes an empty one.
                        putExtra("pager", ArrayList<PagerData>(story?.paper.orEmpty()))
                        putExtra("result", story?.result)
                        putExtra("name", story?.name)
                    }
                )
            }
            R.id.iv_report -> {
                bindResult()
            }
        }
    }


    /**
     * AutoSize scales this screen against a design width of 812 dp.
     */
    override fun isBaseOnWidth(): Boolean = true
    override fun getSizeInDp(): Float = 812f
}
