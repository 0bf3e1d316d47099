// Stand-in for the Paper API's FireworkEffect and its builder.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public record FireworkEffect(List<Color> colors, List<Color> fadeColors, Type type, boolean trail, boolean flicker) {
    public static Builder builder() {
        return new Builder();
    }

    public enum Type {
        BALL_LARGE
    }

    public static final class Builder {
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();
        private Type type;
        private boolean trail;
        private boolean flicker;

        public Builder withColor(Color... colors) {
            this.colors.addAll(List.of(colors));
            return this;
        }

        public Builder withFade(Color color) {
            fadeColors.add(color);
            return this;
        }

        public Builder with(Type type) {
            this.type = type;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public FireworkEffect build() {
            return new FireworkEffect(List.copyOf(colors), List.copyOf(fadeColors), type, trail, flicker);
        }
    }
}
