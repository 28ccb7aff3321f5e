/*
 * Runs a chat-style comprehension quiz. The activity reads a Reader, a book and a question
 * response from intent extras and passes them to a ComprehensionChatViewModel through initData. It
 * then observes the view model's LiveData to show retry dialogs, fall back to the classic
 * comprehension screen, or open the congrats screen. Messages that arrive through the newMessage
 * and newLoadingMessage observers are handed back to the view model. Compose collects them from
 * its messages flow into a LazyColumn that scrolls to the end whenever the count changes. The
 * mascot and loading dots are Lottie animations, and the mascot is driven by the view model's
 * isTTSCompleted flag.
 */
package com.garreno.readability.comprehension

import android.content.DialogInterface
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.garreno.readability.R
import com.garreno.readability.core.data.model.response_model.BookResponseModel
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.reading.comprehension.ComprehensionActivity
import com.garreno.readability.reading.comprehension.model.ComprehensionQuestionResponse
import com.garreno.readability.reading.congrats.BookActionResponse
import com.garreno.readability.reading.congrats.CongratsActivity
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder
import android.content.Intent
import timber.log.Timber
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.garreno.readability.starsandbadges.ui.theme.ui.theme.ReadabilitydroidnativeTheme
import com.garreno.readability.starsandbadges.ui.theme.ui.theme.light_gray
import com.garreno.readability.starsandbadges.ui.theme.ui.theme.novel_black
import com.garreno.readability.starsandbadges.ui.theme.ui.theme.vibrant_blue
import com.garreno.readability.ui.utils.ViewUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ComprehensionChatActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before setContent and before any observer is registered, and onStop
     * reads it, so it must stay the first thing set up.
     */
    lateinit var viewModel: ComprehensionChatViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All three extras are required: each is read with a non-null cast, so an absent or
        // differently typed extra throws here before the view model is created.
        val reader = intent.getSerializableExtra("reader") as Reader
        val bookResponseModel = intent.getSerializableExtra("bookResponseModel") as BookResponseModel
        val questionResponse = intent.getSerializableExtra("questionResponse") as ComprehensionQuestionResponse
        // The provider scopes the view model to this activity, so a recreated activity gets the
        // same instance and calls initData on it again.
        viewModel = ViewModelProvider(this)[ComprehensionChatViewModel::class.java]
        setContent {
            ContentView(readerJourneyActivity = this, viewModel, reader)
        }
        // A reader without chid is sent as 0L rather than null.
        viewModel.initData(bookResponseModel, questionResponse, reader.chid ?: 0L)

        // Only a true value stops the services and the speech observer; false emissions are
        // ignored.
        viewModel.isCompDone.observe(this) { isDone ->
            if (isDone) {
                viewModel.stopServices()
                viewModel.stopSpeechObserver()
            }
        }
        // Each emission builds a new dialog. The positive button retries the chat request, while
        // the negative button only dismisses it and leaves the chat where it stopped.
        viewModel.chatErrorMessage.observe(this) { errorMessage ->
            DialogsBuilder.buildNetworkErrorDialog(
                this,
                errorMessage,
                object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialogInterface: DialogInterface?) {
                        dialogInterface?.dismiss()
                        viewModel.repeatCompChatRequest()
                    }

                    override fun listenNegativeEvent(dialogInterface: DialogInterface?) {
                        dialogInterface?.dismiss()
                    }
                }
            )
        }
        // This is the same pattern as the chat error dialog, but the positive button retries the
        // speech request instead.
        viewModel.speechErrorMessage.observe(this) { errorMessage ->
            DialogsBuilder.buildNetworkErrorDialog(
                this,
                errorMessage,
                object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialogInterface: DialogInterface?) {
                        dialogInterface?.dismiss()
                        viewModel.repeatSpeechRequest()
                    }

                    override fun listenNegativeEvent(dialogInterface: DialogInterface?) {
                        dialogInterface?.dismiss()
                    }
                }
            )
        }
        // The message is spoken through startTTS while the dialog is shown. Both buttons call
        // showOldComp, so either choice leaves this screen for the classic comprehension flow.
        viewModel.showVersionDialog.observe(this) { showDialog ->
            if (showDialog) {
                val message = getString(R.string.ai_error_dialog_message)
                viewModel.startTTS(message)
                DialogsBuilder.buildConfirmationDialog(
                    context = this,
                    message = message,
                    listener = object : AlertDialogBuilder.EventListener {
                        override fun listenPositiveEvent(dialogInterface: DialogInterface?) {
                            showOldComp()
                        }

                        override fun listenNegativeEvent(dialogInterface: DialogInterface?) {
                            showOldComp()
                        }
                    }
                )
            }
        }
        // The activity only relays the value into the view model, which owns the list that
        // ChatContent collects; the loading observer below works the same way.
        viewModel.newMessage.observe(this) { message ->
            viewModel.addMessageToUI(message)
        }
        viewModel.newLoadingMessage.observe(this) { message ->
            viewModel.addLoadingMessageToUI(message)
        }
        // Only a BookActionResponse leads to the congrats screen; any other emission, null
        // included, just closes this screen.
        viewModel.actionResponse.observe(this) {
            Timber.e("ACTION RESPONSE$it")
            if (it is BookActionResponse) {
                goToCongrats(it, bookResponseModel, reader)
            } else {
                finish()
            }

        }

    }

    // Falls back to the classic comprehension screen with the same extras
    fun showOldComp() {
        // The local named intent shadows the activity property, which is why the original extras
        // are read through getIntent() on the next line.
        val intent = Intent(this@ComprehensionChatActivity, ComprehensionActivity::class.java)
        val extras = getIntent().extras
        // The whole extras bundle is forwarded unchanged, so ComprehensionActivity receives the
        // same reader, bookResponseModel and questionResponse keys this screen was started with.
        intent.putExtras(extras!!)
        startActivity(intent)
        finish()
    }

    private fun goToCongrats(
        actionResponseData: BookActionResponse?,
        bookResponseModel: BookResponseModel?,
        reader: Reader,
    ) {
        // The observer only calls this with a non-null response, but a null one would still just
        // finish the activity.
        if (actionResponseData == null) {
            finish()
        } else {
            // CongratsActivity gets the same reader and book along with the action response.
            // Calling finish afterwards removes the chat from the back stack, so pressing back
            // there does not return to it.
            val intent = Intent(this, CongratsActivity::class.java)
            intent.putExtra("reader", reader)
            intent.putExtra("action_response", actionResponseData)
            intent.putExtra("bookResponseModel", bookResponseModel)
            intent.putExtra("has_comprehension", false)
            intent.putExtra("should_get_questions", false)
            startActivity(intent)
            finish()
        }
    }

    /**
     * This runs every time the activity leaves the foreground, including when it hands off to
     * another screen, so services stop even if isCompDone never became true.
     */
    override fun onStop() {
        super.onStop()
        viewModel.stopServices()
        viewModel.stopSpeechObserver()
    }
}

