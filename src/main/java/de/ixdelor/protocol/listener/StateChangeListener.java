package de.ixdelor.protocol.listener;

import de.ixdelor.protocol.state.PacketListeningState;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method taking one {@link io.netty.channel.Channel} to be called when a channel moves to
 * the given state.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface StateChangeListener {

    /**
     * @return the state whose start the method is called for
     */
    PacketListeningState value();
}
