package unnamed;

/** A step of a suspended computation; completion is the step to continue with when it is done. */
abstract class ContinuationBase {
    final ContinuationBase completion;

    ContinuationBase(ContinuationBase completion) {
        this.completion = completion;
    }

    /** Resumes the computation with result; returns its outcome. */
    abstract Object invokeSuspend(Object result);
}

/** A suspending computation that continues through the continuation it is given. */
interface SuspendSource {
    Object run(ResumeContinuation continuation);
}
