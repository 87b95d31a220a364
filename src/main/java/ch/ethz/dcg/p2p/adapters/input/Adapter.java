package ch.ethz.dcg.p2p.adapters.input;

/**
 * Common interface of input and output adapters.
 */
public interface Adapter {
    /**
     * Give the stream the command to resend the content information
     * <i>(ICY message in a ShoutCast stream, for example)</i>.
     */
    void resendContentInfo();
}
