/*
 * Labels the three choices from the companion constants and reports each tap through the hosting
 * activity, which must implement OnFragmentInteractionListener.
 */
package com.ixdalio.planmodulekotlin.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixdalio.planmodulekotlin.R

/**
 * The course-type choice over the list: all, required or optional. The host gets the choice, or ""
 * when the shade outside the choices is tapped.
 */
class CourseCategoryFilterFragment : Fragment() {

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(category_selected: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_course_category_filter, container, false)
        // The cast throws ClassCastException when the host does not implement the listener.
        val listener = activity as OnFragmentInteractionListener
        // The label shown is the same string sent to the host, so the host compares against these
        // constants.
        mapOf(R.id.filter_all to allString, R.id.filter_required to requiredString, R.id.filter_optional to notRequiredString)
                .forEach { (id, category) ->
                    view.findViewById<TextView>(id).apply {
                        text = category
                        setOnClickListener { listener.onFragmentInteraction(category) }
                    }
                }
        // The root catches taps on the shade. The choice TextViews have their own listeners and
        // consume their clicks, so they never send "".
        view.setOnClickListener { listener.onFragmentInteraction("") }
        return view
    }

    companion object {
        const val allString = "全部"
        const val requiredString = "必修"
        const val notRequiredString = "选修"

        fun newInstance() = CourseCategoryFilterFragment()
    }
}