/**
 * Top-level family shared by all message and title text. A Text asking for FontWeight.Normal
 * resolves to the plain nunito file, and Bold resolves to nunito_bold.
 */
val NunitoFont = FontFamily(
    Font(R.font.nunito, FontWeight.Normal),
    Font(R.font.nunito_bold, FontWeight.Bold),
    Font(R.font.nunito_semibold, FontWeight.SemiBold),
    Font(R.font.nunito_light, FontWeight.Light),
)

@Composable
fun ContentView(
    readerJourneyActivity: ComponentActivity,
    viewModel: ComprehensionChatViewModel,
    reader: Reader?,
) {
    // The blue Scaffold background is never visible in the content area, because ChatBackground
    // draws a full-size cropped image over it before the padded Box.
    ReadabilitydroidnativeTheme() {
        Surface(modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
            color = Color.White) {
            Scaffold(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Blue)
                    .padding(bottom = 8.dp)
                    .statusBarsPadding(),

                topBar = {
                    WhiteRoundedTopBar(
                        title = "Comprehension Tutor",
                        isTransparent = false,
                        onBackClick = {readerJourneyActivity.finish()}
                    )
                },

                bottomBar = {
                    WhiteRoundedBottomBar(
                        readerJourneyActivity = readerJourneyActivity,
                        onSend = { viewModel.sendMessage() },
                        viewModel = viewModel
                    )
                }
            ) { innerPadding ->
                ChatBackground()
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding) // This applies padding from TopBar and BottomBar
                ) {
                    // collectAsState makes ChatContent recompose with the new list every time the
                    // view model's messages flow emits.
                    val messages = viewModel.messages.collectAsState()
                    ChatContent(messages = messages.value,viewModel, reader, readerJourneyActivity)
                }
            }
        }
    }
}

