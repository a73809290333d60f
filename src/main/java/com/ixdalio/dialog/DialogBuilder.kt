package com.ixdalio.dialog

/**
 * The message and button texts of a CommonDialogFragment; a button left without text is hidden.
 */
class DialogBuilder {
    var message: String? = null
        private set
    var negativeText: String? = null
        private set
    var positiveText: String? = null
        private set
    var neutralText: String? = null
        private set

    fun setMessage(message: String): DialogBuilder = apply { this.message = message }

    fun setNegativeText(text: String): DialogBuilder = apply { negativeText = text }

    fun setPositiveText(text: String): DialogBuilder = apply { positiveText = text }

    fun setNeutralText(text: String): DialogBuilder = apply { neutralText = text }
}
