package com.allefen.remo.config;

/**
 * Names a value in RemoAppScope: its name (also the preference name it is persisted under), its
 * class, whether it is a config value, whether it is persisted, and an optional provider.
 */
public class TypedKey<T> {
    private final String name;
    private final Class<T> valueClass;
    private final boolean configType;
    private final boolean persistable;
    private final InstanceProvider<T> provider;

    public TypedKey(String name, Class<T> valueClass, boolean configType, boolean persistable) {
        this(name, valueClass, configType, persistable, null);
    }

    public TypedKey(String name, Class<T> valueClass, boolean configType, boolean persistable, InstanceProvider<T> provider) {
        this.name = name;
        this.valueClass = valueClass;
        this.configType = configType;
        this.persistable = persistable;
        this.provider = provider;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public boolean isConfigType() {
        return configType;
    }

    public boolean isPersistable() {
        return persistable;
    }

    public boolean hasProvider() {
        return provider != null;
    }

    public InstanceProvider<T> getProvider() {
        return provider;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypedKey && name.equals(((TypedKey) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
