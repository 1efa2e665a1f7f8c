package kotnexlib

/**
 * Failure's second value fills X; all parameters are covariant.
 */
sealed class ResultOf3<out T, out V, out X> {
    data class Success<T>(val value: T) : ResultOf3<T, Nothing, Nothing>()
    data class Failure<A, B>(val value: A, val value2: B) : ResultOf3<Nothing, A, B>()
}
