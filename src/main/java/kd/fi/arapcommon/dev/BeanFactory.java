package kd.fi.arapcommon.dev;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.arapcommon.dev.beanfactory.Scope;
import kd.fi.arapcommon.dev.beanfactory.Service;

/**
 * Creates the services marked with {@link Service}: a Prototype service is created anew on each
 * lookup, a Singleton one once and then shared.
 */
public class BeanFactory {
    private static final Map<Class<?>, Object> SINGLETONS = new ConcurrentHashMap<>();

    public static <T> T getBean(Class<T> clazz) {
        Service service = clazz.getAnnotation(Service.class);
        if (service == null) {
            throw new IllegalArgumentException(clazz.getName() + " is not a service");
        }
        if (service.scope() == Scope.Prototype) {
            return create(clazz);
        }
        return clazz.cast(SINGLETONS.computeIfAbsent(clazz, BeanFactory::create));
    }

    private static <T> T create(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
    }
}
