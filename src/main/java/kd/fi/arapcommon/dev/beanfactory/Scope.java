package kd.fi.arapcommon.dev.beanfactory;

/**
 * How many instances BeanFactory makes of a service: one shared (Singleton) or a new one per
 * lookup (Prototype).
 */
public enum Scope {
    Singleton, Prototype
}
