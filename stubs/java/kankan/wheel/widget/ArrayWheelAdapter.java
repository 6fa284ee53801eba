// Replacement for the android-wheel 1.x array adapter.
package kankan.wheel.widget;

public class ArrayWheelAdapter<T> implements WheelAdapter {
	private final T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public String getItem(int index) {
		// A null element gives the text "null" here, whereas android-wheel's adapter calls
		// toString on it and throws NullPointerException.
		return index >= 0 && index < items.length ? String.valueOf(items[index]) : null;
	}
}
