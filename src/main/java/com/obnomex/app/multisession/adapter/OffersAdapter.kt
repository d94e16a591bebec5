/*
 * RecyclerView adapter that shows a list of offer strings, one text row each. ListAdapter diffs
 * each submitted list against the previous one using OfferItemCallback, and rows are bound through
 * OfferViewHolder.
 */
package com.obnomex.app.multisession.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obnomex.app.databinding.ItemSessionOfferBinding

class OffersAdapter : ListAdapter<String, OffersAdapter.OfferViewHolder>(OffersAdapter.OfferItemCallback()) {

    override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {
        holder.setupWith(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferViewHolder {
        // Every row has the same layout, so viewType is not used.
        return OfferViewHolder.from(parent)
    }


    //region * ViewHolder
    class OfferViewHolder(private val binding: ItemSessionOfferBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * The row is the root TextView itself and shows the offer line as is.
         */
        fun setupWith(offer: String) {
            binding.root.text = offer
        }


        companion object {

            fun from(parent: ViewGroup): OfferViewHolder {
                // attachToRoot is false because RecyclerView adds the row to its parent itself.
                return OfferViewHolder(
                    ItemSessionOfferBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                )
            }
        }
    }
    //endregion


    //region * Callback
    class OfferItemCallback : DiffUtil.ItemCallback<String>() {
        override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
            // A string is its own identity, so equal text means the same row. Example: going from
            // ["a", "b"] to ["b", "c"] removes "a", keeps "b" and inserts "c".
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: String, newItem: String): Boolean {
            // Equal strings have nothing that differs, so a kept row is never rebound.
            return oldItem == newItem
        }
    }
    //endregion
}
