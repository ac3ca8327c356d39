/*
 * Callback contract that delivers either an exception or a result of type T.
 */
package pl.brilanex.asystentsms.receiver

interface ActionResultReceiver<T> {
    fun onError(exception: Exception)
    fun onSuccess(data: T)
}
