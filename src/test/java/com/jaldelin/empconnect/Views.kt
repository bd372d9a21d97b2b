package com.jaldelin.empconnect

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

fun Activity.views(): List<View> {
    fun walk(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { walk(group.getChildAt(it)) } } ?: emptyList())
    return walk(findViewById<View>(android.R.id.content)!!)
}

fun Activity.texts(): List<String> = views().filter { it is TextView && it !is EditText && it !is Button }.map { (it as TextView).text.toString() }

fun Activity.button(text: Int): Button = views().filterIsInstance<Button>().single { it.text == getString(text) }

fun Activity.field(hint: Int): EditText = views().filterIsInstance<EditText>().single { it.hint == getString(hint) }
