// Stand-in for Velocity's natives (not served here): the cipher factory, in Java only.
package com.velocitypowered.natives.util;

import com.velocitypowered.natives.encryption.VelocityCipherFactory;

import java.util.function.Supplier;

public final class Natives {

    public static final Supplier<VelocityCipherFactory> cipher = VelocityCipherFactory::new;

    private Natives() {
    }
}
