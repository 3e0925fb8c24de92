/*
 * Shows each table as a one-line row and passes a tapped row's table to the listener; updateData
 * swaps in a new list and redraws every row.
 */
package com.example.tableorder.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tableorder.R
import com.example.tableorder.models.Table

/** One row per table that has orders: its number and how many orders. */
class NotificationAdapter(
    private var tables: List<Table>,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<NotificationAdapter.TableViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(table: Table)
    }

    class TableViewHolder(val rowText: TextView) : RecyclerView.ViewHolder(rowText)

    /**
     * The cast needs table_row's root view to be a TextView, or it throws ClassCastException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableViewHolder =
        TableViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.table_row, parent, false) as TextView)

    override fun onBindViewHolder(holder: TableViewHolder, position: Int) {
        val table = tables[position]
        holder.rowText.text = "Table ${table.number}, orders: ${table.orders.size}"
        /**
         * Set on every bind, so a recycled row reports the table it now shows.
         */
        holder.rowText.setOnClickListener { listener.onItemClick(table) }
    }

    override fun getItemCount(): Int = tables.size

    fun updateData(tables: List<Table>) {
        this.tables = tables
        notifyDataSetChanged()
    }
}
