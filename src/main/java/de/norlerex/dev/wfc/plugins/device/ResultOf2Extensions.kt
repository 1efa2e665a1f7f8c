package de.norlerex.dev.wfc.plugins.device

import kotnexlib.ResultOf2

/**
 * Wraps the receiver as a successful [ResultOf2].
 */
fun <T> T.asSuccess(): ResultOf2<T, Nothing> = ResultOf2.Success(this)

/**
 * Wraps the receiver as a failed [ResultOf2].
 */
fun <V> V.asFailure(): ResultOf2<Nothing, V> = ResultOf2.Failure(this)
