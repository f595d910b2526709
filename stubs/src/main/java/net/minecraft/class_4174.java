// Stand-in for Minecraft's FoodProperties (intermediary class_4174): marks an item as food.
package net.minecraft;

public class class_4174 {
}
