package com.garreno.readability.app

import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.AbsListView
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import com.garreno.readability.comprehension.ComprehensionChatActivity
import com.garreno.readability.pushnotifications.FirebaseNotifierService
import com.garreno.readability.reading.epub.EpubView
import com.garreno.readability.shadows.ShadowKASRRecognizer
import com.garreno.readability.shadows.ShadowSelvimexSdk
import com.garreno.readability.shadows.ShadowTaskActivity
import com.garreno.readability.stubserver.StubServer
import com.garreno.readability.shadows.ShadowClipMediaPlayer
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import java.io.FileOutputStream
import java.time.Duration
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/**
 * The start: runs the app from its launcher activity in Robolectric's sandbox, with the stand-in server
 * of stubs/ started first, and reads commands on standard input (see [AppSession.HELP]). After each command
 * it prints the visible texts of the top screen (and of a shown dialog, and a new toast).
 */
object AppRunner {
    @JvmStatic fun main(args: Array<String>) {
        java.util.logging.LogManager.getLogManager().reset() // the HTTP log lines of the app's clients
        val r = JUnitCore.runClasses(AppSession::class.java)
        r.failures.forEach { System.err.println(it.trace) }
        System.exit(if (r.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppSession {
    companion object {
        const val HELP = "commands: screen | tap <id or text> | type <id> <text> | back | say <words> | " +
            "tapword <word> | holdword <word> | wait <seconds> | shot <file.png> | open <url> | push <title> | <body> [| <link>] | " +
            "notification <n> | days <n> | restart | quit"
    }

    private val driver = AppDriver()

    @Test fun run() {
        driver.start()
        driver.newPushToken()
        driver.screen()
        for (line in generateSequence { readLine() }) {
            val parts = line.trim().split(" ", limit = 3)
            when (parts[0]) {
                "screen" -> {}
                "tap" -> if (!driver.tap(line.trim().substringAfter(' '))) println("no such view: ${line.trim().substringAfter(' ')}")
                "type" -> if (!driver.type(parts.getOrElse(1) { "" }, parts.getOrElse(2) { "" })) println("no such text field: ${parts.getOrElse(1) { "" }}")
                "back" -> driver.back()
                "say" -> driver.say(line.trim().substringAfter(' ', ""))
                "tapword", "holdword" -> parts.getOrElse(1) { "" }.let { word ->
                    if (driver.touchWord(word, hold = parts[0] == "holdword")) driver.heard(tapped = parts[0] == "tapword") else if (!driver.wordBehind(word)) println("no such word shown: $word")
                }
                "wait" -> driver.passTime(parts.getOrElse(1) { "1" }.toDouble())
                "open" -> if (!driver.open(parts.getOrElse(1) { "" })) println("no app opens ${parts.getOrElse(1) { "" }}")
                "push" -> line.trim().substringAfter(' ', "").split("|").map { it.trim() }
                    .let { driver.push(it[0], it.getOrElse(1) { "" }, it.getOrNull(2)) }
                "notification" -> if (!driver.openNotification(parts.getOrElse(1) { "1" }.toIntOrNull() ?: 0)) println("no such notification: ${parts.getOrElse(1) { "1" }}")
                "days" -> StubServer.shiftDays(parts.getOrElse(1) { "1" }.toIntOrNull() ?: 0)
                "restart" -> driver.restart()
                "shot" -> { driver.shot(parts.getOrElse(1) { "screen.png" }); continue }
                "quit", "exit" -> break
                "" -> continue
                else -> { println(HELP); continue }
            }
            if (!driver.settle()) { println("(app closed)"); break }
            driver.screen()
        }
        driver.close()
    }
}

/** Drives the app's activities as a user would; the start and the jobs' tests share it. */
class AppDriver {
    private val stack = ArrayDeque<ActivityController<out Activity>>()
    val current: Activity get() = stack.last().get()
    private var lastToast: CharSequence? = null

    /** Starts the stand-in server (the host setting then points the app at it) and the launcher activity. */
    fun start(intent: Intent? = null) {
        StubServer.start()
        // Frames come only as the clock moves (see idle()): by default each frame asked for moves the clock and comes at
        // once, so a screen that animates for ever (the levels path's and badges' bears, which replay one another, and
        // their pin's wave) never lets the looper idle.
        ShadowChoreographer.setPaused(true)
        val ctx = RuntimeEnvironment.getApplication()
        // Robolectric shows no system permission prompt: the user allows what the app asks for.
        shadowOf(ctx).grantPermissions(android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO)
        // A device always has a screen brightness setting; the reading settings read it.
        android.provider.Settings.System.putInt(ctx.contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, 128)
        launch(intent ?: ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!)
        settle()
    }

    fun launch(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // The flags that the code uses act as on a device: NEW_TASK | CLEAR_TASK finishes the whole stack; CLEAR_TOP the
        // activities above an instance of that class, and the instance too unless SINGLE_TOP hands it the intent.
        val flags = intent.flags
        val clearTask = flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 && flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0
        val found = if (clearTask || flags and Intent.FLAG_ACTIVITY_CLEAR_TOP == 0) -1 else stack.indexOfLast { it.get().javaClass == cls && !it.get().isFinishing }
        val singleTop = found >= 0 && flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0
        stack.drop(if (clearTask) 0 else if (found < 0) stack.size else if (singleTop) found + 1 else found).forEach { it.get().finish() }
        if (singleTop) {
            val reused = stack[found]
            val above = stack.drop(found + 1)
            if (above.isEmpty()) { reused.pause().newIntent(intent).resume(); return }
            above.last().pause().stop()
            reused.newIntent(intent).restart().resume()
            above.forEach { stack.remove(it); it.destroy() }
            return
        }
        stack.lastOrNull()?.pause()?.stop()
        stack.addLast(Robolectric.buildActivity(cls, intent).setup())
    }

    /** The system recreates the top activity from its saved state, as after it killed the app in the background. */
    fun recreate() {
        val old = stack.removeLast()
        val state = Bundle()
        old.pause().saveInstanceState(state).stop().destroy()
        stack.addLast(Robolectric.buildActivity(old.get().javaClass, old.intent).setup(state))
        settle()
    }

    /** Finished activities leave the stack wherever they are, and finishAffinity takes those below it too; true if the top one left. */
    private fun dropFinished(): Boolean {
        val affinity = stack.indexOfLast { (shadowOf(it.get()) as? ShadowTaskActivity)?.isAffinityFinished == true }
        stack.take(affinity.coerceAtLeast(0)).forEach { it.get().finish() }
        val top = stack.lastOrNull()
        val done = stack.filter { it.get().isFinishing }
        for (c in done) {
            stack.remove(c)
            if (c === top) c.pause().stop()
            c.destroy()
        }
        return top in done
    }

    /** Runs what is due on the main looper, then the frames asked for, one frame of clock each, up to 5 s of them. */
    private fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val frame = ShadowChoreographer.getFrameDelay()
        for (i in 0 until 5000 / frame.toMillis().coerceAtLeast(1)) {
            val next = ShadowChoreographer.getNextVsyncTimeNanos()
            if (next == 0L || next <= SystemClock.uptimeMillis() * 1_000_000) break // none asked for (or none to come)
            looper.idleFor(frame)
        }
    }

    /** Robolectric lays views out but never draws them; views that read their canvas in onDraw need a frame. */
    fun frame() {
        val root = stack.lastOrNull()?.get()?.window?.decorView ?: return
        if (root.width > 0 && root.height > 0) root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
    }

    /** Lets the app's background work and main looper run until the screen is quiet; false once the app closed. */
    fun settle(): Boolean {
        var quiet = 0
        for (i in 0 until 200) {
            idle()
            var changed = false
            if (stack.isEmpty()) return false
            val next = shadowOf(current).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            if (next != null && next.component != null) { launch(next); changed = true }
            val top = stack.lastOrNull()
            val size = stack.size
            if (dropFinished()) {
                val result = shadowOf(top!!.get())
                stack.lastOrNull()?.let { prev ->
                    prev.restart().resume()
                    if (result.resultIntent != null || result.resultCode != Activity.RESULT_CANCELED) {
                        runCatching { shadowOf(prev.get()).receiveResult(top.intent, result.resultCode, result.resultIntent) }
                    }
                }
            }
            if (stack.size != size) changed = true
            // An activity that started the next one and finished its task while it was being set up.
            if (stack.isEmpty()) shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf { it.component != null }?.let { launch(it) }
            if (stack.isEmpty()) return false
            quiet = if (changed || !shadowOf(Looper.getMainLooper()).isIdle) 0 else quiet + 1
            if (quiet >= 6) break
            if (i % 4 == 0) frame()
            Thread.sleep(50)
        }
        return stack.isNotEmpty()
    }

    /** The shown dialog of the top activity (a dialog left by a finished activity is not on screen). */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && activityOf(it.context) === current }

    private fun activityOf(c: android.content.Context?): Activity? = when (c) {
        is Activity -> c
        is android.content.ContextWrapper -> activityOf(c.baseContext)
        else -> null
    }

    /** The shown windows of the top activity, the uppermost first: popup lists and menus, dialogs, then its own. */
    private fun roots(): List<View> {
        val wm = WindowManagerGlobal.getInstance()
        val decor = current.window.decorView
        return wm.viewRootNames.map { wm.getRootView(it) }.filter { it !== decor && it.isShown && activityOf(it.context) === current }.reversed() + decor
    }

    private fun isPopup(root: View) = (root.layoutParams as? WindowManager.LayoutParams)?.type
        ?.let { it >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && it <= WindowManager.LayoutParams.LAST_SUB_WINDOW } == true

    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is EditText -> listOf("[${name(v)}: ${v.text}]")
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    } + if (v is ViewGroup && v.parent !is ViewGroup) ComposeSemantics.texts(v) else emptyList()

    /** Every visible text now: popups and dialogs first, then the top activity. */
    fun visibleTexts(): List<String> = roots().flatMap { texts(it) }.filter { it.isNotBlank() }

    private fun name(v: View) = if (v.id == View.NO_ID) "?" else runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("?")

    fun screen() {
        println("== ${current.javaClass.simpleName}")
        for (root in roots().dropLast(1)) {
            println(if (isPopup(root)) "  -- list" else "  -- dialog")
            texts(root).filter { it.isNotBlank() }.forEach { println("    $it") }
        }
        texts(current.window.decorView).filter { it.isNotBlank() }.forEach { println("  $it") }
        val toast = ShadowToast.getTextOfLatestToast()
        if (toast != null && toast != lastToast) println("  (toast) $toast")
        lastToast = toast
        newNotifications()
    }

    private fun byId(idName: String, windows: List<View> = roots().take(1)): View? {
        val id = current.resources.getIdentifier(idName.substringBefore('#'), "id", current.packageName)
        if (id == 0) return null
        // "book_image#2": the second shown view of that id (a list's items share their ids); without "#n", the first
        // shown one (two fragments of one screen may each hold one, the first hidden).
        val shown = windows.flatMap { shownWithId(it, id) }
        return shown.getOrNull((idName.substringAfter('#', "").toIntOrNull() ?: 1) - 1)
            ?: windows.firstNotNullOfOrNull { it.findViewById(id) }
    }

    /**
     * While a dialog or popup list shows over the activity, it takes the touches (only the top window is reached, see
     * [byId]'s default): if [target] lies behind it, one line says so, and true.
     */
    private fun behind(target: String): Boolean {
        val below = roots().drop(1)
        if (byId(target, below) == null && below.none { w -> texts(w).any { it.equals(target, ignoreCase = true) } }) return false
        return notTouched()
    }

    /** The one line for a touch that the shown dialog or popup list (the top window) keeps from the windows behind it; true. */
    private fun notTouched(): Boolean {
        println("(behind the shown ${if (isPopup(roots().first())) "list" else "dialog"}: not touched)")
        return true
    }

    private fun shownWithId(v: View, id: Int): List<View> = if (!v.isShown) emptyList() else
        listOfNotNull(v.takeIf { it.id == id }) + if (v is ViewGroup) (0 until v.childCount).flatMap { shownWithId(v.getChildAt(it), id) } else emptyList()

    private fun byText(v: View, text: String): View? = when {
        !v.isShown -> null
        v is TextView && v !is EditText && v.text.toString().equals(text, ignoreCase = true) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { byText(v.getChildAt(it), text) }
        else -> null
    }

    /** Taps the view of that id name, else the visible text (its nearest clickable parent), else Compose text. */
    fun tap(target: String): Boolean {
        val top = roots().take(1)
        val v = byId(target, top) ?: top.firstNotNullOfOrNull { byText(it, target) }
            ?: top.firstNotNullOfOrNull { root -> lists(root).firstNotNullOfOrNull { scrollTo(it, target) } }
        if (v != null) {
            var c: View? = v
            while (c != null && !c.isClickable && !c.hasOnClickListeners()) {
                // An item of a list (a popup list's too) is picked through its list, as a touch on it is.
                val list = c.parent as? AbsListView
                if (list != null) return list.getPositionForView(c).let { list.performItemClick(c, it, list.getItemIdAtPosition(it)) }
                c = c.parent as? View
            }
            val target = c ?: v
            // A hidden view (a paywall's close icon) is not there to be touched.
            if (!v.isShown) { println("(not shown)"); return true }
            if (!target.isEnabled) { println("(disabled)"); return true }
            // A dropdown field opens its list on a touch, not on a click.
            if (target is AutoCompleteTextView) return touch(target)
            target.performClick() // false for a view with no click listener of its own (a radio button), which still acts
            return true
        }
        return top.any { ComposeSemantics.click(it, target) } || behind(target)
    }

    private fun lists(v: View): List<AbsListView> = if (!v.isShown) emptyList() else
        listOfNotNull(v as? AbsListView) + if (v is ViewGroup && v !is AbsListView) (0 until v.childCount).flatMap { lists(v.getChildAt(it)) } else emptyList()

    /** A list's item of that text out of sight: the list scrolls to it, as a finger would, and it is found. */
    private fun scrollTo(list: AbsListView, text: String): View? {
        val pos = (0 until list.count).firstOrNull { p -> texts(list.adapter.getView(p, null, list)).any { it.equals(text, ignoreCase = true) } } ?: return null
        list.setSelection(pos)
        idle()
        return byText(list, text)
    }

    /** A finger's touch on [v] at ([x], [y]) (its centre unless given), down and up, held [seconds] of the clock between. */
    private fun touch(v: View, x: Float = v.width / 2f, y: Float = v.height / 2f, seconds: Double = 0.0): Boolean {
        val down = SystemClock.uptimeMillis()
        fun send(action: Int) {
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            e.source = InputDevice.SOURCE_TOUCHSCREEN
            v.dispatchTouchEvent(e)
            e.recycle()
        }
        send(MotionEvent.ACTION_DOWN)
        if (seconds > 0) wait(seconds)
        send(MotionEvent.ACTION_UP)
        return true
    }

    fun type(idName: String, text: String): Boolean {
        val v = byId(idName) as? TextView ?: return behind(idName)
        v.requestFocus(); v.text = text
        return true
    }

    @Suppress("DEPRECATION")
    fun back() {
        // A popup list or menu closes on back, as it does on a device.
        val top = roots().first()
        if (isPopup(top)) {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) top.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
            return
        }
        val d = dialog()
        if (d != null) { d.onBackPressed(); return }
        // As the system does: the activity's own onBackPressed (ComponentActivity's hands it to the dispatcher).
        current.onBackPressed()
    }

