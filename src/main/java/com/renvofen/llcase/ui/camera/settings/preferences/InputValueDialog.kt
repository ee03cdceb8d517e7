/*
 * Builds and shows a text-entry dialog for an InputPreferences, using the context of the given
 * PreferenceView. The EditText is set up from the preference's value, maxLength, hint and digits.
 * It sits in a FrameLayout so its side margins apply. On OK the typed text is stored in the
 * preference, the view is refreshed and notifyChange reports through a toast. The OK button is
 * enabled only while the text is at least minLength long.
 */
package com.renvofen.llcase.ui.camera.settings.preferences

import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import m.mifan.acase.core.preferences.InputPreferences
import m.mifan.acase.core.preferences.PreferenceView

class InputValueDialog(private val preferences: InputPreferences,
                       private val preferenceView: PreferenceView) {

    fun show() {
        val context = preferenceView.getView().context
        attachView(context, preferences, preferenceView)
    }

    private fun attachView(context: Context,
                           preferences: InputPreferences,
                           preferenceView: PreferenceView) {
        val text = EditText(context)
        val dm = context.resources.displayMetrics
        // Converts 20dp to pixels for the current density, e.g. 60 px on a screen with density
        // 3.0.
        val margin: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                    20.0f,
                                                    dm)
            .toInt()
        val layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.leftMargin = margin
        layoutParams.rightMargin = margin

        text.layoutParams = layoutParams
        text.setText(preferences.value)
        // A maxLength of -1 means no limit; otherwise a LengthFilter stops input at maxLength
        // characters.
        if (preferences.maxLength != -1) {
            text.filters = arrayOf(InputFilter.LengthFilter(preferences.maxLength))
        }
        if (preferences.hint.isNotEmpty()) {
            text.hint = preferences.hint
        }
        if (preferences.digits.isNotEmpty()) {
            // Limits typing to the characters in digits, while the input type reported to the
            // keyboard is the password variation.
            text.keyListener = object : DigitsKeyListener() {
                override fun getInputType(): Int {
                    return InputType.TYPE_TEXT_VARIATION_PASSWORD
                }

                override fun getAcceptedChars(): CharArray {
                    return preferences.digits.toCharArray()
                }
            }
        }
        val builder = AlertDialog.Builder(context)
            .setTitle(preferences.title)
        val view = FrameLayout(context)
        view.addView(text)
        val okButton = builder.setView(view)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                preferences.copy()
                preferences.value = text.text.toString()
                preferenceView.updatePreference(preferences)
                preferences.notifyChange(resultFeedback = TipsResultFeedback(context))
                dialog.cancel()
            })
            .show()
            .findViewById<View>(android.R.id.button1)
        // Sets the starting state from the current value, e.g. minLength 4 with value "ab" opens
        // with OK disabled.
        if (preferences.minLength != -1 && okButton != null) {
            okButton.isEnabled = preferences.value.length >= preferences.minLength
        }

        text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (okButton != null) {
                    // With minLength -1 the comparison always holds, so OK stays enabled;
                    // otherwise the button follows each edit.
                    okButton.isEnabled = s.length >= preferences.minLength
                }
            }
        })
    }
}
