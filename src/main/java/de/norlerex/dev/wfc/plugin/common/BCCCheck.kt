package de.norlerex.dev.wfc.plugin.common

/** Same as [String.checkBCC], for callers that pass the frame as argument. */
fun checkBCC(frame: String): Boolean = frame.checkBCC()
