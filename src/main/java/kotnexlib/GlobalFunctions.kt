package kotnexlib

fun <T> measureTimeMillisAndReturn(block: () -> T): ResultTimeMeasure<T> {
    // Wall-clock time, so a system clock change during the block can skew the result or make it
    // negative.
    val start = System.currentTimeMillis()
    val result = block()
    val time = System.currentTimeMillis() - start
    return ResultTimeMeasure<T>(result = result, timeMillis = time)
}

/**
 * Executes the provided action repeatedly until a non-null result is obtained.
 *
 * @param onNull An optional callback that is invoked when the result is null (default is null).
 * @param action A lambda representing the action to be executed which returns a result.
 * @return The first non-null result obtained from the action.
 */
inline fun <T> doUntilNotNull(noinline onNull: (() -> Unit)? = null, action: () -> T): T {
    // Never ends if action keeps returning null, and there is no delay between attempts.
    while (true) {
        val result = action()
        if (result != null) {
            return result
        } else{
            onNull?.invoke()
        }
    }
}

/**
 * Same as measureTimeMillisAndReturn, but inline, so the block may return from the calling
 * function.
 */
inline fun <T> measureTime(block: () -> T): ResultTimeMeasure<T> {
    val start = System.currentTimeMillis()
    val result = block()
    val time = System.currentTimeMillis() - start
    return ResultTimeMeasure(result = result, timeMillis = time)
}
