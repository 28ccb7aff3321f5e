/*
 * Hosts the reader journey screen. The activity reads a Reader from its intent, asks
 * ReaderJourneyViewModel to load that reader's journey by chid, and sets Compose content bound to
 * the view model's uiState. ContentView collects that state and hands it to the column layout,
 * which is built from the composables below: a top bar, a profile picture and name, three
 * clickable stat cards, a books-read card with up to six covers, and a weekly streak card. These
 * composables only draw the values they are given and report taps through the callbacks passed in.
 */
package com.garreno.readability.starsandbadges.readerjourney

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.garreno.readability.core.data.models.datamodels.Reader
import android.graphics.Typeface
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garreno.readability.R
import com.garreno.readability.starsandbadges.model.CurrentBadgeModel
import com.garreno.readability.starsandbadges.model.DaysStreakModel
import com.garreno.readability.starsandbadges.model.ReadBookDetailModel
import com.garreno.readability.starsandbadges.ui.theme.ui.theme.ReadabilitydroidnativeTheme
import com.garreno.readability.starsandbadges.ui.theme.ui.theme.blazing_yellow
import com.garreno.readability.starsandbadges.ui.theme.ui.theme.new_divider_color
import com.garreno.readability.starsandbadges.ui.theme.ui.theme.novel_black
import com.garreno.readability.starsandbadges.ui.theme.ui.theme.novel_black_light
import com.garreno.readability.starsandbadges.ui.theme.ui.theme.transparent_yellow
import com.garreno.readability.starsandbadges.ui.theme.ui.theme.utility_grey
import com.garreno.readability.starsandbadges.ui.theme.ui.theme.vibrant_blue
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.utils.BadgesEnum
import com.garreno.readability.utils.LevelEnum

/**
 * Expects a Serializable Reader under the "reader" extra, and that Reader must have a non-null
 * chid.
 */
class ReaderJourneyActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, so composition never sees it uninitialised.
     */
    private lateinit var viewModel: ReaderJourneyViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the extra is missing or is not a Reader, which ends onCreate before
        // any view model work.
        val reader = intent.getSerializableExtra("reader") as Reader

        // A ViewModelProvider scoped to this activity returns the same instance after a
        // configuration change, yet getJourneyData below still runs on every onCreate.
        viewModel = ViewModelProvider(this).get(ReaderJourneyViewModel::class.java)
        // chid!! throws if the reader has no id.
        viewModel.getJourneyData(reader.chid!!)
        setContent {
            ContentView(this, viewModel, reader)
        }
    }
}

/**
 * Applies the app theme and a full-screen dark surface, then renders the journey layout from the
 * view model's state.
 */
@Composable
fun ContentView(
    readerJourneyActivity: ReaderJourneyActivity,
    viewModel: ReaderJourneyViewModel,
    reader: Reader
) {
    ReadabilitydroidnativeTheme {
        // The State object itself is passed down rather than its value, so the click callbacks
        // read the latest summary at the moment of a tap.
        val readerJourneyModelState = viewModel.uiState.collectAsState()
        Surface(
            modifier = Modifier.fillMaxSize(), color = novel_black, contentColor = novel_black
        ) {
            ContentViewContent(
                readerJourneyActivity,
                readerJourneyModelState, reader
            )
        }
    }
}

/**
 * Shows a back arrow and a title in one row below a 10dp gap; only the arrow reacts to taps, not
 * the title.
 */
@Composable
fun TopBar(title: String, onBackClick: () -> Unit) {
    Column(
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.size(10.dp))
        Row(
            modifier = Modifier
                .widthIn(min = 32.dp)
                .padding(vertical = 0.dp, horizontal = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // clickable comes after padding(10) and size(16), so the touch target is the 16dp
            // icon, not the 36dp padded box.
            Image(
                painterResource(R.drawable.back_button),
                null,
                modifier = Modifier
                    .padding(10.dp)
                    .size(16.dp)
                    .clickable { onBackClick() })
            Text(
                text = title,
                color = Color.White,
                fontSize = 18.sp,
            )
        }
    }
}

/**
 * Shows the reader's round avatar above the name, with a generated image standing in when no URL
 * is given.
 */
@Composable
fun ReaderProfile(
    readerName: String, imageUrl: String?, activity: ReaderJourneyActivity
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Only a null imageUrl falls back to whatever ViewUtils.createPlaceholderImage builds from
        // the name and activity; an empty string is passed on as the model.
        val url = if (imageUrl == null) ViewUtils.createPlaceholderImage(
            readerName, activity, true
        ) else imageUrl
        // A size of 120 followed by padding of 20 leaves an 80dp image; corners of 70 percent are
        // capped at half the side, which gives a circle.
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier
                .size(120.dp)
                .padding(20.dp)
                .clip(RoundedCornerShape(70))
                .fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Text(
            text = readerName,
            color = Color.White,
            fontSize = 14.sp,
        )
    }
}

