/*
 * Test helpers that drive checkout activities under Robolectric. waitFor pumps the main looper
 * until a condition yields a value. host and started create activities and record them in opened,
 * and closeAll destroys every recorded one. find searches the view tree for a shown TextView with
 * exactly the given text, and tap waits for that view before clicking it. Because opened is state
 * shared on an object, closeAll must run after every test that used host or started.
 */
package com.taptap.payment.checkout

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Drives the checkout page under Robolectric as a player would. */
object PageDriver {
    const val PAGE = "com.taptap.payment.checkout.page.checkout.CheckOutPageActivity"

    /** Runs the main looper until [what] gives a value (20 s at most). */
    fun <T> waitFor(what: () -> T?): T {
        // The deadline is wall-clock time, while idleFor advances Robolectric's clock by 100 ms
        // per pass; the 20 ms sleep lets work on other threads progress between passes.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            // Returns the first non-null value. A condition that gives null keeps the loop going,
            // so a callback's answer is waited on by reading a var that stays null until it is
            // set.
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Every activity built through host or started, kept so that closeAll can destroy them.
     */
    private val opened = mutableListOf<ActivityController<out Activity>>()

    /** A plain activity that the app's calls start from. */
    fun host(): ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup().also { opened.add(it) }

    /** The activity that [from] started next, created and resumed. */
    fun started(from: Activity, className: String): ActivityController<out Activity> {
        val intent: Intent = waitFor { shadowOf(from).nextStartedActivity }
        // Fails the test at once if the next started activity is of another class.
        assertEquals(className, intent.component?.className)
        return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity::class.java), intent).setup()
            .also { opened.add(it) }
    }

    /** Destroys the activities a test opened, so that none stays started for the next test. */
    fun closeAll() {
        opened.forEach { it.close() }
        opened.clear()
    }

    fun find(view: View, text: String): View? = when {
        // Only shown views count, and the whole text must match, so "Retry" does not match "Retry
        // later".
        view.isShown && view is TextView && view.text.toString() == text -> view
        // Searches depth-first in child order, and the first match wins: with two shown "Retry"
        // labels, the one in the earlier child is returned.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Clicks the shown view with [text] once it shows. */
    fun tap(activity: Activity, text: String) {
        waitFor { find(activity.window.decorView, text) }.performClick()
    }
}
