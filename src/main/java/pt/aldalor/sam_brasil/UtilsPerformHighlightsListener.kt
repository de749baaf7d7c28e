package pt.aldalor.sam_brasil

import java.util.concurrent.atomic.AtomicInteger

import pt.aldalor.backend.services.Listener

class UtilsPerformHighlightsListener(private val listener: Listener<Any>) : Listener<Any> {

    /**
     * Any non-null response counts as a failure. The first response reports null if all
     * succeeded, otherwise "error", then resets the shared state.
     */
    override fun onResponse(response: Any?) {
        if (response != null)
            Utils.success.set(false)
        if (Utils.receivedResponses.incrementAndGet() == 1) {
            if (Utils.success.get())
                listener.onResponse(null)
            else
                listener.onResponse("error")

            Utils.success.set(true)
            Utils.receivedResponses = AtomicInteger(0)
        }
    }
}
