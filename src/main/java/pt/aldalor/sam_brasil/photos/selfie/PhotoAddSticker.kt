package pt.aldalor.sam_brasil.photos.selfie

import androidx.fragment.app.Fragment

/**
 * Sticker screen of the selfies. Only its type is checked (no banner); nothing opens it.
 */
class PhotoAddSticker : Fragment()