    /**
     * The child speaks: the words reach the recognizer stand-in and the chat's microphone stand-in. As a child waits for
     * the prompt, the clock runs (up to 30 s of it) until a microphone listens; words that none would hear are not said.
     * Then the child pauses: a microphone that ends the utterance within the pause (an answer's short end of speech, the
     * chat's timed recording) closes as the clock runs, and the child listens to the app's spoken reply; reading
     * tolerates longer pauses, so its session goes on.
     */
    fun say(words: String) {
        untilClock(30.0) { listening() }
        if (!listening()) { println("(no microphone opened in 30 s: not heard: $words)"); return }
        // Word by word, as speech comes: the app handles each partial result before the next one.
        for (word in words.split(" ").filter { it.isNotBlank() }) { ShadowKASRRecognizer.say(word); idle(); frame() }
        StubServer.say(words)
        // The child's pause after the words: 5 s.
        val ends = ShadowKASRRecognizer.endsAt()
        if (chatListening() || ends >= 0 && ends <= SystemClock.uptimeMillis() + 5_000) {
            untilClock(30.0) { !listening() }
            untilSpoken(speech().size(), ShadowClipMediaPlayer.completed())
        }
    }

    /** Runs the clock (up to 10 s of it) until the app has asked for speech beyond [texts] texts and a clip beyond [clips] has played. */
    private fun untilSpoken(texts: Int, clips: Int) =
        untilClock(10.0) { speech().size() > texts && ShadowClipMediaPlayer.completed() > clips }

