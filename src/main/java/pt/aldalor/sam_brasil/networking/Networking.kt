/*
 * Shows the Networking menu and routes its three buttons, with every action depending on the host
 * being MainActivity. Profile opens UserProfile. The QR button starts QRreader right away when the
 * photo permission check passes, or later from onRequestPermissionsResult once PHOTO_PERMISSIONS
 * is granted. The network button opens NetworkingList only when a stored username exists, and
 * otherwise shows a login warning.
 */
package pt.aldalor.sam_brasil.networking

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.DO_NOTHING
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.PHOTO_PERMISSIONS
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil.user_profile.UserProfile

/**
 * Fragmento que gere o menu de Networking.
 */

class Networking : Fragment() {

    //Activity do Networking
    private var activity : Activity? = null

    /**
     * Builds the menu from networking_menu and sets the navigation bar title; getActivity()!!
     * throws if the fragment is not attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.networking_menu, container, false)
        Utils.navigationBar(rootView, "Networking", getActivity()!!)

        // Cached because the profile button listener reads this field instead of calling
        // getActivity().
        activity = getActivity()

        val profileButton = rootView.findViewById<View>(R.id.perfil) as Button

        val qrCodeButton = rootView.findViewById<View>(R.id.qrcode) as Button

        val networkButton = rootView.findViewById<View>(R.id.rede) as Button

        //Abrir o perfil
        profileButton.setOnClickListener {
            //Aceder ao fragmento do perfil
            (activity as MainActivity).performTransaction(UserProfile())
        }

        //Chamar o QRreader
        qrCodeButton.setOnClickListener {
            // If this returns false nothing opens now, and QRreader can then start only from
            // onRequestPermissionsResult.
            if(Utils.checkPhotoPermissions(this)){
                (getActivity() as MainActivity).startNewIntent(QRreader::class.java)
            }
        }

        //Ver a rede
        networkButton.setOnClickListener {

            // A missing key returns the "" default, so an absent and an empty username both count
            // as not logged in.
            val username = App.instance.preferences.getString("Username","")

            //Verifica que existe nome de utilizador
            if(username != ""){
                (getActivity() as MainActivity).performTransaction(NetworkingList())
            } else {

                //Avisar que é necessário iniciar sessão
                Utils.showDialog(getActivity()!!, getString(R.string.no_login), DO_NOTHING)

            }

        }

        return rootView
    }

    /**
     * Only PHOTO_PERMISSIONS is acted on, and any other request code is ignored after the super
     * call.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode){

            //Permissões da câmara
            PHOTO_PERMISSIONS -> {

                //Se permissões concedidas
                if(Utils.checkGrantedPermissions(grantResults)){

                    //Chamar o QRreader
                    (getActivity() as MainActivity).startNewIntent(QRreader::class.java)

                }
            }
        }
    }

}
