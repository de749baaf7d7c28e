/*
 * Fragment that shows a user's profile from string arguments: name, company, title, email, phone
 * and a photo address. Arguments must be set before the view is created. Each text view is set
 * only when its argument is present, so missing values leave the layout's text in place. It also
 * sets up the navigation bar through Utils and loads the photo with Glide.
 */
package pt.aldalor.sam_brasil.networking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils

class UserDetail : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.user_detail, container, false)


        // Throws if the fragment was created without arguments.
        val bundle = arguments!!

        val nome = bundle.getString("nome")
        val nomeempresa = bundle.getString("empresa")
        val jobtitle = bundle.getString("cargo")
        val userImage = bundle.getString("foto")
        val email = bundle.getString("email")
        val telefone = bundle.getString("telefone")

        val usernameField = view.findViewById<View>(R.id.username) as TextView
        if (nome != null) {
            usernameField.text = nome
        }


        val empresa = view.findViewById<View>(R.id.empresa) as TextView
        if (nomeempresa != null) {
            empresa.text = nomeempresa
        }

        val cargo = view.findViewById<View>(R.id.cargo) as TextView
        if (jobtitle != null) {
            cargo.text = jobtitle
        }

        val emailField = view.findViewById<View>(R.id.email) as TextView
        if (email != null) {
            emailField.text = email
        }

        val tel = view.findViewById<View>(R.id.phoneNumber) as TextView
        // The literal string "null" is also treated as missing, so the phone view keeps its layout
        // text.
        if (telefone != null && telefone != "null") {
            tel.text = telefone
        }

        // Needs the fragment to be attached; activity!! throws otherwise.
        Utils.navigationBar(view, getString(R.string.menu_perfil), activity!!)



        // Glide ties the load to this fragment's lifecycle and crops the image to a circle before
        // placing it in the photo view.
        Glide.with(this)
                .load(userImage)
                .apply(RequestOptions.circleCropTransform())
                .into(view.findViewById<View>(R.id.userphoto) as ImageView)





        // Reads back what each view now shows: the argument value, or the layout's text when it
        // was missing.
        val user = usernameField.text.toString()
        val contato = tel.text.toString()
        val mail = emailField.text.toString()
        val cargo_user = cargo.text.toString()
        val empresa_user = empresa.text.toString()

        return view

    }

}
