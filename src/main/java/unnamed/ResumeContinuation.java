/*
 * Resumes a suspended source: invokeSuspend stores the resumed result, sets the top bit of label,
 * and calls source.run again, passing itself.
 */
package unnamed;

public final class ResumeContinuation extends ContinuationBase {
    public SuspendSource block;
    public final SuspendSource source;
    public int label;
    public Object result;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= 0x80000000;
        return this.source.run(this);
    }

    public ResumeContinuation(SuspendSource source, ContinuationBase completion) {
        super(completion);
        this.source = source;
    }
}