/**
 * Tappable card that sums up the books read, with a count heading and a row of up to six covers;
 * the whole card, the "See all" label included, triggers onBooksClick.
 */
@Composable
fun ReadBooksView(booksList: List<ReadBookDetailModel>, onBooksClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(novel_black_light, RoundedCornerShape(10.dp))
            .clickable { onBooksClick() }
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Books read",
                color = Color.White,
                fontSize = 12.sp,
            )
            Text(
                text = "See all",
                color = Color.White,
                fontSize = 10.sp,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp, horizontal = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The books icon is tinted blue; its end padding sits inside the 25dp size, which
            // leaves about 15dp for the drawing.
            Image(
                painterResource(R.drawable.ic_books_library), null, modifier = Modifier
                    .size(25.dp)
                    .padding(end = 10.dp),
                colorFilter = ColorFilter.tint(vibrant_blue)
            )
            // The singular is used only for exactly 1, so an empty list reads "0 books".
            Text(
                text = if (booksList.size == 1) "${booksList.size} book" else "${booksList.size} books",
                modifier = Modifier.align(Alignment.CenterVertically),
                color = Color.White,
                fontSize = 20.sp,
                fontFamily = FontFamily(Typeface.DEFAULT_BOLD),
            )
        }

        // take(6) caps the covers at six, but the heading above still counts every book.
        var list: List<ReadBookDetailModel> = booksList.take(6)

        // Pad a non-empty row with empty entries up to six slots
        if (list.isNotEmpty() && list.size < 6) {
            // Adds default-constructed entries until the list holds six, so 2 books become 2
            // covers and 4 filler entries; an empty list stays empty and BooksRow draws nothing.
            repeat((6 - list.size)) { list += (ReadBookDetailModel()) }
        }

        // The padded list goes to the row, so with SpaceBetween the real covers keep the same slot
        // positions however few there are.
        BooksRow(booksList = list)
    }

}

/**
 * Draws one 50 by 70dp cell per entry, spread across the width with SpaceBetween.
 */
@Composable
fun BooksRow(booksList: List<ReadBookDetailModel>) {
    // An empty list draws no row at all, so the card ends after the count.
    if (booksList.isEmpty()) return

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        for (readBook: ReadBookDetailModel in booksList) {
            // An entry with no name, an id of 0 and no image URL gets a blank cell with a null
            // model, which only holds its place in the row.
            if (readBook.bookName.isNullOrEmpty() && readBook.bookId == 0 && readBook.bookImageUrl.isNullOrEmpty()) {
                AsyncImage(
                    model = null,
                    contentDescription = null,
                    modifier = Modifier
                        .size(width = 50.dp, height = 70.dp)
                        .padding(vertical = 0.dp, horizontal = 2.dp),
                    contentScale = ContentScale.Fit
                )
                continue
            }
            // A null bookName shows the bundled placeholder drawable, fitted to the cell, even
            // when a URL is set; otherwise the URL loads, fills the height, and the placeholder
            // shows while loading and on error.
            AsyncImage(
                model = if (readBook.bookName == null) R.drawable.ic_new_book_placeholder else readBook.bookImageUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(width = 50.dp, height = 70.dp)
                    .padding(vertical = 0.dp, horizontal = 2.dp),
                placeholder = painterResource(R.drawable.ic_new_book_placeholder),
                error = painterResource(R.drawable.ic_new_book_placeholder),
                contentScale = if (readBook.bookName == null) ContentScale.Fit else ContentScale.FillHeight
            )
        }
    }
}

/**
 * Row of three equal-width stat cards for level, stars and badges; each card reports its position,
 * 1, 2 or 3, through onTopClick.
 */
@Composable
fun ReaderBaseStats(
    level: Int,
    stars: Int,
    badges: Int,
    badgeModel: CurrentBadgeModel?,
    onTopClick: (Int) -> Unit
) {
    // The singular is used only when the count is exactly 1, so 0 gives "0 stars"; the badge label
    // below follows the same rule.
    val starsLabel =
        if (stars == 1) "1 star" else "$stars stars"

    val badgesLabel =
        if (badges == 1) "1 badge" else "$badges badges"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // The one modifier is reused by all three cards; weight(1f, true) splits the width left
        // over after the two 10dp spacers into three equal parts.
        val width = Modifier
            .weight(1f, true)
            .width(IntrinsicSize.Max)

        // The level name is looked up from LevelEnum by the numeric level code.
        BaseStatistic(
            modifier = width,
            imageUrl = null,
            imageResource = R.drawable.ic_level_journey,
            statText = LevelEnum.LEVEL_1.getLevelNameByCode(level),
            onClick = {
                onTopClick(1)
            }
        )
        Spacer(modifier = Modifier.width(10.dp))
        BaseStatistic(
            modifier = width,
            imageUrl = null,
            imageResource = R.drawable.ic_rounded_star,
            statText = starsLabel,
            onClick = {
                onTopClick(2)
            }
        )
        Spacer(modifier = Modifier.width(10.dp))
        // The badge icon is chosen by the current badge's order; a null badgeModel passes null to
        // the lookup.
        BaseStatistic(
            modifier = width,
            imageUrl = null,
            imageResource = BadgesEnum.STUDENT.getBadgeIconByCode(badgeModel?.order),
            statText = badgesLabel,
            onClick = {
                onTopClick(3)
            }
        )

    }
}

