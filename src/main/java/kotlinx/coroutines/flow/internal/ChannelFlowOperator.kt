package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

public abstract class ChannelFlowOperator<S, T> : ChannelFlow<T>()
{
    final override suspend fun collect(collector: FlowCollector<T>)
    {
        super.collect(collector)
    }

    public abstract suspend fun flowCollect(collector: FlowCollector<T>)

    /**
     * Channel-based collection wraps the producer scope so that flowCollect emits by sending each
     * value into the channel.
     */
    final override suspend fun collectTo(scope: ProducerScope<T>) =
        flowCollect(SendingCollector(scope))

    final override fun toString() =
        "null -> ${super.toString()}"
}
