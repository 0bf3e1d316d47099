// Stand-in for the Simple Voice Chat API's Group, its builder and type.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Group {
    UUID getId();

    String getName();

    interface Builder {
        Builder setId(UUID id);

        Builder setName(String name);

        Builder setPersistent(boolean persistent);

        Builder setHidden(boolean hidden);

        Builder setType(Type type);

        Group build();
    }

    enum Type {
        ISOLATED
    }
}