@Composable
fun ChatContent(
    messages: List<ChatMessage>,
    viewModel: ComprehensionChatViewModel,
    reader: Reader?,
    readerJourneyActivity: ComponentActivity
) {
    // A single flag is shared by every row; ReadabilityMessage combines it with isLast so that
    // only the newest mascot reacts to it.
    val isTTSStopped by viewModel.isTTSCompleted.collectAsState()
    // Create a LazyListState to control scrolling
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val firstName = reader?.firstname ?: ""
    // A bitmap built from the reader's first name, or from an empty name when reader is null, is
    // passed down for ReaderMessage to show when the reader has no image URL.
    val placeHolder = ViewUtils.createPlaceholderImage(firstName, readerJourneyActivity, false)

    LazyColumn(
        state = listState, // Attach the state to LazyColumn
        contentPadding = PaddingValues(
            vertical = 20.dp
        ),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier
            .offset(y = -10.dp)
            .padding(horizontal = 10.dp)
    ) {
        // The index is unused; rows are keyed only by position, so each ChatItem receives the same
        // shared TTS flag and placeholder.
        itemsIndexed(messages) { _, message ->
            ChatItem(
                message,
                reader, readerJourneyActivity, placeHolder,
                isTTSStopped = isTTSStopped,
                viewModel = viewModel
            )
        }
        // This trailing 120dp item keeps the newest bubble clear of the bottom bar. It is also the
        // item the auto-scroll targets, because its index equals messages.size.
        item {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .background(Color.Transparent)
            ) { }
        }

    }

    // Auto Scroll to the Latest Message
    LaunchedEffect(messages.size) {
        // The effect is keyed on the count, so it restarts only when a message is added or
        // removed, not when a message changes in place. The short delay lets the new item compose
        // before scrolling. With 3 messages they sit at indices 0 to 2, and scrolling to 3 brings
        // the spacer, and the last bubble above it, into view.
        coroutineScope.launch {
            delay(100)
            listState.animateScrollToItem(messages.size)
        }
    }
}




/**
 * A left-aligned bubble with a square top-start corner pointing at the mascot; isLast defaults to
 * false, so callers must opt in to the speaker icon and animation.
 */
@Composable
fun ReadabilityMessage(
    message: ChatMessage,
    isLast: Boolean = false,
    isTtsStopped: Boolean,
    onSpeakerClick: () -> Unit
) {
    val bubbleShape = RoundedCornerShape(
        topStart = 0.dp,
        topEnd = 10.dp,
        bottomEnd = 10.dp,
        bottomStart = 10.dp
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
        ,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box {
            // The argument means "stopped", so any message that is not last keeps a still mascot.
            // For the last message, it is false, and the mascot animates, only while isTtsStopped
            // is false.
            BearLottie(!isLast || isTtsStopped)

            // The speaker icon sits at the bottom-end corner of the mascot and appears only on the
            // last message, so replay is offered for one message at a time.
            if (isLast) {
                Image(
                    painter = painterResource(R.drawable.audio_2),
                    contentDescription = "",
                    modifier = Modifier
                        .size(36.dp)
                        .align(Alignment.BottomEnd)
                        .clip(CircleShape)
                        .clickable {
                            onSpeakerClick()
                        }
                )
            }
        }

        Card(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 5.dp)
                .align(Alignment.CenterVertically),
            shape = bubbleShape,
            colors = CardDefaults.cardColors(
                containerColor = Color.White,
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 3.dp
            )
        ) {
            // A loading message shows the dark dots animation in place of its text, since false
            // selects the non-white resource that contrasts with this white bubble.
            if(message.isLoading) {
                DotsLoading(false)
            }else{
                Text(
                    text = message.content,
                    modifier = Modifier.padding(5.dp, 5.dp),
                    color = novel_black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = NunitoFont,
                )
            }
        }
    }
}

