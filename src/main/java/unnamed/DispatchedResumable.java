package unnamed;

/** A task already handed to a dispatcher; its own toString describes it. */
public interface DispatchedResumable extends Resumable {
}
