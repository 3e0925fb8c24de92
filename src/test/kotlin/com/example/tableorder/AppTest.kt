package com.example.tableorder

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tableorder.ui.login.AuthenticationState
import com.example.tableorder.ui.login.LoginViewModel
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.RestaurantServer
import java.io.File

/** Starts the stubs/ server for each test and drives MainActivity as a waiter does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: RestaurantServer
    lateinit var activity: MainActivity

    @Before
    fun startServer() {
        server = RestaurantServer(File(System.getProperty("tableorder.data", "stubs/data.json")))
        System.setProperty("tableorder.server", server.url)
        LoginViewModel.authenticationState.value = AuthenticationState.UNAUTHENTICATED
    }

    @After
    fun stopServer() = server.stop()

    fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it }

    fun signIn(username: String, password: String) {
        launch()
        activity.findViewById<EditText>(R.id.username).setText(username)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<Button>(R.id.login).performClick()
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    fun idleUntil(condition: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    fun tableRows(): RecyclerView = activity.findViewById(R.id.table_list)

    /** Clicks a table's row and waits for its bottom sheet; answers the sheet's order cards. */
    fun openTable(row: Int): RecyclerView {
        idleUntil { tableRows().childCount > row }
        tableRows().getChildAt(row).performClick()
        val cards = { activity.supportFragmentManager.findFragmentByTag("tag")?.view?.findViewById<RecyclerView>(R.id.ordersRecyclerView) }
        idleUntil { (cards()?.childCount ?: 0) > 0 }
        return cards()!!
    }

    /** The item rows of an order card, once the server has named and priced them all. */
    fun itemRows(card: View): List<View> {
        val items: RecyclerView = card.findViewById(R.id.order_items_recycler_view)
        idleUntil { items.childCount > 0 && (0 until items.childCount).all { items.getChildAt(it).text(R.id.item_price).isNotEmpty() } }
        return (0 until items.childCount).map { items.getChildAt(it) }
    }

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun latestMessage(): String? =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()
}
