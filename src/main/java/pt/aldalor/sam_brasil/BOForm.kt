/*
 * Builds a questionnaire screen from stored info items of the quiz category, records the user's
 * answers as they interact, and posts them as one text payload. onCreateView fetches the questions
 * and hands each to addNewQuestion, which picks a builder by the item's subcategory name. Each
 * builder wires listeners that write into the shared answers map, keyed by question id. The map
 * must be created in onCreateView before any listener fires, since every handler dereferences it
 * with !!. On submit the map is read alongside the question list to build the payload, and the
 * back-office response decides between a success dialog and an error toast.
 */
package pt.aldalor.sam_brasil

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.main_menu.QUIZ_THEME
import pt.aldalor.sam_brasil.main_menu.QUIZ_THEME_ANSWERS

class BOForm : Fragment() {
    /**
     * Question kinds, matched against an item's subcategoryName through toString, so the
     * comparison uses these strings rather than the enum names; SINGLE_CHOICE matches
     * "SINGLECHOICE".
     */
    enum class AVAL_TYPES(private val value: String) {
        SMILES("SMILES"),
        TEXT("TEXT"),
        SINGLE_CHOICE("SINGLECHOICE"),
        MULTIPLE_CHOICE("MULTIPLECHOICE");

        override fun toString(): String {
            return value
        }
    }

