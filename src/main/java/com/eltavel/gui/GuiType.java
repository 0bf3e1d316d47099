/*
 * Tags each PoopGuiHolder so a click handler claims only its own menu.
 */
package com.eltavel.gui;

public enum GuiType {
    KIT_SHOP,
    SPECTATE,
    TEAM_SELECT,
    REVIVE,
    ADMIN_CONFIG,
    ADMIN_MAIN
}
