package torlatec

/**
 * T is invariant, so Failure only fits where ResultOf<Nothing> is expected.
 */
sealed class ResultOf<T>{
    data class Success<T>(val value:T): ResultOf<T>()
    data class Failure(val message:String? , val throwable : Throwable? = null) : ResultOf<Nothing>()
}
