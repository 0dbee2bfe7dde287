/* Stand-in for NeoForge's ModelProperty (net.neoforged.neoforge.client.model.data): a typed key of model data. */
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {}
