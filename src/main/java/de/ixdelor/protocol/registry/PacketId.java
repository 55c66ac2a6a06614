/*
 * Runtime-visible annotation that marks a packet class with its numeric id and the listening
 * states in which a registry should match it.
 */
package de.ixdelor.protocol.registry;

import de.ixdelor.protocol.state.PacketListeningState;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Range;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PacketId {

    /**
     * An empty array makes the default registry match the packet in every state.
     */
    @NonNls PacketListeningState[] listeningStates();

    @Range(from = 0, to = Short.MAX_VALUE)
    short id();

}
