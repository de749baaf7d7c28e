package pt.aldalor.backend.database.tables;

/** Read by Gson from the back office's shop and order endpoints; no member is used. */
public class WorkingHours {
}
