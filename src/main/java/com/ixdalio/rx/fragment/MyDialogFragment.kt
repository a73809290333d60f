package com.ixdalio.rx.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.ixdalio.qx.R

class MyDialogFragment : DialogFragment() {

    private var title: String = ""

    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing argument leaves the title empty rather than null.
            title = it.getString("title") ?: ""
        }
        // Back and outside touches do not close the dialog. Only the cancel button or the
        // listener's own handling can.
        isCancelable = false
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            // Queues a removal of this instance ahead of the add in super.show, so showing an
            // instance that is already added does not add it twice. Any exception is printed and
            // dropped, so the dialog may just not appear.
            val ft = manager.beginTransaction();
            ft.remove(this).commitAllowingStateLoss()
            super.show(manager, tag);
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_my_dialog, container, false)
        rootView.findViewById<Button>(R.id.dialog_commit_button).setOnClickListener{
            // This does not dismiss; the listener gets the dialog and must close it itself.
            listener?.onDialogPositiveClick(this, title)
        }
        rootView.findViewById<Button>(R.id.dialog_cancel_im).setOnClickListener {
            dismiss()
        }
        rootView.findViewById<TextView>(R.id.dialog_commit_message).text = title
        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only the hosting context is checked, so a parent fragment implementing the listener is
        // not enough.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so a detached dialog holds no reference to its activity. Clicks after this do
        // nothing.
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun onDialogPositiveClick(dialogFragment : MyDialogFragment, title: String)
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param title message shown in the dialog
         * @return A new instance of fragment MyDialogFragment.
         */
        @JvmStatic
        fun newInstance(title: String) =
            MyDialogFragment().apply {
                // Kept in arguments so the title survives recreation; onCreate reads it back.
                arguments = Bundle().apply {
                    putString("title", title)
                }
            }
    }
}