    /** Settles, then runs the clock in half-second steps until [done] holds, for at most [seconds] of the app's clock. */
    private fun untilClock(seconds: Double, done: () -> Boolean) {
        val end = SystemClock.uptimeMillis() + (seconds * 1000).toLong()
        while (!done() && SystemClock.uptimeMillis() < end) { settle(); if (!done()) wait(0.5) }
    }

    /** Whether a microphone listens: the recognizer's, or the AI chat's recording. */
    private fun listening(): Boolean = ShadowKASRRecognizer.listening() || chatListening()

    /** Whether the AI chat records the child (its microphone then shows "Send"). */
    private fun chatListening() = (stack.lastOrNull()?.get() as? ComprehensionChatActivity)?.viewModel?.micEnabled?.value == true

    /**
     * Touches [target] (`word#2`: its second occurrence) where the shown page draws it, with a touch down and up at its
     * place: a tap, or with [hold] a press held past the long-press timeout. False if the top window (a shown dialog takes
     * the touches) draws no such word.
     */
    fun touchWord(target: String, hold: Boolean): Boolean {
        val root = roots().first()
        val at = wordAt(target, root) ?: return false
        speechSeen = speech().size()
        clipsSeen = ShadowClipMediaPlayer.completed()
        touch(root, at.x, at.y, if (hold) (ViewConfiguration.getLongPressTimeout() + 100) / 1000.0 else 0.05)
        // A tap counts once no second one follows within the double-tap timeout.
        if (!hold) wait((ViewConfiguration.getDoubleTapTimeout() + 50) / 1000.0)
        return true
    }

