/*
 * Location screen with three buttons: one opens the Maps fragment, one opens ComoChegar and one
 * launches the augmented-reality activity. The AR launch is gated by
 * Utils.checkCameraAndLocationPermissions. When that check fails, the AR screen can only open
 * later from onRequestPermissionsResult, once the grant check passes for the PHOTO_PERMISSIONS
 * request.
 */
package pt.aldalor.sam_brasil.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.PHOTO_PERMISSIONS
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil._libraries.augmented_reality.ARActivity

class Localizacao: Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val rootView:View = inflater.inflate(R.layout.localizacao, container,false)

        rootView.findViewById<View>(R.id.call_bt).setOnClickListener { (activity as MainActivity).performTransaction(Maps()) }
        rootView.findViewById<View>(R.id.email_bt).setOnClickListener { (activity as MainActivity).performTransaction(ComoChegar()) }
        rootView.findViewById<View>(R.id.ar_button).setOnClickListener {
            // On false nothing starts here, and the callback below decides instead.
            if (Utils.checkCameraAndLocationPermissions(this))
                (activity as MainActivity).startNewIntent(ARActivity::class.java)
        }

        Utils.navigationBar(rootView,"Localização",requireActivity())
        return rootView
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    {
        // A failed grant check shows the denial toast whatever the request code. A passing check
        // only acts on PHOTO_PERMISSIONS.
        if(Utils.checkGrantedPermissions(grantResults))
        {
            if(requestCode == PHOTO_PERMISSIONS)
                (activity as MainActivity).startNewIntent(ARActivity::class.java) //Show AR
        }
        else
            Toast.makeText(activity, getString(R.string.acess_denied), Toast.LENGTH_SHORT).show()
    }
}
