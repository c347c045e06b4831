/*
 * Walks the story flow: the HomeActivity list, the HomeContentActivity overview, the VideoActivity
 * lesson, the AnswerActivity quiz, and the ReportActivity. Each screen is built by hand from the
 * intent that the previous screen started, which tap() returns. record() writes progress straight
 * through AnswerRepository, so parts can be unlocked and quiz state set without replaying the
 * video or quiz screens. Media runs on ShadowMediaPlayer with short clips, and play() moves the
 * main looper's clock. Timed steps such as moving to the next question therefore happen at known
 * points.
 */
package com.privolor.lilyclub.ui

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privolor.lilyclub.R
import com.privolor.lilyclub.bean.LangData
import com.privolor.lilyclub.bean.ScoreData
import com.privolor.lilyclub.mvvm.repository.AnswerRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import support.TestBackend
import support.TestBackend.waitUntil
import java.time.Duration

/** Stories: Home list -> overview -> video lesson -> quiz -> report, driven as a user would. */
@RunWith(RobolectricTestRunner::class)
class StoryJourneyTest {

    @Before
    fun shortMediaClips() {
        // Every clip lasts 500 ms with no preparation delay, so a play(1000) outlasts any clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
    }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get()

    /**
     * The story name filling in marks that the story's details have loaded.
     */
    private fun openStory(id: String) = open(HomeContentActivity::class.java, Intent().putExtra("storyId", id)).also { a ->
        waitUntil { a.findViewById<TextView>(R.id.tv_story_name).text.isNotEmpty() }
    }

    /**
     * Clicks the view and returns the next intent the activity started, or null if the click
     * started nothing; the intent is taken off the queue.
     */
    private fun tap(a: Activity, id: Int): Intent? {
        a.findViewById<View>(id).performClick()
        return shadowOf(a).nextStartedActivity
    }

