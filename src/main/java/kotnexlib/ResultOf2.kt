package kotnexlib

/**
 * Both parameters are covariant; each subclass fixes the other one to Nothing.
 */
sealed class ResultOf2<out T, out V> {
    data class Success<T>(val value: T) : ResultOf2<T, Nothing>()
    data class Failure<V>(val value: V) : ResultOf2<Nothing, V>()
}