/**
 * Single clickable stat card, with a small arrow in the top-right corner and an icon centred above
 * the label.
 */
@Composable
fun BaseStatistic(
    modifier: Modifier = Modifier,
    imageUrl: String? = null,
    imageResource: Int? = null,
    statText: String,
    onClick: () -> Unit,
) {
    // clickable comes after the 12dp by 8dp padding, so that padded margin inside the rounded
    // background does not react to taps.
    Box(
        modifier = modifier
            .background(novel_black_light, RoundedCornerShape(10.dp))
            .padding(vertical = 12.dp, horizontal = 8.dp)
            .clickable { onClick() },
        contentAlignment = Alignment.TopStart
    ) {

        // The back arrow, turned 180 degrees and shrunk to 7dp, points forward in the corner.
        Image(
            painter = painterResource(R.drawable.back_button),
            contentDescription = null,
            modifier = Modifier
                .rotate(180f)
                .size(7.dp)
                .align(Alignment.TopEnd),
            alignment = Alignment.TopEnd
        )
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .padding(5.dp)
                .fillMaxWidth()
        ) {
            // imageUrl is used when it is non-empty, and a null or empty value falls back to
            // imageResource; every caller here passes null, so the drawable resource id is what
            // loads.
            AsyncImage(
                model = imageUrl?.ifEmpty { imageResource } ?: imageResource,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(50.dp)
                    .padding(bottom = 10.dp),
            )
            Text(
                text = statText,
                color = Color.White,
                fontSize = 14.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally)

            )
        }
    }

}

/**
 * Card with the streak count above a Monday-to-Sunday row that marks the active days.
 */
@Composable
fun StreakDays(streakDays: DaysStreakModel) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(novel_black_light, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Streak days",
            color = Color.White,
            fontSize = 12.sp,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp, horizontal = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Image(
                painterResource(R.drawable.ic_lightning), null, modifier = Modifier
                    .size(25.dp)
                    .padding(end = 10.dp)
            )
            // Only a count of 1 reads "day", so 0 reads "0 days".
            Text(
                text = if (streakDays.numberOfStreakDays == 1) "${streakDays.numberOfStreakDays} day" else "${streakDays.numberOfStreakDays} days",
                modifier = Modifier.align(Alignment.CenterVertically),
                color = Color.White,
                fontSize = 20.sp,
                fontFamily = FontFamily(Typeface.DEFAULT_BOLD),
            )
        }
        // weekStreakDays is passed as names to match, not as positions in the week.
        StreakDaysRow(streakDays = streakDays.weekStreakDays)
    }
}

/**
 * Always draws seven days in Monday-first order, whatever the order of the list; a day is active
 * only when its full English name appears in streakDays with the exact same case, so "monday" or
 * "Mon" marks nothing.
 */
@Composable
fun StreakDaysRow(streakDays: List<String>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        val allDays =
            listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")

        for (day: String in allDays) {
            // contains scans the list once per weekday, and duplicate names change nothing.
            StreakDay(active = streakDays.contains(day), day = day)
        }
    }
}

/**
 * One weekday cell: a three-letter label above a 30dp circle, yellow when active and grey
 * otherwise.
 */
@Composable
fun StreakDay(active: Boolean, day: String) {
    Column(
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // take(3) shortens "Wednesday" to "Wed".
        Text(text = day.take(3),
            color = Color.White,
            fontSize = 10.sp,
            modifier = Modifier
                .padding(vertical = 10.dp, horizontal = 0.dp)
                .align(Alignment.CenterHorizontally))
        // Corners of 100 percent are capped at half the side, so the 30dp box draws as a circle.
        Box(
            modifier = Modifier
                .background(if (active) transparent_yellow else new_divider_color, RoundedCornerShape(100))
                .size(30.dp)
                .align(Alignment.CenterHorizontally),
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                painter = painterResource(R.drawable.ic_lightning),
                contentDescription = null,
                modifier = Modifier
                    .padding(4.dp)
                    .align(Alignment.Center),
                colorFilter = ColorFilter.tint(if (active) blazing_yellow else utility_grey)
            )
        }
    }
}
