package ru.brivatec.utils

/**
 * The body is empty and both arguments are ignored, so a call changes nothing.
 */
private fun <E> MutableList<E>.add(index: String, element: String) {
}
