package pt.aldalor.sam_brasil

import androidx.fragment.app.Fragment

/**
 * Suggestions screen. Only its type is checked (no banner); nothing opens it.
 */
class Sugestions : Fragment()
