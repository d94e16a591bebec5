/*
 * Shows a list of question-and-answer pairs in which tapping a question shows or hides its answer.
 * ListAdapter diffs each submitted list with QuestionItemCallback. It creates rows through
 * QuestionViewHolder.from and binds each Question by resolving its string resource ids. Each
 * holder keeps its own expanded flag and restyles its views on every tap.
 */
package com.obnomex.app.multisession.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obnomex.app.R
import com.obnomex.app.databinding.ItemSessionQuestionBinding
import com.obnomex.app.multisession.model.Question
import com.obnomex.app.multisession.util.FontUtil

class QuestionsAdapter : ListAdapter<Question, QuestionsAdapter.QuestionViewHolder>(QuestionsAdapter.QuestionItemCallback()) {

    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        holder.setupWith(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
        return QuestionViewHolder.from(parent)
    }


    //region * ViewHolder
    class QuestionViewHolder(private val binding: ItemSessionQuestionBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Resolved on first use, so string lookups go through the context of the inflated row.
         */
        private val context by lazy { binding.root.context }
        private var isExpanded = false


        /**
         * Applies all three visual cues together so they never disagree: expanded means the answer
         * is visible, the question is bold and the arrow points up.
         */
        private fun setExpanded(expanded: Boolean) {
            this.isExpanded = expanded

            binding.answerText.isVisible = isExpanded
            binding.questionText.typeface = if (isExpanded) FontUtil.bold else FontUtil.regular

            val drawableRes = if (isExpanded) R.drawable.multisession_arrow_up else R.drawable.multisession_arrow_down
            binding.questionText.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRes, 0)
        }


        fun setupWith(question: Question) {
            // Both Question fields are string resource ids, so the text is looked up at bind time
            // rather than stored in the model.
            binding.answerText.text = context.getString(question.answer)
            binding.questionText.apply {
                text = context.getString(question.question)
                // Each tap inverts the holder's current flag; for example, false becomes true and
                // the answer appears.
                setOnClickListener { setExpanded(!isExpanded) }
            }
        }


        companion object {

            fun from(parent: ViewGroup): QuestionViewHolder {
                return QuestionViewHolder(
                    ItemSessionQuestionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                )
            }
        }
    }
    //endregion


    //region * Callback
    class QuestionItemCallback : DiffUtil.ItemCallback<Question>() {
        /**
         * Uses whole-value equality, so two Questions with the same two resource ids count as one
         * item.
         */
        override fun areItemsTheSame(oldItem: Question, newItem: Question): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: Question, newItem: Question): Boolean {
            return oldItem == newItem
        }
    }
    //endregion
}
