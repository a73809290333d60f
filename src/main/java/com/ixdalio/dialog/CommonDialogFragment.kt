/*
 * Shows a message dialog whose texts travel from a DialogBuilder through the fragment arguments,
 * so the framework restores them when it recreates the fragment. onCreateView reads them back and
 * binds each of the three buttons: a null text hides its button, and a button with text, on click,
 * hands the dialog to the matching listener method and then dismisses. The listener lives only in
 * a field set by setFragmentInteractionListener; with none set, a click just dismisses.
 */
package com.ixdalio.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ixdalio.qx.R

/**
 * A message with up to three buttons (negative, neutral, positive). A click tells the listener,
 * if one is set, and closes the dialog.
 */
class CommonDialogFragment : DialogFragment() {

    interface OnFragmentInteractionListener {
        fun onItemNegativeClick(dialog: Dialog?)
        fun onItemNeutralClick(dialog: Dialog?)
        fun onItemPositiveClick(dialog: Dialog?)
    }

    companion object {
        private const val ARG_MESSAGE = "message"
        private const val ARG_NEGATIVE = "negative"
        private const val ARG_NEUTRAL = "neutral"
        private const val ARG_POSITIVE = "positive"

        /**
         * The builder's fields are copied into the Bundle as they are; a null text stays null and
         * later hides its button.
         */
        fun newInstance(builder: DialogBuilder): CommonDialogFragment = CommonDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_MESSAGE, builder.message)
                putString(ARG_NEGATIVE, builder.negativeText)
                putString(ARG_NEUTRAL, builder.neutralText)
                putString(ARG_POSITIVE, builder.positiveText)
            }
        }
    }

    private var listener: OnFragmentInteractionListener? = null

    fun setFragmentInteractionListener(listener: OnFragmentInteractionListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_common, container, false)
        // requireArguments throws when the fragment was created without newInstance, because no
        // arguments exist then.
        val args = requireArguments()
        view.findViewById<TextView>(R.id.dialog_common_message).text = args.getString(ARG_MESSAGE)
        bind(view.findViewById(R.id.dialog_common_negative), args.getString(ARG_NEGATIVE)) { listener?.onItemNegativeClick(it) }
        bind(view.findViewById(R.id.dialog_common_neutral), args.getString(ARG_NEUTRAL)) { listener?.onItemNeutralClick(it) }
        bind(view.findViewById(R.id.dialog_common_positive), args.getString(ARG_POSITIVE)) { listener?.onItemPositiveClick(it) }
        return view
    }

    /**
     * Shared by all three buttons; only the text and the listener method differ between them.
     */
    private fun bind(button: Button, text: String?, click: (Dialog?) -> Unit) {
        if (text == null) {
            button.visibility = View.GONE
            return
        }
        button.text = text
        button.setOnClickListener {
            // The listener runs before dismiss, so it still receives the open dialog; getDialog
            // may return null, hence the nullable parameter.
            click(dialog)
            dismiss()
        }
    }
}