    /**
     * Answer text per question id: the chosen option, trimmed typed text, a ';'-joined list of
     * checked options, or a smile number from "1" to "4". An entry is removed when its answer is
     * emptied, so the map holds only answered questions.
     */
    private var answers: MutableMap<Int, String>? = null
    /**
     * Payload built on submit and posted as the quiz answers.
     */
    private var answersToSend: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.avaliacao, container, false)
        requireArguments().getString("INFO_THEME")
        Utils.navigationBar(view, "QUESTIONÁRIO", requireActivity())
        answers = HashMap()
        answersToSend = ""
        val questions: MutableList<InfoItem> =
            App.instance.database.getInfoItemsFiltered(
                "category", QUIZ_THEME, -1, "orderValue", true
            )
        // Reversing here and then inserting every view at index 0 restores the fetched order:
        // [A,B,C] becomes [C,B,A], and inserting C, B, A each at the front yields A, B, C on
        // screen.
        questions.reverse()
        val containerLinear = view.findViewById<View>(R.id.container) as LinearLayout
        for (question in questions) {
            addNewQuestion(inflater, containerLinear, question)
        }
        view.findViewById<View>(R.id.submit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Submission needs at least one answered question; with none, only a toast is
                // shown.
                if (answers!!.isNotEmpty()) {
                    // Stays disabled until the response arrives so the form can't be posted twice
                    // at once; the callback enables it again.
                    view.findViewById<View>(R.id.submit).isEnabled = false
                    val dialog = ProgressDialog(activity)
                    dialog.isIndeterminate = true
                    // Cancelling the wait dialog leaves the screen, but the request keeps running,
                    // which is why its callback checks isAdded.
                    dialog.setOnCancelListener(object : DialogInterface.OnCancelListener {
                        override fun onCancel(di: DialogInterface) {
                            requireActivity().onBackPressed()
                        }
                    })
                    dialog.show()
                    // Called after show(): the dialog installs its own content when first shown,
                    // which would replace a layout set earlier.
                    dialog.setContentView(R.layout.wait)
                    // Reads the list back in ascending orderValue, so the payload lists questions
                    // in the same order as the screen; a resubmission after a failure starts afresh.
                    answersToSend = ""
                    // Every fetched question goes into the payload, including those addNewQuestion
                    // gave no view for a null or unknown type, which are then always unanswered.
                    // For "Q1" answered "2" and unanswered "Q2" the payload is
                    // "<p>Q1[WIT]2[WIT]</p><p>Q2[WIT](Não respondido)</p>".
                    for (question in questions.asReversed()) {
                        answersToSend += "<p>" + Utils.getValueFrom(
                            question.optionsStored,
                            "Question"
                        ) + SEPARATOR + (if (answers!!.containsKey(question.id)) answers!![question.id] + SEPARATOR else DEFAULT) + "</p>"
                    }
                    if (answersToSend!!.endsWith(SEPARATOR)) {
                        answersToSend = answersToSend!!.substring(
                            0,
                            answersToSend!!.lastIndexOf(SEPARATOR)
                        )
                    }
                    App.instance.backOffice.postInfo(
                        QUIZ_THEME_ANSWERS,
                        answersToSend!!,
                        object : Listener<Any?> {
                            override fun onResponse(response: Any?) {
                                // The response may arrive after the fragment has been detached,
                                // when getString and activity would fail, so nothing is touched
                                // then.
                                if (isAdded) {
                                    view.findViewById<View>(R.id.submit).isEnabled = true
                                    dialog.dismiss()
                                    // A null response takes the success path: a message whose
                                    // cancellation returns to the previous screen.
                                    if (response == null) {
                                        AlertDialog.Builder(activity!!)
                                            .setOnCancelListener(object :
                                                DialogInterface.OnCancelListener {
                                                override fun onCancel(di: DialogInterface) {
                                                    if (isAdded) activity!!.onBackPressed()
                                                }
                                            })
                                            .setMessage(getString(R.string.avaliacao_success))
                                            .show()
                                    } else {
                                        // Any non-null response shows a generic error, leaving the
                                        // form open with its answers kept for another try.
                                        Toast.makeText(
                                            activity,
                                            getString(R.string.error_message),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        })
                } else {
                    Toast.makeText(
                        activity,
                        getString(R.string.minimum_questions),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
        return view
    }

    /**
     * Builds the view for one question and puts it at the top of the container; items with a null
     * or unrecognised subcategory get no view and so can't be answered.
     */
    private fun addNewQuestion(
        inflater: LayoutInflater,
        containerLinear: LinearLayout,
        question: InfoItem
    ) {
        if (question.subcategoryName == null) return
        if (question.subcategoryName == AVAL_TYPES.SMILES.toString()) {
            containerLinear.addView(createSmilesQuestion(inflater, question), 0)
        } else if (question.subcategoryName == AVAL_TYPES.TEXT.toString()) {
            containerLinear.addView(createTextQuestion(inflater, question), 0)
        } else if (question.subcategoryName == AVAL_TYPES.SINGLE_CHOICE.toString()) {
            containerLinear.addView(createSingleChoiceQuestion(inflater, question), 0)
        } else if (question.subcategoryName == AVAL_TYPES.MULTIPLE_CHOICE.toString()) {
            containerLinear.addView(createMultipleChoiceQuestion(inflater, question), 0)
        }
    }

    /**
     * Builds a radio list from the ';'-separated Answers value, plus a free-text Other choice only
     * when the item has an Other value. If getValueFrom returns null for Answers, the !! throws.
     * Options are reversed and each added at index 0, so they show in stored order.
     */
    private fun createSingleChoiceQuestion(inflater: LayoutInflater, question: InfoItem): View {
        val options: View =
            inflater.inflate(R.layout.avaliacao_options_question, null)
        (options.findViewById<View>(R.id.title) as TextView).text =
            Utils.getValueFrom(question.optionsStored, "Question")
        val answerOptions =
            Utils.getValueFrom(question.optionsStored, "Answers")!!.split(";")
        val answersArrayList: java.util.ArrayList<String> = java.util.ArrayList(answerOptions)
        answersArrayList.reverse()
        for (answerOption in answersArrayList) {
            val radio: View =
                inflater.inflate(R.layout.radio_button, null)
            radio.tag = answerOption
            val radioButton = radio as RadioButton
            radioButton.text = answerOption
            radio.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Acts only for the listed options: it stores the option text as the answer,
                    // disables the Other field and hides the keyboard, leaving any typed text in
                    // the field.
                    if (v.id != options.findViewById<View>(R.id.radio_other).id) {
                        answers!![question.id] = radio.tag as String
                        options.findViewById<View>(R.id.other).isEnabled = false
                        val imm: InputMethodManager =
                            requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(
                            options.findViewById<View>(R.id.other).windowToken, 0
                        )
                    }
                }
            })
            val radioGroup: ViewGroup =
                options.findViewById<View>(R.id.radio_group) as ViewGroup
            radioGroup.addView(radio, 0)
        }
        val other = options.findViewById<View>(R.id.radio_other) as RadioButton
        val otherStr = Utils.getValueFrom(question.optionsStored, "Other")
        if (otherStr != null) {
            other.visibility = View.VISIBLE
            other.text = otherStr
            // Choosing Other clears its field; the cleared text reaches the watcher below, which
            // removes any answer an earlier option had set, so the question stays unanswered until
            // something is typed.
            other.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    options.findViewById<View>(R.id.other).isEnabled = true
                    (options.findViewById<View>(R.id.other) as EditText).setText("")
                    options.findViewById<View>(R.id.other).requestFocus()
                }
            })
            options.findViewById<View>(R.id.other).visibility = View.VISIBLE
            (options.findViewById<View>(R.id.other) as EditText).addTextChangedListener(object :
                TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                // Trimmed text becomes the answer; trim drops every character up to ' ' from both
                // ends, so whitespace-only input removes the entry instead.
                override fun afterTextChanged(s: Editable) {
                    if ((options.findViewById<View>(R.id.other) as EditText).text.toString()
                            .trim { it <= ' ' }.isNotEmpty()
                    ) {
                        answers!![question.id] =
                            (options.findViewById<View>(R.id.other) as EditText).text.toString()
                                .trim { it <= ' ' }
                    } else if (answers!!.containsKey(question.id)) {
                        answers!!.remove(question.id)
                    }
                }
            })
        } else {
            // Without an Other value both the choice and its field are hidden.
            other.visibility = View.GONE
            options.findViewById<View>(R.id.other).visibility = View.GONE
        }
        return options
    }

    /**
     * Builds one check box per ';'-separated option, in stored order, and toggles each option in a
     * ';'-joined answer string. Since options come from splitting on ';', none contains one, so
     * splitting the stored answer gives back whole options.
     */
    private fun createMultipleChoiceQuestion(inflater: LayoutInflater, question: InfoItem): View {
        val options: View =
            inflater.inflate(R.layout.bo_form_multiple_choice_question, null)
        (options.findViewById<View>(R.id.title) as TextView).text =
            Utils.getValueFrom(question.optionsStored, "Question")

        val answerOptions =
            Utils.getValueFrom(question.optionsStored, "Answers")!!.split(";")
        val answersArrayList: java.util.ArrayList<String> = java.util.ArrayList(answerOptions)
        answersArrayList.reverse()
        for (answerOption in answersArrayList) {
            val checkBox: View =
                inflater.inflate(R.layout.bo_form_check_box, null)
            checkBox.tag = answerOption
            val checkButton = checkBox as CheckBox
            checkButton.text = answerOption
            checkButton.typeface = ResourcesCompat.getFont(
                requireContext(),
                R.font.helvetica_font_xml
            )
            // The toggle follows whether the tag is in the stored string, not the box's checked
            // state. With "A;B;C", clicking B turns "A;B;C;" into "A;C;" and then "A;C"; clicking
            // A strips "A" and ";" to leave "B;C"; clicking the only option left empties the
            // string.
            checkBox.setOnClickListener {
                if (answers!!.containsKey(question.id)) {
                    if (!answers!![question.id]!!.split(";").contains(checkBox.tag as String)) {
                        answers!![question.id] =
                            answers!![question.id] + ";" + checkBox.tag as String
                    } else {
                        var newAnswer = answers!![question.id]!!
                        // Only the first option in the string has no leading ";", so it is removed
                        // with the ";" after it and the others are removed with the one before;
                        // each is matched whole, so an option inside another's text stays.
                        newAnswer = if (newAnswer.startsWith(checkBox.tag as String + ";") || newAnswer == checkBox.tag) {
                            newAnswer.removePrefix(checkBox.tag as String).removePrefix(";")
                        } else {
                            (newAnswer + ";").replace(
                                ";" + checkBox.tag as String + ";",
                                ";"
                            ).removeSuffix(";")
                        }
                        // An empty result means nothing is checked, so the question counts as
                        // unanswered again.
                        if (newAnswer.isNotEmpty()) {
                            answers!![question.id] = newAnswer
                        } else {
                            answers!!.remove(question.id)
                        }
                    }
                } else answers!![question.id] = checkBox.tag as String
            }
            val checkBoxGroup: ViewGroup =
                options.findViewById<View>(R.id.check_group) as ViewGroup
            checkBoxGroup.addView(checkBox, 0)
        }
        return options
    }

    /**
     * Free-text question whose titles come from fixed string resources rather than the item; the
     * trimmed text is the answer and blank text removes it.
     */
    private fun createTextQuestion(inflater: LayoutInflater, question: InfoItem): View {
        val textQuestion: View = inflater.inflate(R.layout.avaliacao_text_question, null)
        (textQuestion.findViewById<View>(R.id.title) as TextView).text =
            getString(R.string.comments_pt)
        (textQuestion.findViewById<View>(R.id.title_english) as TextView).text =
            getString(R.string.comments_en)
        (textQuestion.findViewById<View>(R.id.other) as EditText).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if ((textQuestion.findViewById<View>(R.id.other) as EditText).text.toString()
                        .trim { it <= ' ' }.isNotEmpty()
                ) {
                    answers!![question.id] =
                        (textQuestion.findViewById<View>(R.id.other) as EditText).text.toString()
                            .trim { it <= ' ' }
                } else if (answers!!.containsKey(question.id)) answers!!.remove(question.id)
            }
        })
        return textQuestion
    }

    /**
     * Four images found by the ids smile_1 to smile_4; clicking one shows it alone in its _act
     * drawable and stores its number, "1" to "4", as the answer, replacing any earlier choice.
     */
    private fun createSmilesQuestion(inflater: LayoutInflater, question: InfoItem): View {
        val smiles: View = inflater.inflate(R.layout.avaliacao_smiles_question, null)
        (smiles.findViewById<View>(R.id.title) as TextView).text =
            getString(R.string.opinion_pt)
        (smiles.findViewById<View>(R.id.title_english) as TextView).text =
            getString(R.string.opinion_en)
        for (i in 1..4) {
            val smile = smiles.findViewById<View>(
                resources.getIdentifier(
                    "smile_" + i, "id",
                    requireActivity().packageName
                )
            ) as ImageView
            smile.tag = "" + i
            smile.setOnClickListener {
                // Resets all four first so only the clicked one looks selected.
                clearAllSmiles(smiles)
                smile.setImageResource(
                    resources.getIdentifier(
                        "smile_" + i + "_act",
                        "drawable", requireActivity().packageName
                    )
                )
                answers!![question.id] = smile.tag as String
            }
        }
        return smiles
    }

    /**
     * Gives every smile the plain drawable named like its id, undoing any _act image.
     */
    private fun clearAllSmiles(smiles: View) {
        for (i in 1..4) {
            val smile = smiles.findViewById<View>(
                resources.getIdentifier(
                    "smile_" + i, "id",
                    requireActivity().packageName
                )
            ) as ImageView
            smile.setImageResource(
                resources.getIdentifier(
                    "smile_" + i,
                    "drawable", requireActivity().packageName
                )
            )
        }
    }

    /**
     * SEPARATOR follows both the question text and an answer in the payload; DEFAULT is written
     * for an unanswered question, with no separator after it.
     */
    companion object {
        private const val SEMICOLON = ";"
        private const val SEPARATOR = "[WIT]"
        private const val DEFAULT = "(Não respondido)"
    }
}
