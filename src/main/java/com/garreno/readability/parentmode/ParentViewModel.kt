/*
 * Backs the parent-mode report screens. It fetches custom and day reports through
 * RefReportsRepository and posts each raw result or error to LiveData. It also maps report models
 * that callers hand back in into display models for views to observe. For a custom report,
 * convertToViewModel reads the summary, then getDaysFromGraphData splits the comma-separated graph
 * series into one ItemReportModel per day. For a day report, convertToBooksViewModel and
 * convertToDayViewModel map BookModel entries through convertToBookModel. The date helpers build
 * "MM/dd/yyyy" start and end strings from the device clock.
 */
package com.garreno.readability.parentmode

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.core.data.model.BookModel
import com.garreno.readability.core.data.model.daystatus.DayStatusModel
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.home.bookreport.BookReportModel
import com.garreno.readability.home.dayreport.DayReportModel
import com.garreno.readability.infra.refactoredrepo.RefReportsRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.parentmode.model.CustomReportModel
import com.garreno.readability.parentmode.model.GraphDataModel
import com.garreno.readability.parentmode.model.ItemReportModel
import com.garreno.readability.parentmode.model.WeekReportsModel
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class ParentViewModel : BaseViewModel() {
    private val _weekReportData = MutableLiveData<HashMap<String, Any>>()
    /**
     * Filled either from the report's dashboard list when there is no summary, or from the parsed
     * graph series when there is one.
     */
    private val _daysReportData = MutableLiveData<List<ItemReportModel>>()
    val daysData: LiveData<List<ItemReportModel>>  = _daysReportData

    private val _weekReport = MutableLiveData<WeekReportsModel>()
    val weekReportData: LiveData<WeekReportsModel> = _weekReport

    /**
     * Typed Any, so whatever data the custom-report call returns is posted unchecked and observers
     * must check its type.
     */
    val reportData: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }
    /**
     * Shared by all three fetch methods for non-auth failures.
     */
    val errorMessage: MutableLiveData<ResponseError> by lazy { MutableLiveData<ResponseError>() }

    private val _extraInfoForDay = MutableLiveData<DayReportModel>()
    val extraInfoForDay: LiveData<DayReportModel>  = _extraInfoForDay

    val dayStatusResult: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }
    private val _inProgressBooks = MutableLiveData<List<BookReportModel>>()
    val inProgressBooks: LiveData<List<BookReportModel>> = _inProgressBooks

    private val _availableBooks = MutableLiveData<List<BookReportModel>>()
    val availableBooks: LiveData<List<BookReportModel>> = _availableBooks

    val dayExtraInfoResult: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }
    private val _dayBooks = MutableLiveData<List<BookReportModel>>()
    val dayBooks: LiveData<List<BookReportModel>> = _dayBooks

    fun getReportData(queryMap: HashMap<String, Any>) {
        _weekReportData.value = queryMap
        viewModelScope.launch {
            // Each of the four result kinds goes to exactly one LiveData. postValue delivers from
            // whatever thread the coroutine resumes on. Auth failures go to authErrorResponse,
            // which is inherited from BaseViewModel.
            when (val resultCallback = RefReportsRepository.getCustomReport(queryMap)) {
                is ResultCallback.Success -> reportData.postValue(resultCallback.data)
                is ResultCallback.SuccessBase -> reportData.postValue(resultCallback.data)
                is ResultCallback.Error -> errorMessage.postValue(resultCallback.exception)
                is ResultCallback.AuthError -> authErrorResponse.postValue(resultCallback.error)
            }
        }
    }

    /**Week Report View all data**/
    fun convertToViewModel(it: CustomReportModel) {
        viewModelScope.launch {
            // The let lambda ends in an assignment, which yields Unit rather than null, so the
            // fallback runs only when data or summary is null. Story time reuses the duration unit
            // and title.
            it.data?.summary?.let { model ->
                _weekReport.value = WeekReportsModel(
                    accuracy = model.accuracy.roundToInt(),
                    accuracymeasurementunit = model.accuracyUnit,
                    accuracytitle = model.accuracyTitle,
                    accuracytotal = model.accuracyTotal,
                    comp = model.comp,
                    compmeasurementunit = model.compUnit,
                    comptitle = model.compTitle,
                    comptotal = model.compTotal,
                    duration = model.duration,
                    durationmeasurementunit = model.durationUnit,
                    durationtitle = model.durationTitle,
                    durationtotal = model.durationTotal,
                    storytimemeasurementunit = model.durationUnit,
                    storytimetitle = model.durationTitle,
                    storytime = model.storyTime,
                    wpm = model.wpm,
                    wpmmeasurementunit = model.wpmUnit,
                    wpmtitle = model.wpmTitle,
                    wpmtotal = model.wpmTotal
                )
            } ?: kotlin.run {
                // Zeroed model that still carries the "%" and "min" units for accuracy, duration
                // and story time.
                _weekReport.value = WeekReportsModel(
                    accuracy = 0,
                    accuracymeasurementunit = "%",
                    accuracytitle = "",
                    accuracytotal = 0f,
                    comp = 0,
                    compmeasurementunit = "",
                    comptitle = "",
                    comptotal = 0,
                    duration = 0,
                    durationmeasurementunit = "min",
                    durationtitle = "",
                    durationtotal = 0,
                    storytimemeasurementunit = "min",
                    storytimetitle = "",
                    storytime = 0,
                    wpm = 0,
                    wpmmeasurementunit = "",
                    wpmtitle = "",
                    wpmtotal = 0
                )
                // With no summary, the day list is data.dashboard as given, or an empty list when
                // data itself is null, so observers always receive a value.
                it.data?.let { dashboard ->
                    _daysReportData.value = dashboard.dashboard
                } ?: kotlin.run {
                    _daysReportData.value = arrayListOf()
                }
                // Returning here means graphdata is read only when a summary exists.
                return@launch
            }
            it.data?.let { model ->
                getDaysFromGraphData(model.graphdata)
            }

        }
    }

    /**Convert Graph Data to Days**/
    private fun getDaysFromGraphData(graphDataModel: GraphDataModel) {
        // viewModelScope runs on the main dispatcher, so the plain value assignment at the end
        // happens on the main thread.
        viewModelScope.launch {
            // Each series is one string with one comma-separated value per day, in the same order
            // as xdata. Trimming removes spaces after commas, so "80, 95" gives 80.0 and 95.0.
            val accuracy = graphDataModel.accuracy.split(",")
            val accuracyTotal = graphDataModel.accuracyTotal.split(",")
            val durationMinutes = graphDataModel.duration.split(",")
            val durationPercentage = graphDataModel.durationTotal.split(",")
            val comprehensionPercentage = graphDataModel.comp.split(",")
            val comprehensionTotal = graphDataModel.compTotal.split(",")
            val wpm = graphDataModel.wpm.split(",")
            val wpmTotal = graphDataModel.wpmTotal.split(",")
            val storyTimeDuration = graphDataModel.storyTimeDuration.split(",")
            val xData = graphDataModel.xdata.split(",")
            val dateFormat = SimpleDateFormat(DATE_FORMAT)
            val dayNameFormat = SimpleDateFormat("EEE")
            val list = arrayListOf<ItemReportModel>()
            // The accuracy series sets the day count. Any other series with fewer entries throws
            // IndexOutOfBoundsException. An empty accuracy string splits into one blank entry,
            // whose toFloat throws NumberFormatException.
            for (i in accuracy.indices) {
                // The weekday is found by parsing the date with DATE_FORMAT and reformatting it as
                // "EEE", the short day name in the default locale. An unparseable date throws
                // ParseException from parse.
                list.add(ItemReportModel(
                    accuracy = accuracy[i].trim().toFloat(),
                    accuracytotal = accuracyTotal[i].trim().toFloat(),
                    duration = durationMinutes[i].trim().toInt(),
                    durationtotal = durationPercentage[i].trim().toInt(),
                    comp = comprehensionPercentage[i].trim().toInt(),
                    comptotal = comprehensionTotal[i].trim().toInt(),
                    wpm = wpm[i].trim().toInt(),
                    wpmtotal = wpmTotal[i].trim().toInt(),
                    storytimeduration = storyTimeDuration[i].trim().toInt(),
                    date = xData[i].trim(),
                    dayofweek = dayNameFormat.format(dateFormat.parse(xData[i].trim())!!)
                ))

            }
            // The whole list is published in one assignment, replacing any list set from the
            // dashboard.
            _daysReportData.value = list
        }
    }

    /**Get Week Dates for Calendar**/
    fun getWeekStartAndEndDate(): Pair<String, String> {
        val calendar = Calendar.getInstance()
        val simpleDateFormat = SimpleDateFormat(DATE_FORMAT)
        // The first day of the week is set to Sunday before DAY_OF_WEEK so that the field resolves
        // to the Sunday opening the current week, whatever the locale default. Called on a
        // Wednesday, the start is three days back.
        calendar.firstDayOfWeek = Calendar.SUNDAY
        calendar[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
        val startDate = simpleDateFormat.format(calendar.time)
        // Six days after that Sunday is Saturday, so the pair covers seven days inclusive.
        calendar.add(Calendar.DAY_OF_MONTH, 6)
        val endDate = simpleDateFormat.format(calendar.time)
        return Pair(startDate, endDate)
    }

    /**Get Day Dates for Calendar**/
    fun getDay(today: Boolean): Pair<String, String> {
        val calendar = Calendar.getInstance()
        val simpleDateFormat = SimpleDateFormat(DATE_FORMAT)
        // today=true gives (today, today), while false gives (yesterday, today), so the range
        // always ends today.
        val endDate = simpleDateFormat.format(calendar.time)
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        val yesterDay = simpleDateFormat.format(calendar.time)
        return Pair(if (today) endDate else yesterDay, endDate)
    }

    /**Get Month Dates for Calendar**/
    fun getMonthRangeDates(thisMonth: Boolean): Pair<String, String> {
        val calendar = Calendar.getInstance()
        val simpleDateFormat = SimpleDateFormat(DATE_FORMAT)
        // The month's first day, so the pair spans the whole current or previous month.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH))
        // Because the day is already 1, stepping back a month cannot clamp. From the 31st, the
        // start becomes the first of the previous month.
        if (!thisMonth) calendar.add(Calendar.MONTH, -1)
        val startMonth = simpleDateFormat.format(calendar.time)
        // getActualMaximum is read after any month change, so the end is that month's own last
        // day, e.g. 30 in a 30-day month, or 28 or 29 in February.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        val endMonth = simpleDateFormat.format(calendar.time)
        return Pair<String, String>(startMonth, endMonth)
    }

    /**Get Day Data**/
    fun getDayStatusData(
        queryMap: HashMap<String, Any>
    ) {
        viewModelScope.launch {
            // Same repository call as getDayExtraInfo, but success goes to dayStatusResult, so
            // each caller's observers see only their own results.
            when (val resultCallback = RefReportsRepository.getDayReport(queryMap)) {
                is ResultCallback.Success -> dayStatusResult.postValue(resultCallback.data)
                is ResultCallback.SuccessBase -> dayStatusResult.postValue(resultCallback.data)
                is ResultCallback.Error -> errorMessage.postValue(resultCallback.exception)
                is ResultCallback.AuthError -> authErrorResponse.postValue(resultCallback.error)
            }
        }
    }

    fun convertToBooksViewModel(statusModel: DayStatusModel) {
        viewModelScope.launch {
            // A null booksStatus posts nothing, so both book lists keep their previous values.
            statusModel.booksStatus?.let { status ->
                val readBooks = arrayListOf<BookReportModel>()
                val availableBooks = arrayListOf<BookReportModel>()
                status.availableBooks.forEach { bookModel ->
                    availableBooks.add(
                        convertToBookModel(bookModel)
                    )
                }
                // setValue notifies active observers at once, so availableBooks observers run
                // before inProgressBooks holds the new read list.
                _availableBooks.value = availableBooks
                status.readBooks.forEach { bookModel ->
                    readBooks.add(
                        convertToBookModel(bookModel)
                    )
                }
                _inProgressBooks.value = readBooks
            }
        }
    }

    /**
     * Missing start time, duration, comprehension and accuracy become empty strings. isEpub is a
     * case-sensitive substring test anywhere in the remote URL, so ".EPUB" gives false.
     */
    private fun convertToBookModel(bookModel: BookModel): BookReportModel {
        return BookReportModel(
                imageUrl = bookModel.coverImageUrl,
                bookId = bookModel.bookId,
                bookTitle = bookModel.title,
                startTime = bookModel.startTime ?: "",
                totalDuration = bookModel.duration ?: "",
                comprehension = bookModel.comprehension ?: "",
                bookProgress = bookModel.bookProgress,
                accuracy = bookModel.accuracy ?: "",
                isEpub = bookModel.bookRemoteUrl.contains(".epub"),
                epubProgress = bookModel.ePubBookProgress,
            )
    }


    /**Day Data**/

    fun getDayExtraInfo(queryMap: HashMap<String, Any>) {
        viewModelScope.launch {
            // Same request as getDayStatusData, with success posted to dayExtraInfoResult instead.
            when (val resultCallback = RefReportsRepository.getDayReport(queryMap)) {
                is ResultCallback.Success -> dayExtraInfoResult.postValue(resultCallback.data)
                is ResultCallback.SuccessBase -> dayExtraInfoResult.postValue(resultCallback.data)
                is ResultCallback.Error -> errorMessage.postValue(resultCallback.exception)
                is ResultCallback.AuthError -> authErrorResponse.postValue(resultCallback.error)
            }
        }
    }

    fun convertToDayViewModel(data: DayStatusModel) {
        viewModelScope.launch {
            // Only readBooks are mapped here, and availableBooks is ignored. A null booksStatus
            // leaves dayBooks unchanged.
            data.booksStatus?.let { status ->
                val readBooks = arrayListOf<BookReportModel>()
                status.readBooks.forEach { bookModel ->
                    readBooks.add(
                        convertToBookModel(bookModel)
                    )
                }
                _dayBooks.value = readBooks

            }
        }
    }


    companion object {
        /**
         * One pattern serves both the request date strings and the parsing of graph xdata, so
         * changing it changes both. SimpleDateFormat built without a locale formats with the
         * default locale.
         */
        private const val DATE_FORMAT = "MM/dd/yyyy"
    }
}
