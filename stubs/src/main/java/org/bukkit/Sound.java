// Stand-in for the Paper API's Sound: only recorded, never played.
package org.bukkit;

public enum Sound {
    ENTITY_LIGHTNING_BOLT_THUNDER,
    UI_TOAST_CHALLENGE_COMPLETE
}
