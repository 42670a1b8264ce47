package top.niunaijun.blackreflection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the engine's reflection library (not served by any registry). An interface named
 * black.X.YStatic mirrors class X.Y: each call on the proxy calls the member of X.Y with the same
 * name and argument count, on target (null: the static members).
 */
public final class BlackReflection {

    private BlackReflection() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> type, final Object target, boolean withException) {
        String name = type.getName().replaceFirst("^black\\.", "").replaceFirst("Static$", "");
        final Class<?> mirrored;
        try {
            mirrored = Class.forName(name, false, type.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class mirrored by " + type.getName(), e);
        }
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getDeclaringClass() == Object.class) {
                            if ("equals".equals(method.getName())) return proxy == args[0];
                            if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
                            return "BlackReflection(" + mirrored.getName() + ")";
                        }
                        int argc = args == null ? 0 : args.length;
                        for (Class<?> c = mirrored; c != null; c = c.getSuperclass()) {
                            for (Method m : c.getDeclaredMethods()) {
                                if (m.getName().equals(method.getName()) && m.getParameterCount() == argc) {
                                    m.setAccessible(true);
                                    try {
                                        return m.invoke(target, args);
                                    } catch (InvocationTargetException e) {
                                        throw e.getCause();
                                    }
                                }
                            }
                        }
                        throw new NoSuchMethodException(mirrored.getName() + "." + method.getName());
                    }
                });
    }
}
