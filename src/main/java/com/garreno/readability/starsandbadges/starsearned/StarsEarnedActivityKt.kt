/*
 * Shows a scrolling list of the stars a reader has earned, one card per star type, under a fixed
 * top bar. StarsContentView collects the view model's uiState, resolves each entry's type through
 * a map obtained from StarsType, and renders a StarsEarnedItem for every entry it can resolve.
 * StarsEarnedItem draws a rounded card with the type's name and icon on the left and a star with
 * the count on the right.
 */
package com.garreno.readability.starsandbadges.starsearned

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garreno.readability.R
import com.garreno.readability.starsandbadges.readerjourney.TopBar
import com.garreno.readability.starsandbadges.ui.theme.ui.theme.novel_black
import com.garreno.readability.starsandbadges.ui.theme.ui.theme.novel_black_light

/**
 * The activity is used only to handle the top bar's back action.
 */
@Composable
fun StarsContentView(activity: StarsEarnedActivity, viewModel: StarsEarnedViewModel) {

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = novel_black
    ) {
        // Reading the collected state inside composition means every new uiState value recomposes
        // this block and rebuilds the list.
        val images = viewModel.uiState.collectAsState()
        // Each item.type is looked up in this map to find its StarsType, which supplies the card's
        // name and icon.
        val starTypesMap = StarsType.COMPREHENSION.getStarTypesMap()
        Column(modifier = Modifier
            .statusBarsPadding()
            .padding(
                horizontal = dimensionResource(R.dimen.reader_journey_horizontal_padding),
                vertical = 0.dp
            )) {
            TopBar("Stars earned", onBackClick = {
                activity.onBackPressed()
            })
            // Only this inner column scrolls, so the TopBar stays in place while the cards move.
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Cards appear in the order of the uiState list, and two entries of the same type
                // give two separate cards.
                images.value.forEach { item ->
                    // Entries with an unknown star type are skipped
                    val starsType = starTypesMap[item.type] ?: return@forEach
                    StarsEarnedItem(starsType, item.numberOfStars)
                }
            }
        }

    }
}

@Composable
fun StarsEarnedItem(starsType: StarsType, starsCount: Int) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 20.dp)
    ) {
        // SpaceBetween keeps the name and icon at the left edge and the star and count at the
        // right edge.
        Row(
            Modifier
                .fillMaxWidth()
                .background(color = novel_black_light, shape = RoundedCornerShape(10.dp))
                .padding(horizontal = 20.dp, vertical = 15.dp), horizontalArrangement = Arrangement.SpaceBetween
                , verticalAlignment = Alignment.Top
        ) {
            Column{
                Text(starsType.typeName, color = Color.White, fontSize = 14.sp)
                // Because padding is applied after size, the 40dp box keeps 30dp by 30dp for the
                // icon, and the tint draws it white whatever its colours are.
                Image(painterResource(id = starsType.typeIcon), modifier = Modifier
                    .size(40.dp)
                    .padding(start = 0.dp, top = 10.dp, end = 10.dp, bottom = 0.dp), contentDescription = null, colorFilter = ColorFilter.tint(
                    Color.White))
            }
            Column{
                // Coil loads the local drawable here; after the 10dp bottom padding, the image
                // gets a 45dp wide by 35dp tall area, centred above the count.
                AsyncImage(
                    R.drawable.ic_rounded_star,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(45.dp)
                        .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 10.dp),
                    contentDescription = null
                )
                Text(
                    starsCount.toString(),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = Color.White,
                    fontSize = 14.sp
                )
            }
        }
    }
}
