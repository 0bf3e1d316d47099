// Stand-in for the Paper API's ShapedRecipe: a 3x3 shape of ingredient letters and its result.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public final class ShapedRecipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final Map<Character, Material> ingredients = new LinkedHashMap<>();
    private String[] shape = new String[0];

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public NamespacedKey getKey() {
        return key;
    }

    public ItemStack getResult() {
        return result.clone();
    }

    public ShapedRecipe shape(String... rows) {
        shape = rows.clone();
        return this;
    }

    public String[] getShape() {
        return shape.clone();
    }

    public ShapedRecipe setIngredient(char letter, Material material) {
        // Paper rejects a letter absent from the shape; this stub accepts any letter.
        ingredients.put(letter, material);
        return this;
    }

    public Map<Character, Material> getIngredientMap() {
        return Map.copyOf(ingredients);
    }
}
