package pt.aldalor.sam_brasil.main_menu

import pt.aldalor.sam_brasil.BuildConfig

/** Número máximo de elementos */
const val MAX_ELEMENTS: Long = 5

/** Chave do subtítulo */
const val SUBTITLE = "Subtitle"

/** Chave do link do vídeo */
const val NEWS_LINK = "Video Link"

/** Tema das notícias */
val NEWS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]

/** Tema das perguntas do Quiz */
val QUIZ_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[6]

/** Tema das respostas do Quiz */
val QUIZ_THEME_ANSWERS = BuildConfig.THEMES_ARRAY_NOT_PARSED[7]

/** Tema das Informações sobre artistas */
val ARTISTAS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[8]

/** Tema das Informações sobre como chegar */
val COMOCHEGAR_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[9]

/** Tema das Informações sobre curiosidades */
val CURIOSIDADES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[10]

/** Tema do wallpaper */
val WALLPAPER_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[11]

/** Tema das Informações sobre Parceiros */
val PARCEIROS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[12]

/** Intervalo de tempo */
const val TIME_INTERVAL = 5000
