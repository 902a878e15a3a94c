package app.coroutines;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

import exceptions.CompletionWrapper;

import dispatch.ContinuationDispatcher;

/**
 * Helpers that start or resume coroutines through ContinuationDispatcher, forwarding any failure
 * to a completion continuation.
 */
public abstract class CoroutineUtilsKt {
   /**
    * Resumes target with Unit through its interceptor. If that throws, the failure goes to
    * continuation and is then rethrown to the caller.
    */
   public static final void resumeWithUnit(Continuation target, Continuation continuation) {
      try {
         ContinuationDispatcher.resumeCancellable(IntrinsicsKt.intercepted(target), Result.constructor_impl(Unit.INSTANCE));
      } catch (Throwable e) {
         resumeWithException(continuation, e);
      }

   }

   // Fails the continuation with the unwrapped exception, then rethrows it.
   public static final void resumeWithException(Continuation continuation, Throwable exception) {
      Throwable cause = exception;
      if (exception instanceof CompletionWrapper) {
         cause = ((CompletionWrapper)exception).getCause();
      }

      continuation.resumeWith(Result.constructor_impl(ResultKt.createFailure(cause)));
      // sneakyThrow never returns; the throw keeps this method from completing normally.
      throw sneakyThrow(cause);
   }

   /**
    * Builds the coroutine with the receiver and continuation, intercepts it, and resumes it with
    * Unit to run its first step. Failures while starting are reported to continuation, then
    * rethrown.
    */
   public static final void startCoroutine(Function2 block, Object receiver, Continuation continuation) {
      try {
         ContinuationDispatcher.resumeCancellable(IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, continuation)), Result.constructor_impl(Unit.INSTANCE));
      } catch (Throwable e) {
         resumeWithException(continuation, e);
      }

   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
