package pl.brilanex.asystentsms.receiver

interface ActionResultReceiver<T> {
    fun onError(exception: java.lang.Exception)
    fun onSuccess(data: T)
}
