/*
 * Holds one value and notifies observers on every setValue, even when the value is unchanged.
 */
package utils;

import java.util.Observable;

public class ObservableValue<T> extends Observable {
    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        setChanged();
        notifyObservers();
    }
}
