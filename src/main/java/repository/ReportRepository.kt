package repository

import com.core.lib_base.network.BaseRepository

/**
 * The report screen's repository; the screen shows the score it is handed, so it asks for nothing.
 */
class ReportRepository : BaseRepository()
