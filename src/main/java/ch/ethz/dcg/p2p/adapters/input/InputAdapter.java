package ch.ethz.dcg.p2p.adapters.input;

import ch.ethz.dcg.p2p.packets.Packetizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class representing an InputAdapter
 */
public abstract class InputAdapter implements Runnable, Adapter {

    /** The Log. */
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Every chunk read from the source is passed here. While this is null, chunks are not handed
     * on to any packetizer.
     */
    protected Packetizer target;

    /**
     * Adds a target (Packetizer) to which packets can be streamed.
     * 
     * @param target
     *            the target
     */
    public void setTarget(Packetizer target) {
        this.target = target;
    }

    /**
     * Stops the inputadapter.
     */
    public abstract void stop();

    /**
     * {@inheritDoc}
     * 
     * @see Adapter#resendContentInfo()
     */
    public abstract void resendContentInfo();

}
