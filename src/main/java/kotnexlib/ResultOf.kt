package kotnexlib

/**
 * T is covariant, so Failure (a ResultOf<Nothing>) fits wherever any ResultOf<T> is expected.
 */
sealed class ResultOf<out T>{
    data class Success<T>(val value:T): ResultOf<T>()
    data class Failure(val message:String? , val throwable : Throwable? = null) : ResultOf<Nothing>()
}
