// Stand-in for the Paper API's LivingEntity: health, damage, potion effects and the player who killed it.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {
    private final Map<PotionEffectType, Long> effectsUntilTick = new EnumMap<>(PotionEffectType.class);
    private double health = 20.0;
    private Player killer;

    public LivingEntity(EntityType type, Location location) {
        this(UUID.randomUUID(), type, location);
    }

    protected LivingEntity(UUID uuid, EntityType type, Location location) {
        super(uuid, type, location);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ": " + health);
        }
        this.health = health;
    }

    public double getMaxHealth() {
        // Fixed at 20 here, where Bukkit reads the maximum-health attribute, which can change.
        return 20.0;
    }

    /** Damage as the server deals it: the damage event runs first and may cancel it. */
    public void damage(double amount) {
        EntityDamageEvent event = new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            applyDamage(event.getFinalDamage());
        }
    }

    /** Takes health after the damage event passed; at zero health the entity dies. */
    public void applyDamage(double amount) {
        health = Math.max(0, health - amount);
        if (health <= 0) {
            // Reaching zero health only prints a line here, where Bukkit's server also fires an
            // EntityDeathEvent.
            Bukkit.getServer().print(getName() + " died");
        }
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effectsUntilTick.put(effect.getType(), Bukkit.getServer().getCurrentTick() + effect.getDuration());
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effectsUntilTick.remove(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effectsUntilTick.getOrDefault(type, -1L) > Bukkit.getServer().getCurrentTick();
    }
}
