package qualavo;

/**
 * A double that a native call may change in place.
 */
public class JDouble {
	private double value;

	public JDouble(double value) {
		this.value = value;
	}

	public double doubleValue() {
		return value;
	}
}