/**
 * Mirrors ReadabilityMessage on the right with a blue bubble. Its weight with fill = false lets
 * the bubble grow up to the width left by the 70dp avatar box, but never push the avatar out of
 * the row.
 */
@Composable
fun ReaderMessage(message: ChatMessage,
                  reader: Reader?,
                  activity: ComponentActivity,
                  placeHolder: Bitmap
) {
    val bubbleShape = RoundedCornerShape(
        topStart = 10.dp,
        topEnd = 0.dp,
        bottomEnd = 10.dp,
        bottomStart = 10.dp
    )

    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        // Message content card
        Card(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 5.dp)
                .align(Alignment.CenterVertically)
                .weight(1f, fill = false)

                    ,
            shape = bubbleShape,
            colors = CardDefaults.cardColors(
                containerColor = vibrant_blue
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 3.dp
            )
        ) {
            // True picks the white dots so they stay visible on the vibrant_blue bubble.
            if(message.isLoading) {
                DotsLoading(true)
            }else{
                Text(
                    text = message.content,
                    modifier = Modifier.padding(5.dp , 5.dp),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = NunitoFont,
                )
            }
        }

        // Avatar container
        Box(
            modifier = Modifier
                .size(70.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // A null or empty imageurlv2 falls back to the placeholder bitmap; any other value is
            // loaded by Coil as the model.
            val glideImgU: String = reader?.imageurlv2 ?: ""
            if (glideImgU.isEmpty()) {
                Image(
                    bitmap = placeHolder.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .size(50.dp)
                        .clip(CircleShape)
                        .border(2.dp, Color.White, CircleShape)
                        .align(Alignment.Center),
                    contentScale = ContentScale.Crop
                )
            } else {
                AsyncImage(
                    model = glideImgU,
                    contentDescription = null,
                    modifier = Modifier
                        .size(50.dp)
                        .clip(CircleShape)
                        .border(2.dp, Color.White, CircleShape)
                        .align(Alignment.Center),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}

/**
 * isTtsStopped both pauses the looping animation and pins its progress to 0f, so a stopped mascot
 * always shows the first frame instead of the frame where it paused.
 */
@Composable
fun BearLottie(isTtsStopped: Boolean) {
// Load the Lottie file from res/raw
    val composition by rememberLottieComposition(
        spec = LottieCompositionSpec.RawRes(R.raw.mascot_animation)
    )
    // Use the animation state with looping enabled
   val progress by animateLottieCompositionAsState(
        composition = composition,
        iterations = LottieConstants.IterateForever,
        isPlaying = !isTtsStopped // Controls whether the animation plays or not
    )


    // The 70dp box with 10dp padding leaves a 50dp white circle, and the clip cuts the scaled
    // animation to that circle.
    Column(
        modifier = Modifier
            .size(70.dp)
            .padding(10.dp)
            .clip(CircleShape)
            .background(Color.White)
            .border(2.dp, vibrant_blue, CircleShape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 3.4 scale with 30dp top padding enlarges the animation and shifts it downward, so
        // only part of the scaled-up animation shows inside the clipped circle.
        LottieAnimation(
            composition = composition,
            progress = if (isTtsStopped) 0f else progress, // Stay on the first frame while stopped
            modifier = Modifier
                .padding(top = 30.dp)
                .scale(3.4f)
                .size(280.dp)
        )
    }
}

/**
 * Loops the chosen dots animation forever. whiteDots selects the resource, so the same composable
 * serves both the white mascot bubble and the blue reader bubble.
 */
@Composable
fun DotsLoading(whiteDots: Boolean){
    val composition = rememberLottieComposition(
        LottieCompositionSpec.RawRes(
            if(whiteDots) R.raw.white_dots_loading else R.raw.dots_loading
        )
    )

    LottieAnimation(composition = composition.value, modifier = Modifier
        .size(60.dp, 35.dp)
        .padding(horizontal = 2.dp, vertical = 10.dp), iterations = LottieConstants.IterateForever, contentScale = ContentScale.Crop)
}


/**
 * Draws three stacked images that fill the chat area: a cropped backdrop, then two blobs offset so
 * they hang partly outside the top-end and bottom-start corners.
 */
@Composable
fun ChatBackground() {
    Box(
        modifier = Modifier
            .fillMaxSize()
    , contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(R.drawable.ic_comp_background),
            modifier = Modifier
                .fillMaxSize(),
            contentDescription = "",
            contentScale = ContentScale.Crop
        )
        Image(
            painter = painterResource(R.drawable.ic_blob_yellow),
            modifier = Modifier
                .size(300.dp, 340.dp)
                .padding(0.dp)
                .offset(x = 150.dp, y = -100.dp)
                .align(Alignment.TopEnd),
            contentDescription = "",
            contentScale = ContentScale.Fit
        )
        Image(
            painter = painterResource(R.drawable.ic_blob_pink),
            modifier = Modifier
                .size(380.dp,350.dp)
            .offset(x = -210.dp, y = 100.dp)
                .align(Alignment.BottomStart),
            contentDescription = "",

            )
    }
}

@Composable
fun WhiteRoundedTopBar(
    title: String,
    isTransparent: Boolean = false,
    onBackClick: () -> Unit
) {
    // RoundedCornerShape(0, 0, 25, 25) takes percentages, so only the bottom corners are rounded.
    // Because alpha comes after background in the chain, isTransparent hides the row contents
    // while the white background and shadow are still drawn.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .shadow(
                20.dp
            )
            .background(Color.White, RoundedCornerShape(0, 0, 25, 25))
            .fillMaxWidth()
            .alpha(if(isTransparent) 0f else 1f),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier
                .widthIn(min = 32.dp)
                .padding(vertical = 5.dp)
        ) {
            // The 20dp padding around a 16dp icon gives the back button a 56dp touch area.
            Image(
                painter = painterResource(R.drawable.back_button),
                contentDescription = null,
                modifier = Modifier
                    .padding(20.dp)
                    .size(16.dp)
                    .clickable { onBackClick() } ,
                colorFilter = ColorFilter.tint(novel_black)
            )
            Text(
                text = title,
                color = novel_black,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = NunitoFont,
            )

            // The weighted spacer takes whatever width the column allows beyond the icon and
            // title, which pushes the tutor avatar to the far end of the bar.
            Spacer(modifier = Modifier.weight(1f))

            Box(
                modifier = Modifier
                    .padding(end = 10.dp)
                    .size(50.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_comp_tutor),
                    contentDescription = null,
                    modifier = Modifier
                        .size(60.dp)
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(light_gray)
                    ,
                    contentScale = ContentScale.Crop
                )

                // A small green dot with a white ring, placed at the bottom-end corner of the
                // tutor avatar.
                Box(
                    modifier = Modifier
                        .padding(2.dp)
                        .size(12.dp)
                        .align(Alignment.BottomEnd)
                        .clip(CircleShape)
                        .background(Color.Green)
                        .border(2.dp, Color.White, CircleShape)
                )
            }
        }
    }
}