    /** Whether [target] is drawn behind a shown dialog, which takes the touches; one line says so. */
    fun wordBehind(target: String): Boolean = roots().drop(1).any { wordAt(target, it) != null } && notTouched()

    /**
     * The point in the window [root] where [target] (`word#2`: its second occurrence) is drawn: in a text view that reacts
     * to touches on its words (its Layout places them), or on the EPUB page (the renderer's symbol rects).
     */
    private fun wordAt(target: String, root: View): PointF? {
        val word = target.substringBefore('#')
        val pattern = Regex("(?<![\\w'])" + Regex.escape(word) + "(?![\\w'])", RegexOption.IGNORE_CASE)
        var count = target.substringAfter('#', "").toIntOrNull() ?: 1
        for (v in shownViews(root)) {
            val loc = IntArray(2).also { v.getLocationInWindow(it) }
            val points = when {
                v is TextView && v.movementMethod != null && v.layout != null -> pattern.findAll(v.text).map { m ->
                    val layout = v.layout
                    val line = layout.getLineForOffset(m.range.first)
                    val left = layout.getPrimaryHorizontal(m.range.first)
                    val right = if (layout.getLineForOffset(m.range.last) == line) layout.getPrimaryHorizontal(m.range.last + 1)
                        else layout.getLineRight(line)
                    PointF(loc[0] + v.totalPaddingLeft - v.scrollX + (left + right) / 2,
                        loc[1] + v.totalPaddingTop - v.scrollY + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f)
                }.toList()
                // One symbol a character: its first char keeps the text's indexes in step with the symbols.
                v is EpubView -> ShadowSelvimexSdk.shownSymbols()?.let { symbols ->
                    pattern.findAll(CharArray(symbols.size) { symbols[it].chars[0] }.concatToString()).map { m ->
                        val a = symbols[m.range.first]; val b = symbols[m.range.last]
                        PointF(loc[0] + (a.left + b.right) / 2, loc[1] + (a.top + a.bottom) / 2)
                    }.toList()
                }.orEmpty()
                else -> emptyList()
            }
            val visible = Rect().also { v.getGlobalVisibleRect(it) }
            for (p in points.filter { visible.contains(it.x.toInt(), it.y.toInt()) }) if (--count == 0) return p
        }
        return null
    }

