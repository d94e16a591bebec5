/*
 * Dialog fragment that lists resorts in a RecyclerView and positions itself relative to an anchor
 * view. Tapping an entry reports it to the listener and closes the dialog. The adapter is created
 * lazily and keeps its own copy of the items. Because of this, setRessorts works whether or not
 * the view exists yet, and onCreateView attaches that same adapter. setAnchorView sets the
 * position through the base class's sticky-positioning helpers.
 */
package com.obnomex.app.htmlreader

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obnomex.app.R
import com.obnomex.app.gui.AnimatedPositionableDialogFragment

class HtmlResortsListFragment : AnimatedPositionableDialogFragment() {
    interface ResortClickListener {
        fun onClick(resort: HtmlActivity.RessortItem)
    }

    /**
     * Optional; when unset, a tap only dismisses the dialog.
     */
    private var clickListener: ResortClickListener? = null

    fun setClickListener(listener: ResortClickListener) {
        clickListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_html_resorts_list, container, false).apply {
            findViewById<RecyclerView>(R.id.resorts_list)?.run {
                adapter = this@HtmlResortsListFragment.resortsAdapter
            }
        }
    }

    private val resortsAdapter by lazy {
        ResortsAdapter()
    }

    fun setRessorts(ressorts: List<HtmlActivity.RessortItem>) {
        this.resortsAdapter.setItems(ressorts)
    }

    inner class ResortsAdapter : RecyclerView.Adapter<ResortsAdapter.ResortViewHolder>() {
        private val items = mutableListOf<HtmlActivity.RessortItem>()

        @SuppressLint("NotifyDataSetChanged")
        fun setItems(newItems: List<HtmlActivity.RessortItem>) {
            // Copies the entries into the adapter's own list, so later changes to the caller's
            // list do not show until setItems runs again. Every row is then refreshed.
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResortViewHolder {
            return ResortViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_html_resort, parent, false))
        }

        override fun onBindViewHolder(holder: ResortViewHolder, position: Int) {
            holder.setupWith(items[position])
        }

        inner class ResortViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Creating the holder throws if the item_html_resort layout has no resort_item view.
             */
            private val resortLabel = itemView.findViewById<TextView>(R.id.resort_item)!!
            fun setupWith(resort: HtmlActivity.RessortItem) {
                resortLabel.text = resort.page.title
                resortLabel.setOnClickListener {
                    // The listener is read when the tap happens, so a listener set after binding
                    // still gets the click.
                    clickListener?.onClick(resort)
                    dialog?.dismiss()
                }
            }
        }
    }

    override fun setAnchorView(anchorView: View) {
        val targetWidth = anchorView.resources.getDimensionPixelSize(R.dimen.ressorts_list_width)
        // The spacing dimension is negated before it is passed as the vertical offset from the
        // anchor's bottom.
        val topSpacing = -anchorView.resources.getDimensionPixelSize(R.dimen.ressorts_list_top_spacing)
        // Horizontally, the dialog is centred on the anchor with no offset and takes the fixed
        // list width.
        setPositionXStickyTo(anchorView, Gravity.CENTER, 0, targetWidth)
        setPositionYStickyTo(anchorView, Gravity.BOTTOM, topSpacing, Integer.MIN_VALUE)
    }
}
