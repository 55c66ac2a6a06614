package de.ixdelor.fabric;

import net.minecraft.class_155;

public interface Constants {

    String CLIENT_VERSION = "Fabric";
    int ADDON_VERSION = 1;

    /**
     * With ADDON_VERSION 1 this starts "IxdeLor v1 on Fabric on mc ", followed by the game
     * version.
     */
    String USER_AGENT = "IxdeLor v" + ADDON_VERSION + " on " + CLIENT_VERSION + " on mc " + class_155.method_16673().method_48019();

}