    private fun shownViews(v: View): List<View> = if (!v.isShown) emptyList() else
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { shownViews(v.getChildAt(it)) } else emptyList()

    private var speechSeen = 0
    private var clipsSeen = 0

    /** The texts that the app's text-to-speech was asked to say, in order. */
    private fun speech() = JsonParser.parseString(StubServer.dump()).asJsonObject.getAsJsonArray("speech")

    /**
     * Prints what the app said aloud since the last word touch; after a tap ([tapped]) the clock first runs (up to 10 s of
     * it) until the app has asked for speech and a clip has played to its end, as the child listens to the word.
     */
    fun heard(tapped: Boolean) {
        if (tapped) untilSpoken(speechSeen, clipsSeen)
        settle()
        val speech = speech()
        for (i in speechSeen.coerceAtMost(speech.size()) until speech.size()) println("(speech) ${speech[i].asString}")
        speechSeen = speech.size()
    }

    /** The clock runs: the main looper's time moves on by that many seconds, in small steps. */
    fun wait(seconds: Double) {
        var left = (seconds * 1000).toLong()
        while (left > 0) {
            val step = minOf(left, 250L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            idle()
            frame()
            Thread.sleep(20)
            left -= step
        }
    }

    /** The clock runs in half-second steps until [done] holds, for at most [seconds] (the app's background work takes its own time). */
    fun until(seconds: Double = 30.0, done: () -> Boolean) {
        repeat((seconds * 2).toInt()) {
            settle()
            if (done()) return
            wait(0.5)
        }
    }

    fun shot(path: String) {
        val root = current.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        FileOutputStream(path).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $path (${root.width}x${root.height})")
    }

    fun close() {
        while (stack.isNotEmpty()) stack.removeLast().pause().stop().destroy()
    }

    // ---------------------------------------------------------------- what the device's services deliver (the start)

    private val app get() = RuntimeEnvironment.getApplication()
    private var pushToken = ""
    private val seenNotifications = HashSet<String>()
    private val hostZone: TimeZone = TimeZone.getDefault()
    private var clockAhead = 0L

    /** Firebase gives the app its push token at the first launch, through the messaging service's onNewToken. */
    fun newPushToken() {
        pushToken = "fcm-" + UUID.randomUUID().toString().replace("-", "")
        val service = Robolectric.buildService(FirebaseNotifierService::class.java).create()
        service.get().onNewToken(pushToken)
        service.destroy()
    }

    /** The server sends a push to this device: the accounts that registered the device's token keep it in their
     *  notifications, and Firebase hands the data message to the declared messaging service. */
    fun push(title: String, body: String, link: String?) {
        StubServer.push(pushToken, title, body, link)
        val message = RemoteMessage.Builder("app@fcm.googleapis.com")
            .addData("title_message", title).addData("body_message", body)
        if (!link.isNullOrEmpty()) message.addData("click_action", link)
        val service = Robolectric.buildService(FirebaseNotifierService::class.java).create()
        service.get().onMessageReceived(message.build())
        service.destroy()
    }

    /** The system notifications shown now, oldest first (`notification <n>` counts in this order). */
    private fun shade(): List<StatusBarNotification> =
        app.getSystemService(NotificationManager::class.java).activeNotifications.sortedBy { it.postTime }

    /** Prints each system notification posted since the last screen (title and text), as a new toast is printed. */
    private fun newNotifications() = shade().forEachIndexed { i, n ->
        if (seenNotifications.add("${n.key}@${n.postTime}")) {
            val extras = n.notification.extras
            println("  (notification ${i + 1}) ${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
    }

    /** The user taps the n-th notification: its content intent is sent, and an auto-cancel one leaves the shade. */
    fun openNotification(n: Int): Boolean {
        val shown = shade().getOrNull(n - 1) ?: return false
        shown.notification.contentIntent?.send()
        if (shown.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) {
            app.getSystemService(NotificationManager::class.java).cancel(shown.tag, shown.id)
        }
        return true
    }

    /** A link tapped elsewhere on the device: the activity whose manifest filter takes the VIEW intent starts in
     *  the app's task, on top (the splash's launch mode is standard, so a running app gets a new one). */
    fun open(url: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        val found = app.packageManager.resolveActivity(intent, 0)?.activityInfo ?: return false
        launch(intent.setClassName(found.packageName, found.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    /** The user closes the app and opens it again from the launcher; what it stored (preferences, database, files)
     *  stays. The process is not restarted: Robolectric keeps one application. */
    fun restart() {
        close()
        shadowOf(app).clearNextStartedActivities()
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /**
     * `wait` in the start: the device's clock runs on that many seconds. Its local time moves on with it (the app
     * reads hours and days through java.util's Calendar and Date, so the default time zone is moved ahead; the
     * epoch and the server's calendar stay), and the alarms that fall due go off in their order, as the alarm
     * manager sends them. The looper runs as in [wait], so the app's chained timers, server calls and clips go on as a
     * person waits; only a stretch past five minutes (the next day's reminder) runs its first five seconds so, then jumps.
     */
    fun passTime(seconds: Double) {
        var left = (seconds * 1000).toLong()
        while (true) {
            val due = rtcAlarms().minOfOrNull { it.triggerAtMs }?.let { maxOf(0L, it - System.currentTimeMillis()) }
            if (due == null || due > left) return runClock(left)
            runClock(due)
            left -= due
            val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
            rtcAlarms().filter { it.triggerAtMs <= System.currentTimeMillis() }.forEach { alarms.fireAlarm(it) }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun rtcAlarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { (it.type == AlarmManager.RTC || it.type == AlarmManager.RTC_WAKEUP) && it.operation != null }

    private fun runClock(ms: Long) {
        if (ms <= 0) return
        clockAhead += ms
        TimeZone.setDefault(DeviceZone(hostZone, clockAhead))
        // The alarms were set on the device's clock: on the host's they now come that much sooner.
        val manager = app.getSystemService(AlarmManager::class.java)
        for (a in rtcAlarms()) {
            if (a.intervalMs > 0) manager.setRepeating(a.type, a.triggerAtMs - ms, a.intervalMs, a.operation)
            else manager.set(a.type, a.triggerAtMs - ms, a.operation)
        }
        if (ms <= 300_000) return wait(ms / 1000.0)
        wait(5.0)
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms - 5000))
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The device's time zone when its clock is [ahead] of the host's: the host's zone, that much later. It keeps the
 *  host zone's id, so java.time (the stand-in server's calendar) still reads the host's time. */
private class DeviceZone(private val host: TimeZone, private val ahead: Long) : TimeZone() {
    init { id = host.id }
    override fun getOffset(era: Int, year: Int, month: Int, day: Int, dayOfWeek: Int, millis: Int) =
        host.getOffset(era, year, month, day, dayOfWeek, millis) + ahead.toInt()
    override fun getOffset(date: Long) = host.getOffset(date + ahead) + ahead.toInt()
    override fun setRawOffset(offsetMillis: Int) {}
    override fun getRawOffset() = host.rawOffset + ahead.toInt()
    override fun useDaylightTime() = host.useDaylightTime()
    override fun inDaylightTime(date: Date) = host.inDaylightTime(Date(date.time + ahead))
    override fun getDSTSavings() = host.dstSavings
}
