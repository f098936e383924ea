/*
 * Wraps a core InfinispanAsyncMap for the reactivex API and keeps TypeArg converters for the key
 * and value types beside the wrapped map. The unwrap method turns a reactivex AsyncMap into this
 * wrapper by passing its delegate through the core unwrap. keyStream and valueStream first wrap
 * each core stream in EndTolerantReadStream, then adapt it as a reactivex ReadStream that uses the
 * stored key or value TypeArg for its items. The identity methods forward to the delegate, so two
 * wrappers are equal exactly when their delegates are equal.
 */
package io.vertx.reactivex.ext.cluster.infinispan;

import io.vertx.lang.rx.RxGen;
import io.vertx.lang.rx.TypeArg;

/**
 * An extension to the AsyncMap that streams keys or values instead of delivering them in a set.
 */

@RxGen(io.vertx.ext.cluster.infinispan.InfinispanAsyncMap.class)
public class InfinispanAsyncMap<K, V>  {

  @Override
  public String toString() {
    return delegate.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    InfinispanAsyncMap that = (InfinispanAsyncMap) o;
    return delegate.equals(that.delegate);
  }

  @Override
  public int hashCode() {
    return delegate.hashCode();
  }

  /**
   * This raw converter builds wrappers through the one-argument constructor, so wrappers created
   * this way carry unknown key and value TypeArgs.
   */
  public static final TypeArg<InfinispanAsyncMap> __TYPE_ARG = new TypeArg<>(    obj -> new InfinispanAsyncMap((io.vertx.ext.cluster.infinispan.InfinispanAsyncMap)obj),
    InfinispanAsyncMap::getDelegate
  );

  private final io.vertx.ext.cluster.infinispan.InfinispanAsyncMap delegate;
  
    /**
     * These hold the converters handed to the ReadStream for keyStream items and valueStream items
     * respectively.
     */
    public final TypeArg<K> __typeArg_0;
    public final TypeArg<V> __typeArg_1;


  /**
   * Both type arguments fall back to TypeArg.unknown(), so streams from this wrapper get no
   * specific key or value converter.
   */
  public InfinispanAsyncMap(io.vertx.ext.cluster.infinispan.InfinispanAsyncMap delegate) {
    this.delegate = delegate;
        this.__typeArg_0 = TypeArg.unknown();
        this.__typeArg_1 = TypeArg.unknown();
  }

  public InfinispanAsyncMap(io.vertx.ext.cluster.infinispan.InfinispanAsyncMap delegate, TypeArg<K> typeArg_0, TypeArg<V> typeArg_1) {
    this.delegate = delegate;
    this.__typeArg_0 = typeArg_0;
    this.__typeArg_1 = typeArg_1;
  }

  public io.vertx.ext.cluster.infinispan.InfinispanAsyncMap getDelegate() {
    return delegate;
  }

  public static  <K extends Object, V extends Object> InfinispanAsyncMap<K, V> unwrap(io.vertx.reactivex.core.shareddata.AsyncMap<K, V> asyncMap) { 
    // The type arguments are always unknown here because the AsyncMap supplies no converters. If
    // the core unwrap yields null, the result is null.
    return InfinispanAsyncMap.newInstance(io.vertx.ext.cluster.infinispan.InfinispanAsyncMap.unwrap(asyncMap.getDelegate()), TypeArg.unknown(), TypeArg.unknown());
  }

  public io.vertx.reactivex.core.streams.ReadStream<K> keyStream() { 
    // Order matters here. The core key stream is wrapped in EndTolerantReadStream first, and that
    // wrapper is what the reactivex ReadStream adapts using the key TypeArg.
    return io.vertx.reactivex.core.streams.ReadStream.newInstance(new io.vertx.ext.cluster.infinispan.rx.EndTolerantReadStream<>(delegate.keyStream()), __typeArg_0);
  }


  public io.vertx.reactivex.core.streams.ReadStream<V> valueStream() { 
    // Follows the same layering as keyStream, but uses the value TypeArg.
    return io.vertx.reactivex.core.streams.ReadStream.newInstance(new io.vertx.ext.cluster.infinispan.rx.EndTolerantReadStream<>(delegate.valueStream()), __typeArg_1);
  }


  public static <K extends Object, V extends Object> InfinispanAsyncMap<K, V> newInstance(io.vertx.ext.cluster.infinispan.InfinispanAsyncMap arg) {
    return arg != null ? new InfinispanAsyncMap<K, V>(arg) : null;
  }

  /**
   * Use this form when converters for K and V are known. A null core map yields null rather than a
   * wrapper.
   */
  public static <K extends Object, V extends Object> InfinispanAsyncMap<K, V> newInstance(io.vertx.ext.cluster.infinispan.InfinispanAsyncMap arg, TypeArg<K> __typeArg_K, TypeArg<V> __typeArg_V) {
    return arg != null ? new InfinispanAsyncMap<K, V>(arg, __typeArg_K, __typeArg_V) : null;
  }
}
