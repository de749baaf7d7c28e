/*
 * Builds a context whose resources resolve in a chosen locale, for an activity to wrap its base
 * context with.
 */
package pt.aldalor.sam_brasil._libraries

import android.content.Context
import java.util.Locale

/**
 * Wraps a context so that its resources resolve in the given locale.
 */
class ContextWrapper(base: Context) : android.content.ContextWrapper(base) {

    companion object {
        fun wrap(context: Context, locale: Locale): ContextWrapper {
            // A copy, so the base context's own configuration is left as it was.
            val config = android.content.res.Configuration(context.resources.configuration)
            config.setLocale(locale)
            return ContextWrapper(context.createConfigurationContext(config))
        }
    }
}
