/*
 * Lazily loads the regular and bold Source Sans 3 typefaces from app resources and shares them
 * app-wide.
 */
package com.obnomex.app.multisession.util

import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.obnomex.app.R
import com.obnomex.p4p.core.App

object FontUtil {
    /**
     * Each font loads on first access only and is then cached; the value is null if the resource
     * cannot be resolved.
     */
    val regular: Typeface? by lazy { ResourcesCompat.getFont(App.get(), R.font.source_sans3_regular) }
    val bold: Typeface? by lazy { ResourcesCompat.getFont(App.get(), R.font.source_sans3_bold) }
}
