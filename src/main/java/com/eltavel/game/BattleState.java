/*
 * Game phases in declaration order, each with a Russian display label, and with helpers that group
 * the two pre-game phases and the two in-play phases.
 */
package com.eltavel.game;

public enum BattleState {
    LOBBY("Лобби"),
    COUNTDOWN("Отсчёт"),
    PEACE("Мирная фаза"),
    FIGHTING("Битва"),
    FINISHED("Завершено");

    private final String displayName;

    BattleState(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public boolean isLockedLobby() {
        return this == LOBBY || this == COUNTDOWN;
    }

    public boolean isRunning() {
        return this == PEACE || this == FIGHTING;
    }
}
