package de.ixdelor.protocol.listener;

import de.ixdelor.protocol.state.PacketListeningState;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NonNls;

/**
 * Annotation to mark a method as a packet listener
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PacketListener {

    /**
     * The versions the annotated method should be only be called for, an empty array means all versions
     * < p > Defaults to an empty array meaning the packet will be called for all versions
     *
     * @return an array of shorts
     */
    short[] packetVersions() default {/* All packet versions */};

    /**
     * The different states this listener should be called in
     * < p > Defaults to an empty array meaning the packet will be called on any state
     *
     * @return an array of listening states the annotated method will be called in
     *
     * @see PacketListeningState
     */
    @NonNls
    PacketListeningState[] listeningStates() default {/* All states */};

}
