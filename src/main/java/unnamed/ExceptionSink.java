package unnamed;

/** Takes the errors of a job's context. */
public interface ExceptionSink {
    void handle(Throwable exception);
}
