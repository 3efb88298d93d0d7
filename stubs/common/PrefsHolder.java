// Stand-in for the Kotlin runtime's lazy value holder (synchronized lazy).
package common;

public final class PrefsHolder {
    private q0.a_2 initializer;
    private Object value;

    public PrefsHolder(q0.a_2 initializer) {
        this.initializer = initializer;
    }

    // Runs the initializer on the first call only, then returns the cached value.
    public synchronized Object get() {
        if (initializer != null) {
            value = initializer.a();
            initializer = null;
        }
        return value;
    }
}
