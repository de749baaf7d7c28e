/*
 * Joins three request callbacks into one. Any non-null response sets the shared Utils flag to
 * failure. The third response passes null or "error" to the wrapped listener, then resets the
 * shared flag and counter.
 */
package pt.aldalor.sam_brasil

import java.util.concurrent.atomic.AtomicInteger

import pt.aldalor.backend.services.Listener

class UtilsPerformBackOfficeListener(private val listener: Listener<Any>) : Listener<Any> {

    override fun onResponse(response: Any?) {
        if (response != null)
            Utils.success.set(false)
        if (Utils.receivedResponses.incrementAndGet() == 3) {
            if (Utils.success.get())
                listener.onResponse(null)
            else
                listener.onResponse("error")

            Utils.success.set(true)
            Utils.receivedResponses = AtomicInteger(0)
        }
    }
}
