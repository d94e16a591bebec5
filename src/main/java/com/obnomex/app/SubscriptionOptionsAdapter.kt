/*
 * Shows the subscription purchase options for one issue as a list where only the row at
 * expandedPosition is marked expanded, revealing its option texts and buy button. onBindViewHolder
 * sets each item's expanded flag from that position, binds the row, and wires a row tap to toggle
 * expansion and a buy tap to onItemClicked with the item's AboProduct. Each holder registers with
 * EV for "evAboProductSkuLoadingDone" when bound; if binding starts a price load, uiEvent later
 * writes the loaded price into the row whose product id matches. DiffUtil treats items with equal
 * product as the same row and compares their contents with equality.
 */
package com.obnomex.app

import android.annotation.SuppressLint
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obnomex.app.databinding.ItemBuyBinding
import com.obnomex.app.model.Button
import com.obnomex.app.model.Description
import com.obnomex.events.EV
import com.obnomex.events.EvReceiver
import com.obnomex.p4p.model.AboProduct
import com.obnomex.p4p.model.Issue
import com.obnomex.util.SimpleGMTDateFormat
import java.util.Locale

/**
 * The suppression covers toggleExpanded, which rebinds the whole list instead of notifying single
 * rows.
 */
@SuppressLint("NotifyDataSetChanged")
class SubscriptionOptionsAdapter(
    private val mIssue: Issue,
    private val onItemClicked: (AboProduct) -> Unit
) : ListAdapter<Button, SubscriptionOptionsAdapter.ItemViewHolder>(ItemDiffCallback()) {

    /**
     * Starts at 0, so the first row opens expanded; -1 means no row is expanded.
     */
    private var expandedPosition: Int = 0

    private fun toggleExpanded(position: Int, view: View) {
        // Tapping the open row closes it, and tapping another row moves the expansion there: with
        // 2 open, tapping 2 gives -1 and tapping 1 gives 1.
        expandedPosition = if (expandedPosition == position) -1 else position
        // Rebinding every row lets both the previously open row and the newly opened row pick up
        // their new state.
        notifyDataSetChanged()
    }

    private fun onBuyClick(button: Button, view: View) {
        // Rows whose item has no aboProduct ignore the buy tap.
        button.aboProduct?.let(onItemClicked)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = getItem(position)
        // The expanded flag is written onto the model item and recomputed on every bind, so bind()
        // reads it from there.
        item.isExpanded = expandedPosition == position
        holder.bind(mIssue, item, itemCount)

        // The lambda captures the position this row was bound at, which is the value compared with
        // expandedPosition.
        holder.itemView.setOnClickListener {
            toggleExpanded(position, it)
        }

        holder.binding.buySubscription.setOnClickListener {
            onBuyClick(item, it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val binding = ItemBuyBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ItemViewHolder(binding)
    }

    class ItemViewHolder(val binding: ItemBuyBinding) : RecyclerView.ViewHolder(binding.root),
        EvReceiver {
        /**
         * Holds the bound item so uiEvent can tell whether a loading-done event belongs to this
         * row's product.
         */
        private var itemData: com.obnomex.app.model.Button? = null

        private fun configureMultipleOptions(
            binding: ItemBuyBinding,
            description: List<Description>,
            issueDateString: String
        ) {
            // Only the first entry gets the date placeholder replaced; the second and third are
            // shown as given, with empty text if missing, yet stay visible.
            binding.buyOption1.apply {
                visibility = View.VISIBLE
                text = Html.fromHtml(
                    description[0].text.replace("{\$date}", issueDateString)
                )
            }
            binding.buyOption2.apply {
                visibility = View.VISIBLE
                text = Html.fromHtml(description.getOrNull(1)?.text ?: "")
            }
            binding.buyOption3.apply {
                visibility = View.VISIBLE
                text = Html.fromHtml(description.getOrNull(2)?.text ?: "")
            }
        }

        /**
         * Used when exactly one description exists; the second and third option views are hidden.
         */
        private fun configureSingleOption(
            binding: ItemBuyBinding,
            text: String,
            issueDateString: String
        ) {
            binding.buyOption1.apply {
                visibility = View.VISIBLE
                this.text = Html.fromHtml(text.replace("{\$date}", issueDateString))
            }
            binding.buyOption2.visibility = View.GONE
            binding.buyOption3.visibility = View.GONE
        }

        fun bind(mIssue: Issue, item: com.obnomex.app.model.Button, itemCount: Int) {
            itemData = item

            // Registration lets this holder receive the result of the loadPrice call made further
            // down.
            EV.register("evAboProductSkuLoadingDone", this@ItemViewHolder)

            // Configure buyRecommendation TextView
            with(binding.buyRecommendation) {
                text = item.headline
                visibility =
                    if (item.headline.isNullOrEmpty()) View.GONE else View.VISIBLE
            }

            // Configure price TextViews
            item.price?.let { price ->
                binding.buyAmountPerIssue.text = price.headline
                binding.buyDiscount.text = price.discount
                binding.buyHelp.text = price.help
                binding.buyAmountPerIssue.visibility = View.VISIBLE
                binding.buyDiscount.visibility = View.VISIBLE
                binding.buyHelp.visibility = View.VISIBLE
            } ?: run {
                binding.buyAmountPerIssue.visibility = View.GONE
                binding.buyDiscount.visibility = View.GONE
                binding.buyHelp.visibility = View.GONE
            }

            // Configure buyMonthlySubscription TextView
            binding.buyMonthlySubscription.text = item.title

            // The issue release date is formatted as day.month.year for insertion into the first
            // option text.
            val issueDateString =
                SimpleGMTDateFormat("dd.MM.yyyy", Locale.getDefault()).format(mIssue.releaseDateFull)

            if (item.description.isNotEmpty()) {
                binding.buyGroupOption1.visibility = View.VISIBLE

                // A single entry goes to configureSingleOption; two or more go to
                // configureMultipleOptions, which fills at most three views.
                when (item.description.size) {
                    1 -> {
                        val text = item.description[0].text
                        configureSingleOption(binding, text, issueDateString)
                    }

                    else -> {
                        val description = item.description
                        configureMultipleOptions(binding, description, issueDateString)
                    }
                }
            } else {
                binding.buyGroupOption1.visibility = View.GONE
            }

            item.aboProduct?.let { aboProduct ->

                val noPrice = aboProduct.price.isNullOrBlank() ||
                        aboProduct.price.equals("--", true)
                // A missing SKU also triggers a price load, even if a price string is present.
                val noSku = aboProduct.sku == null

                // The loaded price arrives asynchronously through uiEvent rather than being read
                // back here.
                if (noSku || noPrice) {
                    aboProduct.loadPrice()
                }

                // A blank price or "--", in any letter case, shows no text instead of the
                // placeholder.
                binding.buyAmount.apply {
                    text = if (aboProduct.price.isNullOrBlank() || aboProduct.price.equals(
                            "--",
                            true
                        )
                    ) {
                        null
                    } else {
                        aboProduct.price
                    }
                }
            }

            // Set expanded state of buyExpand
            binding.buyExpand.isActivated = item.isExpanded

            // Set visibility of buyOptionsLayout
            binding.buyOptionsLayout.visibility = if (item.isExpanded) View.VISIBLE else View.GONE

            // Set visibility of buySubscription Button
            binding.buySubscription.visibility = if (item.isExpanded) View.VISIBLE else View.GONE

            // Apply the slide animation to the options and the subscribe button
            val animation =
                AnimationUtils.loadAnimation(binding.root.context, R.anim.slide_from_bottom)
            // Both animations start on every bind, including rows whose views were just set to
            // GONE.
            binding.buyOptionsLayout.startAnimation(animation)
            binding.buySubscription.startAnimation(animation)


            // Set visibility of buyExpand
            binding.buyExpand.visibility = if (itemCount > 1) View.VISIBLE else View.GONE

            // With a single option the row cannot be tapped and the expand indicator is hidden, so
            // it stays in whatever state expandedPosition gives it.
            itemView.isEnabled = itemCount > 1
            binding.buyExpand.isEnabled = itemCount > 1
        }

        override fun uiEvent(eventName: String?, data: Any?): Boolean {
            if (eventName.equals(
                    "evAboProductSkuLoadingDone",
                    true
                ) && data is AboProduct
            ) {
                // Events for other products are ignored so each row shows only its own price.
                val productId = itemData?.aboProduct?.productId
                val compareId = data.productId

                if (productId == compareId) {
                    binding.buyAmount.apply {
                        // Here only a blank price or exactly "--" is cleared, so a differently
                        // cased "--" would be shown as the price.
                        text = if (data.price.isNullOrBlank() || data.price.equals("--")) {
                            null
                        } else {
                            data.price
                        }
                    }
                }
            }

            // Every event is reported as handled, whether or not it matched this row.
            return true
        }
    }

    companion object {
        class ItemDiffCallback : DiffUtil.ItemCallback<com.obnomex.app.model.Button>() {
            override fun areItemsTheSame(
                oldItem: com.obnomex.app.model.Button,
                newItem: com.obnomex.app.model.Button
            ): Boolean {
                // Rows are matched by product, so a changed price or title on the same product
                // updates that row rather than replacing it.
                return oldItem.product == newItem.product
            }

            override fun areContentsTheSame(
                oldItem: com.obnomex.app.model.Button,
                newItem: com.obnomex.app.model.Button
            ): Boolean {
                // Content equality depends on Button's equals, which also sees the isExpanded flag
                // set during binding.
                return oldItem == newItem
            }
        }
    }
}
