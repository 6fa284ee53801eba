// Replacement for the android-wheel 1.x numeric adapter: the numbers min..max, optionally formatted.
package kankan.wheel.widget;

public class NumericWheelAdapter implements WheelAdapter {
	private final int min;
	private final int max;
	private final String format;

	public NumericWheelAdapter(int min, int max) {
		this(min, max, null);
	}

	public NumericWheelAdapter(int min, int max, String format) {
		this.min = min;
		this.max = max;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		return max - min + 1;
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount())
			return null;
		int value = min + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
