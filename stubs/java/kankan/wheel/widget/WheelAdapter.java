// Replacement for the android-wheel 1.x adapter interface (the library isn't served).
package kankan.wheel.widget;

/**
 * There is no getMaximumLength here, which the android-wheel 1.x interface also declares.
 */
public interface WheelAdapter {
	int getItemsCount();

	String getItem(int index);
}
