// Stand-in for Fabric API's server lifecycle events: server started, and the end of a datapack reload.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {

    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(callbacks -> server -> {
        for (ServerStarted callback : callbacks) {
            callback.onServerStarted(server);
        }
    });

    public static final Event<EndDataPackReload> END_DATA_PACK_RELOAD = new Event<>(callbacks -> (server, resourceManager, success) -> {
        for (EndDataPackReload callback : callbacks) {
            callback.endDataPackReload(server, resourceManager, success);
        }
    });

    private ServerLifecycleEvents() {}

    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    public interface EndDataPackReload {
        /** The resource manager is not modelled here. */
        void endDataPackReload(MinecraftServer server, Object resourceManager, boolean success);
    }
}
