package de.welranex.zeitnachweis

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The view and all views under it, in screen order. */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

/** The texts shown in the view tree. */
fun View.texts(): List<String> = tree().filterIsInstance<TextView>().map { it.text.toString() }
