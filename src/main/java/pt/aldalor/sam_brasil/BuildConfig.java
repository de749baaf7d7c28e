package pt.aldalor.sam_brasil;

/**
 * Build settings of the app, written by hand in place of the class the Android build generates.
 */
public final class BuildConfig {
  public static final boolean HAS_ADMOB = false;
  public static final boolean HAS_NETWORKING = true;
  public static final boolean SEARCH_LISTVIEW_ACTIVE = true;
  /** Each theme is picked by a fixed index (MainMenu.kt, More.kt), so the order is fixed. */
  public static final String[] THEMES_ARRAY_NOT_PARSED = {
      "Noticias", "Artigos", "Galeria", "Contactos", "PoliticaPrivacidade", "Passatempos",
      "Quiz", "QuizRespostas", "Artistas", "ComoChegar", "Curiosidades", "Wallpaper", "Parceiros"
  };
  /** Base URL of the back office. */
  public static final String BACKOFFICE_URL = System.getProperty("backoffice.url", "http://127.0.0.1:8080/");
  /** Base URL of the YouTube Data API. */
  public static final String YOUTUBE_API_URL = System.getProperty("youtube.url", BACKOFFICE_URL);
}
