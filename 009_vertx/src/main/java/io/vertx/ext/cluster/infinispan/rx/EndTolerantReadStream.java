package io.vertx.ext.cluster.infinispan.rx;

import io.vertx.core.Handler;
import io.vertx.core.streams.ReadStream;

/**
 * Hands an Infinispan key or value stream to the Rx adapters, which trip it in two ways. The Infinispan stream gets
 * ready some time after its handler is set, and a fetch or resume before then fails it; so it gets its handler once
 * there is demand, is never paused before its first item, and the demand asked for until then is counted here and
 * passed on with that item. And once its end or failure has been delivered, or its handler cleared on a cancel, it is
 * closed and throws on every call, while the adapters go on to clear the handlers and resume it, so the Observable or
 * Flowable never terminates: those calls are ignored. The adapters call from the subscriber's thread as well as the
 * stream's, hence the locking.
 */
public class EndTolerantReadStream<T> implements ReadStream<T> {

  private final ReadStream<T> stream;
  private Handler<T> handler;
  private boolean started;
  private boolean flowing;
  private volatile boolean closed;
  private long demand = Long.MAX_VALUE;

  public EndTolerantReadStream(ReadStream<T> stream) {
    this.stream = stream;
  }

  @Override
  public ReadStream<T> exceptionHandler(Handler<Throwable> handler) {
    if (!closed) stream.exceptionHandler(last(handler));
    return this;
  }

  @Override
  public synchronized ReadStream<T> handler(Handler<T> handler) {
    this.handler = handler;
    if (started || demand > 0) start();
    return this;
  }

  @Override
  public synchronized ReadStream<T> pause() {
    if (!flowing) demand = 0;
    else if (!closed) stream.pause();
    return this;
  }

  @Override
  public synchronized ReadStream<T> resume() {
    return fetch(Long.MAX_VALUE);
  }

  @Override
  public synchronized ReadStream<T> fetch(long amount) {
    if (flowing) {
      if (!closed) stream.fetch(amount);
    } else {
      demand = demand + amount < 0 ? Long.MAX_VALUE : demand + amount;
      if (!started && handler != null) start();
    }
    return this;
  }

  @Override
  public ReadStream<T> endHandler(Handler<Void> endHandler) {
    if (!closed) stream.endHandler(last(endHandler));
    return this;
  }

  private void start() {
    Handler<T> handler = this.handler;
    started = true;
    if (!closed) stream.handler(handler == null ? null : item -> {
      synchronized (this) {
        if (!flowing && demand != Long.MAX_VALUE) {
          stream.pause();
          if (demand > 1) stream.fetch(demand - 1);
        }
        flowing = true;
      }
      handler.handle(item);
    });
    if (handler == null) closed = true;
  }

  private <E> Handler<E> last(Handler<E> handler) {
    return handler == null ? null : event -> {
      closed = true;
      handler.handle(event);
    };
  }
}
