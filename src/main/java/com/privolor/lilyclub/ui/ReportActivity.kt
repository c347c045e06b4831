/*
 * Shows a quiz result passed in the "score" extra as a star image and a right-over-total count,
 * with a button that opens HomeActivity through AppActivityStack. The star image and text are set
 * in initView, and the button click is wired in initData.
 */
package com.privolor.lilyclub.ui

import com.privolor.lilyclub.R
import com.privolor.lilyclub.base.BaseActivity2
import com.privolor.lilyclub.bean.ScoreData
import com.privolor.lilyclub.databinding.ActivityReportBinding
import com.privolor.lilyclub.mvvm.ReportActivityViewModel
import utils.AppActivityStack

class ReportActivity : BaseActivity2<ReportActivityViewModel, ActivityReportBinding>() {

    private var score:ScoreData? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_report
    }
    override fun initView() {
        // A missing extra leaves score null; the cast allows it, so later reads go through safe
        // calls.
        score = intent.getExtras()?.get("score") as ScoreData?

        if (score?.star == 1){
            mViewBind.ivStar.setImageResource(R.mipmap.bg_avatar_star_1)
        }else if (score?.star == 2){
            mViewBind.ivStar.setImageResource(R.mipmap.bg_avatar_star_2)
        }else if (score?.star == 3){
            mViewBind.ivStar.setImageResource(R.mipmap.bg_avatar_star_3)
        }else if (score?.star == 4){
            mViewBind.ivStar.setImageResource(R.mipmap.bg_avatar_star_4)
        }else if (score?.star == 5){
            mViewBind.ivStar.setImageResource(R.mipmap.bg_avatar_star_5)
        }
        // Builds text such as "7/10" from rightNum 7 and questionNum 10.
        mViewBind.tvScore.setText( score?.rightNum.toString() + "/" + score?.questionNum.toString())

    }
    override fun initData() {

        mViewBind.btnBackHome.setOnClickListener {
            AppActivityStack.getInstance().openActivity(HomeActivity::class.java)
        }

    }

}
