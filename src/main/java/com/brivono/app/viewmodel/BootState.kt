package com.brivono.app.viewmodel

/** What the start destination is chosen from; ready turns true once both stored flags are read. */
data class BootState(val ready: Boolean = false, val onboarded: Boolean = false, val cardDone: Boolean = false)
