package com.garbelia.connect.fragments

/**
 * Bundle keys for the dialog's title and message arguments.
 */
private const val ARG_TITLE = "ARG_TITLE"
private const val ARG_MESSAGE = "ARG_MESSAGE"
