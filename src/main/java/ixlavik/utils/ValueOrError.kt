/*
 * The outcome of an operation that either gives a value or fails with an error, such as a
 * message for the user.
 */
package ixlavik.utils

sealed class ValueOrError<out V, out E> {

    private class Value<V>(val value: V) : ValueOrError<V, Nothing>()

    private class Error<E>(val error: E) : ValueOrError<Nothing, E>()

    val isSuccess: Boolean get() = this is Value

    /** The value; throws when this is an error. */
    fun value(): V = when (this) {
        is Value -> value
        is Error -> throw IllegalStateException("Not a value: $error")
    }

    /** The error; throws when this is a value. */
    fun failure(): E = when (this) {
        is Value -> throw IllegalStateException("Not an error: $value")
        is Error -> error
    }

    companion object {
        fun <V> success(value: V): ValueOrError<V, Nothing> = Value(value)
        fun <E> failure(error: E): ValueOrError<Nothing, E> = Error(error)
    }
}
