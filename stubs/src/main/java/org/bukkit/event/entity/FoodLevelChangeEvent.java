// Stand-in for the Paper API's FoodLevelChangeEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;

public final class FoodLevelChangeEvent extends CancellableEvent {
    private final HumanEntity entity;
    /**
     * Fixed here, unlike Bukkit, which has setFoodLevel.
     */
    private final int foodLevel;

    public FoodLevelChangeEvent(HumanEntity entity, int foodLevel) {
        this.entity = entity;
        this.foodLevel = foodLevel;
    }

    public HumanEntity getEntity() {
        return entity;
    }

    public int getFoodLevel() {
        return foodLevel;
    }
}
