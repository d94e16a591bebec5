package com.obnomex.app.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class UnderlinedTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet ?= null)
    : AppCompatTextView(context, attrs) {

    private val spaceAboveUnderline = 15f

    private val underlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The colour is read once, when the paint is created, so later text colour changes do
            // not recolour the line.
            color = currentTextColor
            strokeWidth = 2f
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The line starts at the left padding and is as long as the whole text measured as one
        // line, whatever the gravity or wrapping.
        val textLength = paint.measureText(text.toString())
        val y = baseline.toFloat() + spaceAboveUnderline
        canvas.drawLine(paddingLeft.toFloat(), y, paddingLeft + textLength, y, underlinePaint)
    }
}
