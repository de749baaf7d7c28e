package kotlinx.android.synthetic.main.top_five_container.view

import android.view.View
import android.widget.LinearLayout

import pt.aldalor.sam_brasil.R

/** The view of layout top_five_container that the top-five panels read as a property (Kotlin 2 has no synthetics). */
val View.child_container: LinearLayout
    get() = findViewById(R.id.child_container)
