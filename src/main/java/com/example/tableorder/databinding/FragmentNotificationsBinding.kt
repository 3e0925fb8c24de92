/*
 * Inflates fragment_notifications and holds its root, the table list and the no-tables text.
 */
package com.example.tableorder.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tableorder.R

/** The view binding of fragment_notifications, written by hand as no Android Gradle plugin makes it. */
class FragmentNotificationsBinding private constructor(
    val root: View,
    val tableList: RecyclerView,
    val noTables: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentNotificationsBinding {
            // Inflated unattached so the parent only supplies layout parameters; it is added by
            // hand when attachToParent is true, and not at all if parent is null.
            val root = inflater.inflate(R.layout.fragment_notifications, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentNotificationsBinding(root, root.findViewById(R.id.table_list), root.findViewById(R.id.no_tables))
        }
    }
}