    /**
     * Advances the main looper's clock by ms, running everything due in that time, including the
     * media player shadow's events.
     */
    private fun play(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * A locked part is both disabled and tinted; the cast fails if the view is not an ImageView.
     */
    private fun grey(v: View) = !v.isEnabled && (v as ImageView).colorFilter != null
    /**
     * The resource id that the image's drawable was made from, used to compare icons.
     */
    private fun icon(a: Activity, id: Int) = shadowOf(a.findViewById<ImageView>(id).drawable).createdFromResId

    /** Records listening and answers as VideoActivity and AnswerActivity send them. */
    private fun record(story: String, vararg langs: String, answers: Map<String, String> = emptyMap()) = runBlocking {
        // One LEARN entry per language; each EXAM entry pairs a paper id with the chosen option.
        langs.forEach { AnswerRepository().answer(story, "LEARN", "", "", it, "0", true) }
        answers.forEach { (paper, option) -> AnswerRepository().answer(story, "EXAM", paper, option, "", "", false) }
    }

    @Test
    fun homeListsStoriesOpensOneAndExitsOnDoubleBack() {
        TestBackend.login()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        // Both stories and the user's name must have loaded before the list is used.
        waitUntil { list.adapter!!.itemCount == 2 && home.findViewById<TextView>(R.id.tv_name).text.toString() == "小明" }
        play(100)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("小熊过河", first.findViewById<TextView>(R.id.nameView).text.toString())
        // Waits for the cover image to be decoded into a bitmap drawable.
        waitUntil { first.findViewById<ImageView>(R.id.image_view).drawable is android.graphics.drawable.BitmapDrawable }
        first.performClick()
        assertEquals("1", shadowOf(home).nextStartedActivity.getStringExtra("storyId"))

        // The first back press only warns; a second press finishes the screen.
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(home.isFinishing)
    }

    @Test
    fun overviewGreysLockedPartsAndShowsResult() {
        TestBackend.login("13800000002")
        var story = openStory("1")
        // For an account with nothing recorded, only Chinese is open, and English and the quiz are
        // greyed.
        assertFalse(grey(story.findViewById(R.id.iv_ch)))
        assertTrue(grey(story.findViewById(R.id.iv_en)) && grey(story.findViewById(R.id.iv_eva)))
        assertEquals(View.GONE, story.findViewById<View>(R.id.layout_report).visibility)
        assertEquals("zh", (tap(story, R.id.iv_ch)!!.getSerializableExtra("lang") as LangData).lang)

        // After listening in both languages and answering papers 101 and 102 with A, every part
        // unlocks.
        record("1", "zh", "en", answers = mapOf("101" to "A", "102" to "A"))
        story = openStory("1")
        assertFalse(grey(story.findViewById(R.id.iv_en)) || grey(story.findViewById(R.id.iv_eva)))
        assertEquals("en", (tap(story, R.id.iv_en)!!.getSerializableExtra("lang") as LangData).lang)
        // The quiz receives both papers in its "pager" list.
        assertEquals(2, (tap(story, R.id.iv_eva)!!.getSerializableExtra("pager") as List<*>).size)
        assertEquals(View.VISIBLE, story.findViewById<View>(R.id.layout_report).visibility)
        tap(story, R.id.iv_report)
        assertEquals(View.VISIBLE, story.findViewById<View>(R.id.layout_result).visibility)
        // Paper 101 answered A is right and 102 answered A is wrong: 1 right, 1 wrong, 2
        // questions.
        assertEquals(listOf("1", "1", "2"), listOf(R.id.tv_right_num, R.id.tv_wrong_num, R.id.tv_question_num)
            .map { story.findViewById<TextView>(it).text.toString() })
        // That 1 right out of 2 is shown as three full stars of five.
        assertEquals(List(3) { R.mipmap.icon_star_full } + List(2) { R.mipmap.icon_star_empty },
            listOf(R.id.iv_star1, R.id.iv_star2, R.id.iv_star3, R.id.iv_star4, R.id.iv_star5).map { icon(story, it) })
        tap(story, R.id.result_close)
        assertEquals(View.GONE, story.findViewById<View>(R.id.layout_result).visibility)
    }

    @Test
    fun videoPlaysPausesResumesAtOffsetAndRecordsCompletion() {
        TestBackend.login("10000000001")
        val first = Robolectric.buildActivity(VideoActivity::class.java, tap(openStory("2"), R.id.iv_ch)).setup()
        var video = first.get()
        // Set after the screen is built, so that the player created below reports a 120 000 ms
        // clip, which shows as 02:00.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(120_000, 0) }
        val player = MediaPlayer().apply { setDataSource("movie.mp4"); prepare() }
        fun prepared(v: VideoActivity) = shadowOf(v.findViewById<android.widget.VideoView>(R.id.vv_player_view_video))
        assertEquals("月亮船", video.findViewById<TextView>(R.id.tv_title).text)
        // The VideoView's prepared listener is called by hand with that player, and playback
        // starts.
        prepared(video).onPreparedListener.onPrepared(player)
        assertEquals("02:00", video.findViewById<TextView>(R.id.tv_total_time).text)
        assertTrue(video.binding.vvPlayerViewVideo.isPlaying)
        // The small button pauses and shows the large one; the large button resumes.
        tap(video, R.id.iv_start_small)
        assertFalse(video.binding.vvPlayerViewVideo.isPlaying)
        assertEquals(View.VISIBLE, video.binding.ivStartLarge.visibility)
        tap(video, R.id.iv_start_large)
        assertTrue(video.binding.vvPlayerViewVideo.isPlaying)

        val seekBar = video.binding.seekBar
        assertTrue(seekBar.isEnabled)
        // Simulates the user dragging to 65 400 ms; this account may seek.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 65_400, true)
        waitUntil { seekBar.progress == 65_400 }
        // Paused by hand, then away and back: the player, prepared again, keeps the place.
        tap(video, R.id.iv_start_small)
        // Stops and restarts the screen, as when leaving the app and coming back, then prepares
        // the player again.
        first.pause().stop().restart().start().resume()
        prepared(video).onPreparedListener.onPrepared(player)
        // The place comes back as 65 000, not 65 400, so the kept position is coarser than the
        // seek value.
        assertEquals(65_000, video.binding.vvPlayerViewVideo.currentPosition)
        video.onBackPressed()
        waitUntil { video.isFinishing }

        // A new VideoActivity for the same story and language also starts at 65 000, so the place
        // outlives the activity.
        video = open(VideoActivity::class.java, tap(openStory("2"), R.id.iv_ch)!!)
        prepared(video).onPreparedListener.onPrepared(player)
        assertEquals(65_000, video.binding.vvPlayerViewVideo.currentPosition)
        // Completion closes the screen and records the lesson, which unlocks English.
        prepared(video).onCompletionListener.onCompletion(player)
        waitUntil { video.isFinishing }
        assertFalse(grey(openStory("2").findViewById(R.id.iv_en)))
    }

    @Test
    fun quizPlaysQuestionsMarksAnswersAndOpensReport() {
        TestBackend.login("10000000001")
        // Both languages are recorded, so the quiz is open; with no answers yet, it starts at
        // question 1.
        record("1", "zh", "en")
        val quiz = open(AnswerActivity::class.java, tap(openStory("1"), R.id.iv_eva)!!)
        // One second lets the first question's audio end and the answer panel show.
        play(1000)
        assertEquals("1/2", quiz.binding.tvProgress.text.toString())
        assertEquals(View.VISIBLE, quiz.binding.answerPanel.visibility)
        tap(quiz, R.id.btn_answer_A)
        waitUntil { quiz.binding.ivResultA.visibility == View.VISIBLE }
        // Option A is right for paper 101.
        assertEquals(R.mipmap.icon_answer_right, icon(quiz, R.id.iv_result_a))

        // Two more seconds move on to the second question, with the answer buttons enabled again.
        play(2000)
        assertEquals("2/2", quiz.binding.tvProgress.text.toString())
        assertTrue(quiz.binding.btnAnswerA.isEnabled)
        tap(quiz, R.id.btn_answer_A)
        waitUntil { quiz.binding.ivResultA.visibility == View.VISIBLE }
        assertEquals(R.mipmap.icon_answer_wrong, icon(quiz, R.id.iv_result_a))
        // After the last answer, one more second ends the quiz with a toast and opens
        // ReportActivity.
        play(1000)
        assertEquals("已回答完所有题", ShadowToast.getTextOfLatestToast())
        waitUntil { shadowOf(quiz).peekNextStartedActivity() != null }
        val report = shadowOf(quiz).nextStartedActivity
        assertEquals(ReportActivity::class.java.name, report.component?.className)
        // 1 right of 2 questions gives star value 3, matching the three full stars in the
        // overview.
        assertEquals(listOf(1, 2, 3), (report.getSerializableExtra("score") as ScoreData).let { listOf(it.rightNum, it.questionNum, it.star) })
    }

    @Test
    fun quizGoesOnWhenItsAudioCannotPlay() {
        // Every clip fails 100 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0).apply { scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) } }
        TestBackend.login("13800000002")
        record("2", "zh", "en")
        val quiz = open(AnswerActivity::class.java, tap(openStory("2"), R.id.iv_eva)!!)
        play(1000)
        // The failure shows a toast, but the answer buttons stay enabled and the quiz goes on.
        assertEquals("无法播放此音频", ShadowToast.getTextOfLatestToast())
        assertTrue(quiz.binding.btnAnswerA.isEnabled)
        tap(quiz, R.id.btn_answer_A)
        waitUntil { quiz.binding.ivResultA.visibility == View.VISIBLE }
        play(1000)
        waitUntil { shadowOf(quiz).peekNextStartedActivity()?.component?.className == ReportActivity::class.java.name }
    }

    @Test
    fun reportShowsStarsAndScoreAndGoesHome() {
        // A score of 3 out of 5, with the star image for 3.
        val report = open(ReportActivity::class.java, Intent().putExtra("score", ScoreData(60, 3, 5, 3, "")))
        assertEquals(R.mipmap.bg_avatar_star_3, icon(report, R.id.iv_star))
        assertEquals("3/5", report.findViewById<TextView>(R.id.tv_score).text.toString())
        val home = tap(report, R.id.btn_back_home)!!
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        // FLAG_ACTIVITY_CLEAR_TOP brings back the existing home screen instead of adding another
        // on top.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun quizResumesAfterLastAnsweredPageAndStartsOverWhenDone() {
        TestBackend.login()
        // With only paper 101 answered, the quiz resumes at the second of two.
        record("1", "zh", "en", answers = mapOf("101" to "B"))
        // play(10) lets the first page settle before the progress text is read.
        fun progress() = open(AnswerActivity::class.java, tap(openStory("1"), R.id.iv_eva)!!).also { play(10) }.binding.tvProgress.text.toString()
        assertEquals("2/2", progress())
        // Once 102 is answered as well, every page is done and the quiz starts over at 1/2.
        record("1", answers = mapOf("102" to "B"))
        assertEquals("1/2", progress())
    }

    @Test
    fun seekBarOnlyWorksForListedAccounts() {
        // The default test account is not on the list, unlike 10000000001, so the seek bar is
        // disabled and has no listener.
        TestBackend.login()
        val video = open(VideoActivity::class.java, tap(openStory("2"), R.id.iv_ch)!!)
        assertFalse(video.binding.seekBar.isEnabled)
        assertNull(shadowOf(video.binding.seekBar).onSeekBarChangeListener)
    }
}
