package com.example.tableorder

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test

/**
 * The app's start on this machine (see README): MainActivity under Robolectric against the stubs/
 * server, signed in as -Dtableorder.user with -Dtableorder.password; prints what the screen shows.
 */
class Start : AppTest() {

    @Test
    fun run() {
        signIn(System.getProperty("tableorder.user", "amina"), System.getProperty("tableorder.password", "waiter1"))
        val noTables = activity.findViewById<View>(R.id.no_tables)
        idleUntil {
            latestMessage() != null || activity.findViewById<TextView>(R.id.dashboard_stats).text.isNotEmpty() &&
                (tableRows().childCount > 0 || noTables.visibility == View.VISIBLE)
        }
        println(shown(activity.window.decorView).joinToString("\n"))
        latestMessage()?.let { println(it) }
    }

    private fun shown(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }
}
