/*
 * Holds a ReportRepository and a private StudyReportData event on top of BaseViewModel, with no
 * public methods.
 */
package com.privolor.lilyclub.mvvm

import com.privolor.lilyclub.bean.StudyReportData
import com.core.lib_base.base.viewmodel.BaseViewModel
import com.core.lib_base.utils.SingleLiveEvent
import repository.ReportRepository

class ReportActivityViewModel : BaseViewModel() {
    private val repository = ReportRepository()

    //返回学习报告
    private val studyReportData = SingleLiveEvent<StudyReportData>()

}
