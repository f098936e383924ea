/*
 * Wraps a core ClusterHealthCheck so it can be used through the reactivex API, and forwards
 * toString, equals and hashCode to the wrapped object. The static createProcedure methods return
 * handlers that accept a reactivex Future. Each handler converts that future and the captured
 * reactivex Vertx to their core forms and passes them to the core createProcedure handler. As a
 * result, the Status outcome is completed on the core future that backs the wrapper.
 */
package io.vertx.reactivex.ext.cluster.infinispan;

import io.vertx.core.Handler;
import io.vertx.lang.rx.RxGen;
import io.vertx.lang.rx.TypeArg;

@RxGen(io.vertx.ext.cluster.infinispan.ClusterHealthCheck.class)
public class ClusterHealthCheck {

  @Override
  public String toString() {
    return delegate.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Requires an exact class match rather than instanceof, so a subclass wrapper never equals a
    // plain wrapper, even when both hold the same delegate.
    if (o == null || getClass() != o.getClass()) return false;
    ClusterHealthCheck that = (ClusterHealthCheck) o;
    // Equality depends entirely on the delegates, so two distinct wrappers around the same core
    // object compare equal.
    return delegate.equals(that.delegate);
  }

  @Override
  public int hashCode() {
    return delegate.hashCode();
  }

  /**
   * Converts between core and wrapper forms for generic code. The first function casts and wraps a
   * core object, so an object of another type throws ClassCastException. The second function reads
   * back the delegate.
   */
  public static final TypeArg<ClusterHealthCheck> __TYPE_ARG = new TypeArg<>(    obj -> new ClusterHealthCheck((io.vertx.ext.cluster.infinispan.ClusterHealthCheck)obj),
    ClusterHealthCheck::getDelegate
  );

  private final io.vertx.ext.cluster.infinispan.ClusterHealthCheck delegate;
  

  public ClusterHealthCheck(io.vertx.ext.cluster.infinispan.ClusterHealthCheck delegate) {
    this.delegate = delegate;
  }


  public io.vertx.ext.cluster.infinispan.ClusterHealthCheck getDelegate() {
    return delegate;
  }

  public static  Handler<io.vertx.reactivex.core.Future<io.vertx.ext.healthchecks.Status>> createProcedure(io.vertx.reactivex.core.Vertx vertx) { 
    return new Handler<io.vertx.reactivex.core.Future<io.vertx.ext.healthchecks.Status>>() {
      public void handle(io.vertx.reactivex.core.Future<io.vertx.ext.healthchecks.Status> jFuture) {
        // Builds a fresh core procedure on every call to handle, using the Vertx delegate captured
        // when this handler was created.
        io.vertx.ext.cluster.infinispan.ClusterHealthCheck.createProcedure(vertx.getDelegate()).handle(jFuture.getDelegate());
      }
    };
  }

  public static  Handler<io.vertx.reactivex.core.Future<io.vertx.ext.healthchecks.Status>> createProcedure(io.vertx.reactivex.core.Vertx vertx,boolean detailed) { 
    return new Handler<io.vertx.reactivex.core.Future<io.vertx.ext.healthchecks.Status>>() {
      public void handle(io.vertx.reactivex.core.Future<io.vertx.ext.healthchecks.Status> jFuture) {
        // Works like the one-argument form, but passes the detailed flag to the core procedure
        // unchanged.
        io.vertx.ext.cluster.infinispan.ClusterHealthCheck.createProcedure(vertx.getDelegate(), detailed).handle(jFuture.getDelegate());
      }
    };
  }


  /**
   * Maps a null argument to null instead of wrapping it. The constructor itself accepts null, and
   * such a wrapper would throw NullPointerException from toString or hashCode.
   */
  public static ClusterHealthCheck newInstance(io.vertx.ext.cluster.infinispan.ClusterHealthCheck arg) {
    return arg != null ? new ClusterHealthCheck(arg) : null;
  }
}
