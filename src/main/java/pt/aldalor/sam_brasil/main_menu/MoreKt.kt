@file:JvmName("MoreKt")

package pt.aldalor.sam_brasil.main_menu

import pt.aldalor.sam_brasil.BuildConfig

/**
 * Each theme is picked by a fixed index, so the array order must match these positions.
 */
val CONTACTS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[3]
val GALERIA_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[2]
val ARTIGOS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[1]
val PASSATEMPOS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[5]
